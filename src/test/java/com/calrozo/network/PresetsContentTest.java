/*
 * Tests the preset content of the GenreApplication against a content server started once for the
 * class. The first test checks what the first start put in place: parsed presets and ads, preset 1
 * unpacked into the files dir and preset 2 not. The second shortens the local presets file, runs
 * PresetsGetTask through runPresetsGetTask and checks its result each time, last against a server
 * directory with no config.
 */
package com.calrozo.network;

import static com.calrozo.network.MainLooperWaits.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrozo.GenreApplication;
import com.calrozo.data.DataProvider;
import com.calrozo.myutillibrary.Files.FileUtils;
import com.calrozo.network.presetsDownloadManager.PresetFilesUtils;
import com.calrozo.stubserver.ContentServer;
import com.calrozo.ui.R;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PresetsContentTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private final GenreApplication mApp = (GenreApplication) RuntimeEnvironment.getApplication();
    private final String mPresetsFileName = mApp.getString(R.string.pref_presets_file_name);

    @BeforeClass
    public static void startServer() throws Exception {
        ContentServer.start();
    }

    @Test
    public void firstStartFillsTheFilesDirFromAssets() {
        // The first start yields 4 presets and 2 ads, with preset 1's 12 files in a folder named
        // after its id.
        assertEquals(4, DataProvider.getPresets().size());
        assertEquals(2, DataProvider.getAds().size());
        assertTrue(PresetFilesUtils.isPresetDownloaded(mApp, DataProvider.getPresetById(1)));
        assertFalse(PresetFilesUtils.isPresetDownloaded(mApp, DataProvider.getPresetById(2)));
        assertEquals(12, new File(mApp.getFilesDir(), "1").list().length);
    }

    @Test
    public void presetsGetTaskTakesAChangedConfigAndTellsWhetherItChanged() throws Exception {
        // Also waits for the start's own task, which runs before on the same serial executor.
        assertFalse(runPresetsGetTask());

        File presetsFile = new File(mApp.getFilesDir(), mPresetsFileName);
        // Keeps only the first entry of the stored array, so the local file differs from the
        // server's config and parses to 1 preset.
        JSONArray older = new JSONArray().put(new JSONArray(FileUtils.readFileAsString(presetsFile.getPath())).get(0));
        FileUtils.writeStringAsFile(presetsFile.getPath(), older.toString());
        DataProvider.parsePresetsFile(mApp, mPresetsFileName, true);
        assertEquals(1, DataProvider.getPresets().size());

        // With the file changed the task reports true, and the override's reparse brings the count
        // back to 4.
        assertTrue(runPresetsGetTask());
        assertEquals(4, DataProvider.getPresets().size());

        // A server that has no config answers 404: false, and the local file stays.
        System.setProperty("stub.www", mTemp.getRoot().getPath());
        try {
            assertFalse(runPresetsGetTask());
        } finally {
            System.clearProperty("stub.www");
        }
        assertEquals(4, DataProvider.parsePresetsFile(mApp, mPresetsFileName, true).size());
    }

    private Boolean runPresetsGetTask() throws Exception {
        // A one-element array lets the anonymous task hand its result out; null means not
        // finished, which the wait relies on.
        final Boolean[] result = {null};
        new PresetsGetTask(mApp) {
            @Override
            protected void onPostExecute(Boolean anythingChanged) {
                super.onPostExecute(anythingChanged);
                result[0] = anythingChanged;
                // Reparses only on a change, so DataProvider's presets follow the changed file.
                if (anythingChanged) {
                    try {
                        DataProvider.parsePresetsFile(mApp, mPresetsFileName, true);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }.execute();
        // The task's onPostExecute runs on the main looper, which idleUntil keeps running between
        // checks.
        idleUntil("PresetsGetTask", () -> result[0] != null);
        return result[0];
    }
}
