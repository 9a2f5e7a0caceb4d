/*
 * Gives the rest of the program static logging calls that each forward to one commons-logging Log,
 * fetched once when the class initialises. Each method passes the message, and the Throwable where
 * one is given, to the Log method of the same level.
 */
package com.pelnevio.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;

/**
 * Static facade over a single Log named "com.pelnevio". The caller argument is not passed on,
 * so every message is logged under that one name.
 */
public class Logger {

    /**
     * LogFactoryImpl decides which Log implementation backs this name; every class logging through
     * here shares its one configured level.
     */
    private static final Log LOG = LogFactoryImpl.getLog("com.pelnevio");

    public static void debug(final Object caller, final String message) {
        LOG.debug(message);
    }

    public static void info(final Object caller, final String message) {
        LOG.info(message);
    }

    public static void warn(final Object caller, final String message) {
        LOG.warn(message);
    }

    public static void error(final Object caller, final String message) {
        LOG.error(message);
    }

    public static void error(final Object caller, final String message, final Throwable t) {
        LOG.error(message, t);
    }

    public static void fatal(final Object caller, final String message) {
        LOG.fatal(message);
    }

    public static void fatal(final Object caller, final String message, final Throwable t) {
        LOG.fatal(message, t);
    }

    public static boolean isDebugEnabled() {
        return LOG.isDebugEnabled();
    }

    public static boolean isTraceEnabled() {
        return LOG.isTraceEnabled();
    }
}
