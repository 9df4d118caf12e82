/*
 * Checks two small helpers: RequestRouter.formatSize, which picks the largest fitting unit and
 * shows one decimal, and Logger, which formats its message before logging it under the given tag.
 */
package net.dratero.photostopc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void sizesAreShownInTheLargestFittingUnit() {
        // 13585 / 1024 is about 13.27, which rounds to 13.3 KB. On the next two lines the extra
        // byte is too small to change the rounded value.
        assertEquals("13.3 KB", RequestRouter.formatSize(13585));
        assertEquals("5.0 MB", RequestRouter.formatSize(5 * 1024 * 1024 + 1));
        assertEquals("1.5 GB", RequestRouter.formatSize(1536L * 1024 * 1024 + 1));
    }

    @Test
    public void loggerWritesThroughLogAndSurvivesABadPattern() {
        Logger.logDebug("T", "photo %d", 7);
        Logger.logError("T", "failed %s", new RuntimeException("x"), "zip");
        // A %d given text cannot be formatted, so the message is logged empty and one complaint
        // goes to the Logger tag.
        Logger.logWarning("T", "bad %d", "text");
        assertEquals("photo 7", ShadowLog.getLogsForTag("T").get(0).msg);
        assertEquals("failed zip", ShadowLog.getLogsForTag("T").get(1).msg);
        assertEquals("x", ShadowLog.getLogsForTag("T").get(1).throwable.getMessage());
        assertEquals("", ShadowLog.getLogsForTag("T").get(2).msg);
        assertEquals(1, ShadowLog.getLogsForTag("Logger").size());
    }
}
