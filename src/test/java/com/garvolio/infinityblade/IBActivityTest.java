package com.garvolio.infinityblade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IBActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final File game = new File(app.getExternalFilesDir(null), "UnrealEngine3");

    /** Launches IBActivity as Android launches the app: the manifest's launcher intent. */
    private ActivityController<IBActivity> launch() {
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(IBActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(IBActivity.class, main).setup();
    }

    private File put(String path, String text) throws Exception {
        File f = new File(game, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void startPurgesStaleConfigOncePerApkAndGoesImmersive() throws Exception {
        put(".apkstamp", "1");
        put("SwordGame/Config/Android-SwordEngine.ini",
                "[Engine]\nX=1\n[SwordGame.MobileDisplay]\nResX=1280\nResY=720\n");
        put("SwordGame/Config/SwordGame.ini", "[Core]\nY=2\n");
        File user = put("SwordGame/Config/SwordUserSettings.ini", "[Audio]\nVolume=5");
        put("SwordGame/Logs/Launch.log", "log");

        IBActivity activity = launch().get();

        assertEquals("[Audio]\nVolume=5\n[SwordGame.MobileDisplay]\nResX=1280\nResY=720\n", read(user));
        assertEquals("[SwordUserSettings.ini]", java.util.Arrays.toString(user.getParentFile().list()));
        assertFalse(new File(game, "SwordGame/Logs").exists());
        long installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).lastUpdateTime;
        assertEquals(Long.toString(installed), read(new File(game, ".apkstamp")));
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);

        File log = put("SwordGame/Logs/Launch.log", "log");
        File generated = put("SwordGame/Config/SwordGame.ini", "[Core]\nY=2\n");
        launch();
        assertTrue(log.exists());
        assertTrue(generated.exists());
    }

    private static MediaPlayer player(IBActivity activity) {
        return ReflectionHelpers.getField(activity, "mMusicPlayer");
    }

    @Test
    public void musicLoopsAnAssetFollowsTheActivityAndStops() {
        // The device's decoder: any data source is a one-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<IBActivity> controller = launch();
        IBActivity activity = controller.get();

        activity.setSongVolume(-0.5f);
        activity.playSong("placeholder");
        MediaPlayer mp = player(activity);
        assertEquals(State.STARTED, shadowOf(mp).getState());
        assertTrue(mp.isLooping());
        assertEquals(0f, shadowOf(mp).getLeftVolume(), 0f);
        activity.setSongVolume(7f);
        assertEquals(1f, shadowOf(mp).getRightVolume(), 0f);

        activity.playSong("placeholder");
        assertSame(mp, player(activity));
        controller.pause();
        assertEquals(State.PAUSED, shadowOf(mp).getState());
        controller.resume();
        assertEquals(State.STARTED, shadowOf(mp).getState());

        activity.stopSong();
        assertEquals(State.END, shadowOf(mp).getState());
        activity.playSong("missing");
        assertNull(player(activity));
        activity.playSong("placeholder");
        MediaPlayer next = player(activity);
        assertNotSame(mp, next);
        controller.pause().stop().destroy();
        assertEquals(State.END, shadowOf(next).getState());
    }
}
