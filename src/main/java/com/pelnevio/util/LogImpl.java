/*
 * Implements the commons-logging Log interface by writing formatted lines to standard output and,
 * when configured, to timestamped files. Settings come from system properties first, then from a
 * properties resource read once at class load into LOG_PROPS, which every instance shares. The
 * constructor fixes each instance's threshold and opens its writers. Each level method checks that
 * threshold and hands off to logMessage, which builds the line from the time, level and the caller
 * found at a fixed stack depth. Lines with a Throwable go to the error file; lines without one go
 * to the standard file.
 */
package com.pelnevio.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Properties;

import org.apache.commons.logging.Log;

public class LogImpl implements Log {

    // CHECKSTYLE:OFF
    // The log levels
    private final static int ALL = -999;
    /**
     * Levels are ordered integers, and a message is emitted when the instance threshold is at or
     * below its level, so a larger threshold means fewer messages. ALL and OFF lie far outside the
     * other values so that they enable or disable every level.
     */
    private final static int TRACE = 0;
    private final static int DEBUG = 10;
    private final static int INFO = 20;
    private final static int WARN = 30;
    private final static int ERROR = 40;
    private final static int FATAL = 50;
    private final static int OFF = 999;

    // CHECKSTYLE:ON

    // Stack frame index of the code that called the logger
    private static final int STACK_LEVEL = 5;

    /**
     * Labels written into each output line after the timestamp; the constructor matches configured
     * level names with its own lowercase literals, not with these.
     */
    private final static String TRACE_STR = "TRACE";
    private final static String DEBUG_STR = "DEBUG";
    private final static String INFO_STR = "INFO";
    private final static String WARN_STR = "WARN";
    private final static String ERROR_STR = "ERROR";
    private final static String FATAL_STR = "FATAL";

    /**
     * Every configuration key starts with the lowercased canonical class name plus a dot, e.g.
     * "com.pelnevio.util.logimpl.log.<name>".
     */
    private final static String SYSTEM_PREFIX = LogImpl.class.getCanonicalName().toLowerCase() + ".";
    /**
     * Long date and long time style in the default locale, shared by all instances and used only
     * through getCurrentDateStr.
     */
    private final static DateFormat DATE_FORMATTER = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
    /**
     * Filled once by the static block below; it stays empty when the resource is absent, so system
     * properties are then the only source of settings.
     */
    private static final Properties LOG_PROPS = new Properties();

    static {
        // Found through the thread context class loader when one is available, otherwise this
        // class's loader, otherwise the system loader.
        InputStream in = getResourceAsStream("xsol-log.properties");

        if (null != in) {
            System.out.println("Loading logger properties from file...");

            try {
                // An IOException while loading is swallowed, and logging carries on with whatever
                // LOG_PROPS holds.
                LOG_PROPS.load(in);
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The index assumes a fixed call depth. For a call through Logger, with or without a
     * Throwable, the frames are getStackTrace, getCallerInfo, logMessage, the level method and
     * the Logger method, so frame 5 is the code that called Logger. Any added or removed wrapper
     * shifts which frame is reported.
     */
    private static String getCallerInfo(final Object caller) {
        return getClassAndMethod(Thread.currentThread().getStackTrace()[STACK_LEVEL]);
    }

    private static String getClassAndMethod(final StackTraceElement ste) {
        final String className = ste.getClassName().substring(ste.getClassName().lastIndexOf(".") + 1);
        return className + "." + ste.getMethodName() + "(l:" + ste.getLineNumber() + ")";
    }

    private static String getStringProperty(final String name) {
        String prop = null;
        // Only if we're permitted
        try {
            // System properties take priority over the file, so a -D option can override any key
            // without editing the resource.
            prop = System.getProperty(name);
        } catch (SecurityException e) {
            // if prop is still null....
        }

        // A SecurityException leaves prop null and falls through to the file value; null is
        // returned when neither source has the key.
        return prop == null ? LOG_PROPS.getProperty(name) : prop;
    }

    /**
     * Full name as passed in; the constructor's searches walk shorter prefixes of it through a
     * separate variable and leave this unchanged.
     */
    private String logName;

    /**
     * Threshold compared by isTraceEnabled through isFatalEnabled; INFO unless configuration names
     * another recognised level.
     */
    private int logLevel = INFO;

    /**
     * Stays null when no standardlog key matches or the file cannot be opened; logMessage then
     * writes plain messages to stdout only.
     */
    private Writer normalLog;

    /**
     * Stays null when no errorlog key matches or opening fails; throwable messages then go to
     * stdout and the stack trace only.
     */
    private Writer exceptionLog;

    /**
     * The level is resolved from the most specific name outwards. For "a.b.C" the keys tried are
     * log.a.b.C, then log.a.b, then log.a, and finally defaultlog. The standardlog and errorlog
     * files are looked up from the full name outwards in the same way, with no default.
     */
    public LogImpl(String name) {
        String lvl = null;
        String normalLogFile = null;
        String errorLogFile = null;
        // Read once so that both log file names built below carry the same timestamp.
        final Calendar cal = Calendar.getInstance();
        logName = name;
        // Set before any lookup, so a level name that is missing or not recognised leaves the
        // logger at INFO.
        setLevel(INFO);
        // firstly get the log-specific log level
        lvl = getStringProperty(SYSTEM_PREFIX + "log." + logName);

        // if no log-specific one, check for package one
        int i = String.valueOf(name).lastIndexOf(".");
        // String.valueOf turns a null name into "null", which has no dot, so each search loop is
        // skipped rather than throwing.
        while ((null == lvl) && (i > -1)) {
            name = name.substring(0, i);
            lvl = getStringProperty(SYSTEM_PREFIX + "log." + name);
            i = String.valueOf(name).lastIndexOf(".");
        }
        /*
         * If no match found yet, check for a default
         */
        if (null == lvl) {
            lvl = getStringProperty(SYSTEM_PREFIX + "defaultlog");
        }
        // Now similar for log files
        normalLogFile = getStringProperty(SYSTEM_PREFIX + "standardlog." + logName);

        // if no log-specific one, check for package one
        name = logName;
        // The level search shortened name, so it is reset to the full name before each file
        // search.
        i = String.valueOf(name).lastIndexOf(".");
        while ((null == normalLogFile) && (i > -1)) {
            name = name.substring(0, i);
            normalLogFile = getStringProperty(SYSTEM_PREFIX + "standardlog." + name);
            i = String.valueOf(name).lastIndexOf(".");
        }
        errorLogFile = getStringProperty(SYSTEM_PREFIX + "errorlog." + logName);

        // if no log-specific one, check for package one
        name = logName;
        i = String.valueOf(name).lastIndexOf(".");
        while ((null == errorLogFile) && (i > -1)) {
            name = name.substring(0, i);
            errorLogFile = getStringProperty(SYSTEM_PREFIX + "errorlog." + name);
            i = String.valueOf(name).lastIndexOf(".");
        }

        // A configured path is split at its last slash: logs/app.log gives folder logs/ and file
        // app.log, while app.log alone gives ./ and app.log. The folder must already exist,
        // because FileWriter does not create directories.
        if (normalLogFile != null) {
            try {
                final String folder =
                        normalLogFile.contains("/") ? normalLogFile.substring(0, normalLogFile.lastIndexOf("/") + 1)
                                : "./";
                final String fileName =
                        normalLogFile.contains("/") ? normalLogFile.substring(normalLogFile.lastIndexOf("/") + 1)
                                : normalLogFile;
                // The file name gets a prefix of year, month, day, hour, minute and second joined
                // by dashes with no zero padding. Calendar.MONTH counts from 0, hence the +1; hour
                // 14, minute 7, second 9 contributes 14-7-9-. The writer is opened without append,
                // so an existing file of that name is overwritten.
                normalLog =
                        new FileWriter(folder + cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-"
                                + cal.get(Calendar.DAY_OF_MONTH) + "-" + cal.get(Calendar.HOUR_OF_DAY) + "-"
                                + cal.get(Calendar.MINUTE) + "-" + cal.get(Calendar.SECOND) + "-" + fileName);
            } catch (IOException e) {
                // An open failure only prints the trace; the writer stays null and logging
                // continues on stdout.
                e.printStackTrace();
            }
        }
        // Built the same way as the standard log file above, with its own writer.
        if (errorLogFile != null) {
            try {
                final String folder =
                        errorLogFile.contains("/") ? errorLogFile.substring(0, errorLogFile.lastIndexOf("/") + 1)
                                : "./";
                final String fileName =
                        errorLogFile.contains("/") ? errorLogFile.substring(errorLogFile.lastIndexOf("/") + 1)
                                : errorLogFile;
                exceptionLog =
                        new FileWriter(folder + cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-"
                                + cal.get(Calendar.DAY_OF_MONTH) + "-" + cal.get(Calendar.HOUR_OF_DAY) + "-"
                                + cal.get(Calendar.MINUTE) + "-" + cal.get(Calendar.SECOND) + "-" + fileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // ALL is tested outside the else-if chain, and no later branch matches "all", so the level
        // stays ALL. A null or unknown value matches nothing and keeps INFO.
        if ("all".equalsIgnoreCase(lvl)) {
            setLevel(ALL);
        }
        if ("trace".equalsIgnoreCase(lvl)) {
            setLevel(TRACE);
        } else if ("debug".equalsIgnoreCase(lvl)) {
            setLevel(DEBUG);
        } else if ("info".equalsIgnoreCase(lvl)) {
            setLevel(INFO);
        } else if ("warn".equalsIgnoreCase(lvl)) {
            setLevel(WARN);
        } else if ("error".equalsIgnoreCase(lvl)) {
            setLevel(ERROR);
        } else if ("fatal".equalsIgnoreCase(lvl)) {
            setLevel(FATAL);
        } else if ("off".equalsIgnoreCase(lvl)) {
            setLevel(OFF);
        }
    }

    /**
     * @see org.apache.commons.logging.Log#trace(java.lang.Object)
     */
    @Override
    public void trace(final Object message) {
        // Each level method checks its threshold first, so a disabled level skips both the string
        // building and the stack walk in logMessage.
        if (isTraceEnabled()) {
            logMessage(TRACE_STR, message, null);
        }
    }

    /**
     * @see org.apache.commons.logging.Log#trace(java.lang.Object, java.lang.Throwable)
     */
    @Override
    public void trace(final Object message, final Throwable t) {
        if (isTraceEnabled()) {
            logMessage(TRACE_STR, message, t);
        }
    }

    /**
     * @see org.apache.commons.logging.Log#debug(java.lang.Object)
     */
    @Override
    public void debug(final Object message) {
        if (isDebugEnabled()) {
            logMessage(DEBUG_STR, message, null);
        }
    }

    /**
     * @see org.apache.commons.logging.Log#debug(java.lang.Object, java.lang.Throwable)
     */
    @Override
    public void debug(final Object message, final Throwable t) {
        if (isDebugEnabled()) {
            logMessage(DEBUG_STR, message, t);
        }
    }

    /**
     * @see org.apache.commons.logging.Log#info(java.lang.Object)
     */
    @Override
    public void info(final Object message) {
        if (isInfoEnabled()) {
            logMessage(INFO_STR, message, null);
        }
    }

    /**
     * @see org.apache.commons.logging.Log#info(java.lang.Object, java.lang.Throwable)
     */
    @Override
    public void info(final Object message, final Throwable t) {
        if (isInfoEnabled()) {
            logMessage(INFO_STR, message, t);
        }
    }

    /**
     * @see org.apache.commons.logging.Log#warn(java.lang.Object)
     */
    @Override
    public void warn(final Object message) {
        if (isWarnEnabled()) {
            logMessage(WARN_STR, message, null);
        }
    }

    /**
     * @see org.apache.commons.logging.Log#warn(java.lang.Object, java.lang.Throwable)
     */
    @Override
    public void warn(final Object message, final Throwable t) {
        if (isWarnEnabled()) {
            logMessage(WARN_STR, message, t);
        }
    }

    /**
     * @see org.apache.commons.logging.Log#error(java.lang.Object)
     */
    @Override
    public void error(final Object message) {
        if (isErrorEnabled()) {
            logMessage(ERROR_STR, message, null);
        }
    }

    /**
     * @see org.apache.commons.logging.Log#error(java.lang.Object, java.lang.Throwable)
     */
    @Override
    public void error(final Object message, final Throwable t) {
        if (isErrorEnabled()) {
            logMessage(ERROR_STR, message, t);
        }
    }

    /**
     * @see org.apache.commons.logging.Log#fatal(java.lang.Object)
     */
    @Override
    public void fatal(final Object message) {
        if (isFatalEnabled()) {
            logMessage(FATAL_STR, message, null);
        }
    }

    /**
     * @see org.apache.commons.logging.Log#fatal(java.lang.Object, java.lang.Throwable)
     */
    @Override
    public void fatal(final Object message, final Throwable t) {
        if (isFatalEnabled()) {
            logMessage(FATAL_STR, message, t);
        }
    }

    /**
     * @see org.apache.commons.logging.Log#isTraceEnabled()
     */
    @Override
    public boolean isTraceEnabled() {
        // With OFF (999) every check fails, fatal included, and with ALL (-999) every check
        // passes. For WARN (30), isInfoEnabled tests 30 <= 20 and is false, while isErrorEnabled
        // tests 30 <= 40 and is true.
        return logLevel <= TRACE;
    }

    /**
     * @see org.apache.commons.logging.Log#isDebugEnabled()
     */
    @Override
    public boolean isDebugEnabled() {
        return logLevel <= DEBUG;
    }

    /**
     * @see org.apache.commons.logging.Log#isInfoEnabled()
     */
    @Override
    public boolean isInfoEnabled() {
        return logLevel <= INFO;
    }

    /**
     * @see org.apache.commons.logging.Log#isWarnEnabled()
     */
    @Override
    public boolean isWarnEnabled() {
        return logLevel <= WARN;
    }

    /**
     * @see org.apache.commons.logging.Log#isErrorEnabled()
     */
    @Override
    public boolean isErrorEnabled() {
        return logLevel <= ERROR;
    }

    /**
     * @see org.apache.commons.logging.Log#isFatalEnabled()
     */
    @Override
    public boolean isFatalEnabled() {
        return logLevel <= FATAL;
    }

    /**
     * A line reads date - LEVEL [Class.method(l:n)] message, with "; " and the throwable's
     * localized message appended when t is given. getCallerInfo must be called directly from here
     * for its fixed stack depth to point at the right frame.
     */
    private final void logMessage(final String level, final Object message, final Throwable t) {
        if (t != null) {
            final String logText =
                    getCurrentDateStr() + " - " + level + " [" + getCallerInfo(this) + "] " + message + "; "
                            + t.getLocalizedMessage();
            System.out.println(logText);
            // The stack trace goes only to System.err; the error file receives just the one-line
            // text.
            t.printStackTrace();
            // A throwable routes the line to exceptionLog alone, so normalLog never sees such
            // messages.
            if (exceptionLog != null) {
                try {
                    exceptionLog.write(logText + "\n");
                    // Flushed after every line so the file stays current even if finalize never
                    // runs; write errors are ignored.
                    exceptionLog.flush();
                } catch (IOException e) {
                }
            }
        } else {
            final String logText = getCurrentDateStr() + " - " + level + " [" + getCallerInfo(this) + "] " + message;
            System.out.println(logText);
            if (normalLog != null) {
                try {
                    normalLog.write(logText + "\n");
                    // Flushed per line for the same reason as the error file; an IOException here
                    // is dropped silently.
                    normalLog.flush();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The writers are flushed and closed only when the garbage collector finalizes the instance,
     * since the class has no close method of its own.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (normalLog != null) {
            normalLog.flush();
            normalLog.close();
        }
        if (exceptionLog != null) {
            exceptionLog.flush();
            exceptionLog.close();
        }
    }

    /**
     * Synchronized because DateFormat is not thread-safe and this one formatter is shared by every
     * instance.
     */
    private static synchronized String getCurrentDateStr() {
        return DATE_FORMATTER.format(Calendar.getInstance().getTime());
    }

    private void setLevel(final int level) {
        logLevel = level;
    }

    /**
     * Looks up Thread.getContextClassLoader by reflection. A SecurityException thrown by the call
     * is ignored, and any other exception it throws becomes an IOException. A missing or
     * inaccessible method, or a null result, falls back to this class's loader.
     */
    private static ClassLoader getContextClassLoader() throws IOException {
        ClassLoader classLoader = null;
        if (classLoader == null) {
            try {
                final Method method =
                        Thread.class.getMethod("getContextClassLoader", (Class<?> []) null);
                try {
                    classLoader =
                            (ClassLoader) method.invoke(Thread
                                    .currentThread(), (Object []) null);
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                    if (!(e.getTargetException() instanceof SecurityException)) {
                        throw new IOException("Unexpected InvocationTargetException", e
                                .getTargetException());
                    }
                }
            } catch (NoSuchMethodException e) {
            }
        }
        if (classLoader == null) {
            // This can itself be null for a class on the bootstrap loader; getResourceAsStream
            // then uses the system loader.
            classLoader = LogImpl.class.getClassLoader();
        }
        return classLoader;
    }

    private static InputStream getResourceAsStream(final String name) {
        // Runs the lookup with this class's own privileges. Any Throwable, including the
        // IOException from getContextClassLoader, is printed and turned into null, which the
        // static block treats as no file.
        return (InputStream) AccessController.doPrivileged(new PrivilegedAction() {

            @Override
            public Object run() {
                try {
                    final ClassLoader threadCL = getContextClassLoader();
                    if (threadCL != null) {
                        return threadCL.getResourceAsStream(name);
                    } else {
                        return ClassLoader.getSystemResourceAsStream(name);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    return null;
                }
            }
        });
    }
}
