/*
 * Tests a commons-logging Log set up entirely through system properties under one prefix. The
 * properties give a default level, levels per name matched exactly or by package, and an output
 * file per name. The keys are set once before any test and removed afterwards, because the setup
 * reads them when first used. Files are written to a temporary folder shared by the whole class
 * and are found by their name suffix.
 */
package com.pelnevio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Logger's one Log is made when Logger is first used, so the keys are set before that.
 */
public class LogImplTest {

    private static final String PREFIX = "com.pelnevio.util.logimpl.";

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void setKeys() {
        System.setProperty(PREFIX + "defaultlog", "debug");
        // Logger's normal and error output go to these two files, as the first test checks.
        System.setProperty(PREFIX + "standardlog.com", folder.getRoot() + "/app.log");
        System.setProperty(PREFIX + "errorlog.com", folder.getRoot() + "/err.log");
        System.setProperty(PREFIX + "log.lvl.Exact", "warn");
        System.setProperty(PREFIX + "log.lvl.pkg", "error");
        // loud is not a level, so names under lvl.odd are expected to fall back to info.
        System.setProperty(PREFIX + "log.lvl.odd", "loud");
        System.setProperty(PREFIX + "log.lvl.off", "off");
        // Both an exact key and a package key match files.Exact; the last test expects the exact
        // one to win.
        System.setProperty(PREFIX + "standardlog.files.Exact", folder.getRoot() + "/exact.log");
        System.setProperty(PREFIX + "standardlog.files", folder.getRoot() + "/package.log");
    }

    @AfterClass
    public static void clearKeys() {
        // Removes every key under the prefix, so later test classes in the same JVM see none of
        // them.
        System.getProperties().keySet().removeIf(key -> key.toString().startsWith(PREFIX));
    }

    private static List<String> lines(final String suffix) throws IOException {
        // Created log files are expected to end with a dash and the configured name, so only the
        // suffix is fixed.
        final File[] files = folder.getRoot().listFiles((dir, name) -> name.endsWith("-" + suffix));
        // Exactly one file must match; the suffix doubles as the failure message.
        assertEquals(suffix, 1, files.length);
        return Files.readAllLines(files[0].toPath());
    }

    @Test
    public void loggerWritesPackageFilesNamingItsCaller() throws Exception {
        Logger.info(this, "plain message");
        Logger.error(this, "failed", new IOException("why"));
        final List<String> normal = lines("app.log");
        final List<String> errors = lines("err.log");
        assertEquals(1, normal.size());
        // Each line names its level, the calling class and method, then l: before the rest of the
        // location.
        assertTrue(normal.get(0), normal.get(0).contains("INFO [LogImplTest.loggerWritesPackageFilesNamingItsCaller(l:"));
        assertTrue(normal.get(0), normal.get(0).endsWith("plain message"));
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("ERROR [LogImplTest.loggerWritesPackageFilesNamingItsCaller(l:"));
        // The exception's message is appended after a semicolon.
        assertTrue(errors.get(0), errors.get(0).endsWith("failed; why"));
    }

    @Test
    public void levelsByExactNamePackageAndDefault() {
        final Log exact = LogFactory.getLog("lvl.Exact");
        // warn enables only warn and above, so info is off for the exact name.
        assertTrue(exact.isWarnEnabled() && !exact.isInfoEnabled());
        final Log inPackage = LogFactory.getLog("lvl.pkg.sub.Name");
        assertTrue(inPackage.isErrorEnabled() && !inPackage.isWarnEnabled());
        final Log byDefault = LogFactory.getLog("lvl.other.Name");
        // Names without a level key use the debug default, and trace stays off.
        assertTrue(byDefault.isDebugEnabled() && !byDefault.isTraceEnabled());
        final Log unknown = LogFactory.getLog("lvl.odd.Name");
        assertTrue(unknown.isInfoEnabled() && !unknown.isDebugEnabled());
        // off disables even fatal.
        assertFalse(LogFactory.getLog("lvl.off.Name").isFatalEnabled());
    }

    @Test
    public void exactFileKeyWinsOverPackage() throws Exception {
        LogFactory.getLog("files.Exact").info("to the exact file");
        assertTrue(lines("exact.log").get(0).endsWith("to the exact file"));
        // No package.log file may be created at all.
        assertEquals(0, folder.getRoot().listFiles((dir, name) -> name.endsWith("-package.log")).length);
    }
}
