/*
 * Robolectric tests drive IBActivity through its public calls and check what it leaves behind:
 * files in the external-files UnrealEngine3 folder, the media player it holds, the pickers it
 * starts and the window it decorates. Each test seeds that folder with put, launches the activity
 * through the manifest's launcher intent, then acts and reads the results back. Picker answers go
 * through pick, which answers one started-for-result request, so each exportSave or importSave
 * call needs exactly one pick or receiveResult before the next. Timed behaviour is stepped by
 * idling the main looper by set intervals.
 */
package com.garvolio.infinityblade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IBActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every put path and every folder listing in the assertions is relative to this root, which is
     * where the activity's game data is expected to live.
     */
    private final File game = new File(app.getExternalFilesDir(null), "UnrealEngine3");

    /** Launches IBActivity as Android launches the app: the manifest's launcher intent. */
    private ActivityController<IBActivity> launch() {
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the launcher entry is not IBActivity, so the tests exercise the same entry a
        // device would.
        assertEquals(IBActivity.class.getName(), main.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so any start-up work on the
        // folder is already done when this returns.
        return Robolectric.buildActivity(IBActivity.class, main).setup();
    }

    private File put(String path, String text) throws Exception {
        return put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    private File put(String path, byte[] data) throws Exception {
        File f = new File(game, path);
        // Creates missing parent folders so nested paths can be seeded before launch; an existing
        // file is overwritten.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static String sorted(String... names) {
        // Sorts in place so listings compare regardless of File.list order, which is unspecified.
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    @Test
    public void startPurgesStaleConfigOncePerApkAndGoesImmersive() throws Exception {
        // A stamp that differs from the package's lastUpdateTime makes this launch count as the
        // first for this APK, so the purge runs.
        put(".apkstamp", "1");
        put("SwordGame/Config/Android-SwordEngine.ini",
                "[Engine]\nX=1\n[SwordGame.MobileDisplay]\nResX=1280\nResY=720\n");
        put("SwordGame/Config/SwordGame.ini", "[Core]\nY=2\n");
        File user = put("SwordGame/Config/SwordUserSettings.ini", "[Audio]\nVolume=5");
        put("SwordGame/Logs/Launch.log", "log");

        IBActivity activity = launch().get();

        // Worked result: the user file gains a newline after Volume=5, then the MobileDisplay
        // section copied from the engine config; [Engine] and SwordGame.ini are not carried over.
        assertEquals("[Audio]\nVolume=5\n[SwordGame.MobileDisplay]\nResX=1280\nResY=720\n", read(user));
        // Only the user settings survive in Config; the generated inis are deleted.
        assertEquals("[SwordUserSettings.ini]", sorted(user.getParentFile().list()));
        assertFalse(new File(game, "SwordGame/Logs").exists());
        long installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).lastUpdateTime;
        // The stamp is rewritten as the decimal lastUpdateTime, and this is what limits the purge
        // to once per APK.
        assertEquals(Long.toString(installed), read(new File(game, ".apkstamp")));
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Masking ignores other visibility bits the activity may set, while all three immersive
        // flags must be present.
        assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);

        File log = put("SwordGame/Logs/Launch.log", "log");
        File generated = put("SwordGame/Config/SwordGame.ini", "[Core]\nY=2\n");
        // Second launch with a current stamp: the freshly written log and generated ini must
        // survive, proving the purge is skipped.
        launch();
        assertTrue(log.exists());
        assertTrue(generated.exists());
    }

    private static MediaPlayer player(IBActivity activity) {
        // Reads the private player field; null means no player is held.
        return ReflectionHelpers.getField(activity, "mMusicPlayer");
    }

    @Test
    public void musicLoopsAnAssetFollowsTheActivityAndStops() {
        // The device's decoder: any data source is a one-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<IBActivity> controller = launch();
        IBActivity activity = controller.get();

        // Out-of-range volumes are clamped: -0.5 gives 0 and 7 gives 1, as the two channel checks
        // show.
        activity.setSongVolume(-0.5f);
        activity.playSong("placeholder");
        MediaPlayer mp = player(activity);
        assertEquals(State.STARTED, shadowOf(mp).getState());
        assertTrue(mp.isLooping());
        assertEquals(0f, shadowOf(mp).getLeftVolume(), 0f);
        activity.setSongVolume(7f);
        assertEquals(1f, shadowOf(mp).getRightVolume(), 0f);

        // Asking for the same song again keeps the same player rather than rebuilding it.
        activity.playSong("placeholder");
        assertSame(mp, player(activity));
        // The player follows the lifecycle: pausing the activity pauses it and resuming starts it
        // again.
        controller.pause();
        assertEquals(State.PAUSED, shadowOf(mp).getState());
        controller.resume();
        assertEquals(State.STARTED, shadowOf(mp).getState());

        activity.stopSong();
        assertEquals(State.END, shadowOf(mp).getState());
        // A name with no matching asset leaves no player held.
        activity.playSong("missing");
        assertNull(player(activity));
        activity.playSong("placeholder");
        MediaPlayer next = player(activity);
        // After a stop, playing again builds a new player instead of reusing the released one.
        assertNotSame(mp, next);
        // Destroying the activity releases whatever player is current.
        controller.pause().stop().destroy();
        assertEquals(State.END, shadowOf(next).getState());
    }

    /** A save file: version 4, the given tag, then the body. */
    private static byte[] save(int tag, String body) {
        byte[] b = body.getBytes(StandardCharsets.US_ASCII);
        // Worked layout: save(-1, "game") is 12 bytes, 04 00 00 00, then FF FF FF FF, then the
        // ASCII of game, the same layout the loose-import test writes by hand.
        return ByteBuffer.allocate(8 + b.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(4).putInt(tag).put(b).array();
    }

    /** Answers the picker that the activity started last with a file, as the picker answers. */
    private Intent pick(IBActivity activity, String action, File picked) {
        // Removes the returned request from the shadow's queue, so each request can be answered
        // only once.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        return request;
    }

    private static String zipNames(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) names.add(e.getName());
        }
        // Sorted so entry order inside the archive does not matter.
        return sorted(names.toArray(new String[0]));
    }

    @Test
    public void exportZipsTheSavesNamedByFormatAndBuild() throws Exception {
        // Slot.bin and a SwordSave file with tag -1 are saves; IBLog.txt and Notes.txt are not.
        put("Slot.bin", "slot");
        put("SwordSave0.bin", save(-1, "game"));
        File log = put("IBLog.txt", "log");
        put("Notes.txt", "other");
        IBActivity activity = launch().get();
        File out = File.createTempFile("export", ".zip");

        activity.exportSave();
        Intent request = pick(activity, Intent.ACTION_CREATE_DOCUMENT, out);
        String title = request.getStringExtra(Intent.EXTRA_TITLE);
        // Expected title shape: any prefix, _ExportToPC_, then digits grouped 4-2-2, an underscore
        // and four more digits, ending .zip.
        assertTrue(title, title.matches(".*_ExportToPC_\\d{4}-\\d\\d-\\d\\d_\\d{4}\\.zip"));
        // Only the save files are zipped; Notes.txt is left out.
        assertEquals("[Slot.bin, SwordSave0.bin]", zipNames(out));
        // In a non-debuggable build the log is gone after export even though it was not zipped.
        assertFalse(log.exists());

        // With the debuggable flag and a save tagged 0xC0DEDBAD, both the name and the contents of
        // the second export change.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        put("SwordSave0.bin", save(0xC0DEDBAD, "game"));
        put("IBLog.txt", "log");
        activity.exportSave();
        title = pick(activity, Intent.ACTION_CREATE_DOCUMENT, out).getStringExtra(Intent.EXTRA_TITLE);
        assertTrue(title, title.contains("_ExportToiOS_Dev_"));
        // A debuggable build keeps IBLog.txt and adds it to the zip.
        assertEquals("[IBLog.txt, Slot.bin, SwordSave0.bin]", zipNames(out));
    }

    private static File zip(String... nameAndText) throws Exception {
        File f = File.createTempFile("import", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                out.putNextEntry(new ZipEntry(nameAndText[i]));
                out.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    private static File loose(byte[] data) throws Exception {
        File f = File.createTempFile("picked", null);
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    public void importZipReplacesTheWholeSetAndRefusesOneWithNoSave() throws Exception {
        put("Slot.bin", "old slot");
        File kept = put("SwordSave0.bin", "old 0");
        File dropped = put("SwordSave1.bin", "old 1");
        IBActivity activity = launch().get();

        activity.importSave();
        // A zip without any save entry is refused with a toast, and the existing set stays
        // untouched.
        pick(activity, Intent.ACTION_OPEN_DOCUMENT, zip("readme.txt", "hi"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("contains no"));
        assertTrue(dropped.exists());

        activity.importSave();
        // Entries are matched by file name alone, so saves/SwordSave0.bin lands at the folder
        // root.
        pick(activity, Intent.ACTION_OPEN_DOCUMENT,
                zip("saves/SwordSave0.bin", "new 0", "Slot.bin", "new slot", "readme.txt", "hi"));
        assertEquals("new 0", read(kept));
        assertEquals("new slot", read(new File(game, "Slot.bin")));
        // The whole set is replaced: SwordSave1.bin, absent from the zip, is deleted, and
        // readme.txt is not extracted.
        assertFalse(dropped.exists());
        assertFalse(new File(game, "readme.txt").exists());
        // The activity finishes between 2400 and 2500 ms after the import, not earlier.
        ShadowLooper.idleMainLooper(2400, TimeUnit.MILLISECONDS);
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void importLooseFileChecksHeaderAndChoosesItsSlot() throws Exception {
        IBActivity activity = launch().get();

        activity.importSave();
        // A version 5 header is refused with a toast, and nothing is written.
        byte[] version5 = {5, 0, 0, 0, -1, -1, -1, -1, 0, 0, 0, 0};
        pick(activity, Intent.ACTION_OPEN_DOCUMENT, loose(version5));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("is not"));
        assertFalse(new File(game, "SwordSave.bin").exists());

        File named = loose(save(-1, "ValidSave"));
        // The cursor supplies the display name the picker reports; the stored file gets the
        // canonical casing SwordSave2.bin.
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Collections.singletonList(OpenableColumns.DISPLAY_NAME));
        cursor.setResults(new Object[][] {{"swordsave2.BIN"}});
        shadowOf(activity.getContentResolver()).setCursor(Uri.fromFile(named), cursor);
        activity.importSave();
        pick(activity, Intent.ACTION_OPEN_DOCUMENT, named);
        assertEquals("[.apkstamp, SwordSave2.bin]", sorted(game.list()));
        // Slots shown to the user count from 1, so SwordSave2 is slot 3.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("slot 3 (SwordSave2.bin)"));

        activity.importSave();
        // A file without the save header whose bytes hold these two markers is stored as Slot.bin.
        pick(activity, Intent.ACTION_OPEN_DOCUMENT,
                loose("..SwordSaveIndex..AchievementBits".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("[.apkstamp, Slot.bin, SwordSave2.bin]", sorted(game.list()));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("(Slot.bin)"));

        activity.importSave();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled picker writes nothing and leaves the folder as it was.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("[.apkstamp, Slot.bin, SwordSave2.bin]", sorted(game.list()));
    }

    @Test
    public void overlayNoteShowsOnePanelAndHidesItAfterTheLastCall() {
        IBActivity activity = launch().get();
        // Two calls 2000 ms apart: the panel still shows 2000 ms after the second call and hides
        // by 2500 ms, so each call restarts the hide timer.
        activity.showToast("one");
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        activity.showToast("two");

        // Only two views in all shows the second call reused the first panel rather than adding
        // another.
        List<View> views =
                ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        assertEquals(2, views.size()); // the game window's decor view and the panel
        TextView panel = (TextView) views.get(1);
        assertEquals("two", panel.getText().toString());
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void displayQueriesGiveTheDisplaysValuesAndRefuseAnImplausibleDpi() {
        IBActivity activity = launch().get();
        // 401 dpi is passed through while 40 dpi gives 0, so low values are refused rather than
        // reported.
        shadowOf(activity.getDisplay()).setXdpi(401f);
        shadowOf(activity.getDisplay()).setRefreshRate(90f);
        assertEquals(401f, activity.getDisplayXDpi(), 0f);
        assertEquals(90f, activity.getDisplayRefreshRate(), 0f);
        shadowOf(activity.getDisplay()).setXdpi(40f);
        assertEquals(0f, activity.getDisplayXDpi(), 0f);
    }
}
