/*
 * Tests file logging in three ways: InternalFileLogger installed as the LogFacade logger,
 * FileLogger rotating a full file, and the level filter of ExternalFileLogger. A write may reach
 * the disk after the call returns, so waitForText polls the file instead of reading it once. The
 * rotation test prepares its files in a JUnit temporary folder, so the file names and sizes are
 * under the test's control.
 */
package com.intel.android.logging;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileLoggingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Polls up to 100 times, 50 ms apart, for about five seconds in all. It returns the whole
     * content once that content contains the text, and otherwise fails the test.
     */
    private static String waitForText(File file, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (file.exists()) {
                String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                if (content.contains(text)) {
                    return content;
                }
            }
            Thread.sleep(50);
        }
        fail(file + " never held " + text);
        // Never reached, because fail throws; the method still needs a return statement.
        return null;
    }

    @Test
    public void installedLoggerWritesThroughLogFacadeUntilUninstalled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Installing makes this file logger the one that LogFacade writes through.
        InternalFileLogger.install(context);
        assertTrue(InternalFileLogger.isInstalled());

        LogFacade.warn("Tag", "disk is full");
        // Uninstalling before the wait shows two things: the earlier line still reaches the file,
        // and the line after it does not.
        InternalFileLogger.uninstall();
        LogFacade.warn("Tag", "after uninstall");

        String content = waitForText(new File(InternalFileLogger.getDirectory(context), "ts.log"), "disk is full");
        // Fields are separated by tabs, and W, the warn level, comes just before the tag.
        assertTrue(content.contains("\tW\tTag\t"));
        assertFalse(content.contains("after uninstall"));
        assertNull(LogFacade.getLogger());
    }

    @Test
    public void fullFileRotatesAndOldestIsDropped() throws Exception {
        File dir = folder.getRoot();
        try (RandomAccessFile full = new RandomAccessFile(new File(dir, "dbl.log"), "rw")) {
            // The current file is grown to 1048576 bytes (1 MiB), which the test treats as full,
            // so the next write must rotate.
            full.setLength(1048576);
        }
        Files.write(new File(dir, "dbl1.log").toPath(), "older".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "dbl2.log").toPath(), "oldest".getBytes(StandardCharsets.UTF_8));

        // With 3 as the last argument, the test expects only dbl.log, dbl1.log and dbl2.log to
        // exist after rotation.
        FileLogger logger = new FileLogger(dir.getPath(), "dbl", 3);
        logger.error("Tag", "fresh line");
        logger.close();

        waitForText(new File(dir, "dbl.log"), "fresh line");
        // Rotation moves each file up by one. The full dbl.log becomes dbl1.log and the old
        // dbl1.log becomes dbl2.log. The old dbl2.log is dropped instead of becoming dbl3.log.
        assertEquals(1048576, new File(dir, "dbl1.log").length());
        assertEquals("older", new String(Files.readAllBytes(new File(dir, "dbl2.log").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(dir, "dbl3.log").exists());
    }

    @Test
    public void externalLoggerPassesOnlyAssertUntilEnabled() {
        ExternalFileLogger logger = new ExternalFileLogger(RuntimeEnvironment.getApplication());
        // A new logger is disabled, so even ERROR is refused, while ASSERT still passes.
        assertFalse(logger.isLoggable("Tag", Log.ERROR));
        assertTrue(logger.isLoggable("Tag", Log.ASSERT));
        logger.setEnabled(true);
        // Once the logger is enabled, lower levels such as DEBUG pass as well.
        assertTrue(logger.isLoggable("Tag", Log.DEBUG));
        logger.close();
    }
}
