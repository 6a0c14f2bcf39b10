/*
 * Tests PresetsDownloadManager from the GenreApplication against a content server started once for
 * the class. Before each test a listener records each completion or failure with the preset's
 * state at that moment, and a sequential MyThreadPool task blocks on mGate. One test follows a
 * sponsored download through states 1, 2, 3 and 0; the other checks that a cancelled and a missing
 * pack both end in state 0 with their messages.
 */
package com.calrozo.network.presetsDownloadManager;

import static com.calrozo.network.MainLooperWaits.idleUntil;
import static com.calrozo.network.MainLooperWaits.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrozo.GenreApplication;
import com.calrozo.data.DataProvider;
import com.calrozo.data.dto.Preset;
import com.calrozo.myutillibrary.System.MyThreadPool;
import com.calrozo.stubserver.ContentServer;
import com.calrozo.ui.R;
import com.calrozo.util.AudioUtils;
import com.calrozo.util.PreferenceUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PresetsDownloadManagerTest {

    private final GenreApplication mApp = (GenreApplication) RuntimeEnvironment.getApplication();
    private final PresetsDownloadManager mManager = mApp.getPresetsDownloadManager();
    private final List<String> mEvents = new ArrayList<>();
    /**
     * A new latch per test instance; openTheQueue counts it down so the blocking task is released
     * once the test ends.
     */
    private final CountDownLatch mGate = new CountDownLatch(1);

    @BeforeClass
    public static void startServer() throws Exception {
        ContentServer.start();
    }

    @Before
    public void holdTheQueue() {
        mManager.addOnPresetDownloadListener(new PresetsDownloadManager.OnPresetDownloadEventListener() {
            @Override
            public void onPresetDownloadCompleted(int presetId) {
                // The state is read inside the callback, so the assertions can show it is already
                // 0 when the listener is told.
                mEvents.add("completed " + presetId + " state " + mManager.getDownloadState(presetId));
            }

            @Override
            public void onPresetDownloadFailed(int presetId, String errorMessage) {
                mEvents.add("failed " + presetId + " state " + mManager.getDownloadState(presetId) + ": " + errorMessage);
            }
        });
        // Downloads wait behind this task until the gate opens.
        MyThreadPool.addTask(() -> {
            try {
                mGate.await();
            } catch (InterruptedException ignored) {
            }
        }, MyThreadPool.TASK_TYPE_SEQUENTIAL);
    }

    @After
    public void openTheQueue() {
        mGate.countDown();
    }

    @Test
    public void sponsoredDownloadRunsThroughItsStatesAndGrantsThePreset() throws Exception {
        Preset served = DataProvider.getPresetById(4);
        assertFalse(PresetFilesUtils.isPresetDownloaded(mApp, served));
        // The pack comes from a server of this test's own, which holds back its second half until
        // the test has seen the download under way.
        String servedPath = new URL(served.getPath(AudioUtils.AUDIO_SAMPLE_RATE)).getPath();
        byte[] zip = Files.readAllBytes(new File("stubs/server/www" + servedPath).toPath());
        CountDownLatch halfSeen = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back for the preset's URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The full length goes in the headers while only half the body follows at first, so
            // the manager sees a partial download.
            exchange.sendResponseHeaders(200, zip.length);
            OutputStream out = exchange.getResponseBody();
            out.write(zip, 0, zip.length / 2);
            out.flush();
            try {
                halfSeen.await();
            } catch (InterruptedException ignored) {
            }
            out.write(zip, zip.length / 2, zip.length - zip.length / 2);
            out.close();
        });
        server.start();
        // A copy of preset 4 with the same pads info, whose two sample-rate paths point at this
        // test's server.
        Preset preset = new Preset();
        preset.id = 4;
        preset.padsInfo = served.padsInfo;
        preset.path44100 = preset.path48000 = "http://localhost:" + server.getAddress().getPort() + "/samples.zip";
        try {
            mManager.downloadSponsoredPresetWithNoAds(preset);
            // Before any byte is fetched, the preset is already recorded as granted without ads
            // and sits in state 1 behind the gate.
            assertEquals(4, PreferenceUtil.getAccessForAdsPresetId(mApp));
            assertEquals(1, mManager.getDownloadState(4));
            mGate.countDown();

            // waitUntil does not run the main looper, so nothing posted to the main thread is
            // delivered; with half the bytes in, the state is 2 and progress lies between 0 and
            // 100.
            waitUntil("the first half", () -> mManager.getDownloadProgress() > 0);
            assertEquals(2, mManager.getDownloadState(4));
            assertTrue(mManager.getDownloadProgress() < 100);
            halfSeen.countDown();
            // Unpacked, the download stays in state 3 until the main thread reports it.
            waitUntil("the unpacking", () -> mManager.getDownloadState(4) == 3);
            assertEquals(100, mManager.getDownloadProgress());
        } finally {
            // A latch already at zero ignores this; it frees the server's handler when an
            // assertion failed, so stop can finish.
            halfSeen.countDown();
            server.stop(0);
        }

        // Idling the main looper delivers one completion, seen with the state back at 0, and the
        // pack lies unpacked as 12 files.
        idleUntil("the download's end", () -> !mEvents.isEmpty());
        assertEquals(Arrays.asList("completed 4 state 0"), mEvents);
        assertTrue(PresetFilesUtils.isPresetDownloaded(mApp, served));
        assertEquals(12, new File(mApp.getFilesDir(), "4").list().length);
    }

    @Test
    public void aCancelAndAMissingPackEndInStateNoneWithTheFailureReported() throws Exception {
        Preset missing = new Preset();
        missing.id = 99;
        missing.path44100 = missing.path48000 = "http://localhost:8765/presets/99/samples.zip";

        // Preset 2 and the unknown preset 99 both queue behind the gate, and preset 2 is cancelled
        // before it starts, its state dropping to 0 at once.
        mManager.download(DataProvider.getPresetById(2));
        mManager.download(missing);
        mManager.cancelDownload(2);
        assertEquals(0, mManager.getDownloadState(2));
        mGate.countDown();

        // Both failures arrive in queue order, each with its own message: the cancelled one with
        // error_downloading_presets, the missing pack with error_downloading_presets_try_again.
        idleUntil("both failures", () -> mEvents.size() == 2);
        assertEquals(Arrays.asList(
                "failed 2 state 0: " + mApp.getString(R.string.error_downloading_presets),
                "failed 99 state 0: " + mApp.getString(R.string.error_downloading_presets_try_again)), mEvents);
        // Neither leaves a folder under the files dir.
        assertFalse(new File(mApp.getFilesDir(), "2").exists());
        assertFalse(new File(mApp.getFilesDir(), "99").exists());
    }
}
