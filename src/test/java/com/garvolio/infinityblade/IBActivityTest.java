package com.garvolio.infinityblade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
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
}
