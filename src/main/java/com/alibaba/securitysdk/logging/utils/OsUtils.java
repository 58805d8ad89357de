package com.alibaba.securitysdk.logging.utils;

/**
 * Facts about the operating system the JVM runs on.
 */
public class OsUtils {
    /**
     * The "" default makes a missing os.name read as not Windows instead of throwing.
     */
    public static final boolean IS_OS_WINDOWS = System.getProperty("os.name", "").startsWith("Windows");
}
