/*
 * Checks that TextFileDownloader runs its callback once per download and that getDownloadedString
 * is null after a 404, even when the previous download on the same instance returned text.
 */
package com.calrozo.freshApps;

import static com.calrozo.network.MainLooperWaits.idleUntil;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calrozo.stubserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextFileDownloaderTest {

    @Test
    public void aFailedDownloadRunsTheCallbackWithNoText() throws Exception {
        ContentServer.start();
        TextFileDownloader downloader = new TextFileDownloader();
        final int[] runs = {0};
        downloader.downloadTextFile(() -> runs[0]++, "http://localhost:8765/fresh_apps/fresh_apps_config.json");
        // The runs counter tells the two waits apart: the first callback brings it to 1, the
        // second to 2.
        idleUntil("the config", () -> runs[0] == 1);
        assertTrue(downloader.getDownloadedString().contains("Drum Coach"));

        downloader.downloadTextFile(() -> runs[0]++, "http://localhost:8765/fresh_apps/missing.json");
        idleUntil("the answer 404", () -> runs[0] == 2);
        assertNull(downloader.getDownloadedString());
    }
}
