/*
 * Thin log4j bridge that writes every message at debug level.
 */
package com.valdatec.watch.app.utils;

public class LoggerUtils {
    /**
     * Discards its message.
     */
    public static void debug(org.apache.log4j.Logger logger, Object msg) {
        // 不输出
    }

    public static void debug(String tag, Object msg) {
        // Looks up a log4j logger named after the tag, so each tag can be configured separately.
        org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(tag);
        logger.debug(msg);
    }
}
