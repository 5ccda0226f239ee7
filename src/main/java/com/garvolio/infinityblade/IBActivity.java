package com.garvolio.infinityblade;

import android.app.NativeActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import np.dcc.protect.EntryPoint;

/**
 * Launcher activity: a NativeActivity that starts the native engine.
 * Adds save export/import through the system document picker, looping music
 * playback, an overlay message, and display queries for the engine.
 **/
public class IBActivity extends NativeActivity {
    static {
        EntryPoint.stub(7);
    }

    // --- Save export/import (SAF) ---
    private static final int REQ_EXPORT_SAVE = 9101; // CreateDocument (export)
    private static final int REQ_IMPORT_SAVE = 9102; // OpenDocument (import)

    // Reject any importing file larger than this many bytes.
    private static final int MAX_IMPORT_BYTES = 32 * 1024 * 1024;

    // Save header: i32 version, then i32 tag (this magic for encrypted saves, -1 otherwise).
    private static final int SAVE_FILE_VERSION = 4;
    private static final int SAVE_ENCRYPTED_MAGIC = 0xC0DEDBAD;

    // Save file names: Slot.bin and SwordSave<digits>.bin.
    // The outer .zip that contains them is purely a container for export/import.
    private static final String DEVICE_SLOT_FILE = "Slot.bin";
    /**
     * The match is case-insensitive. "SwordSave.bin" (no digits) and "SwordSave12.bin" match;
     * "SwordSave1a.bin" does not.
     */
    private static boolean isSaveFile(String n) {
        if (n.equalsIgnoreCase(DEVICE_SLOT_FILE)) return true;
        String l = n.toLowerCase();
        if (l.startsWith("swordsave") && l.endsWith(".bin")) {
            String mid = l.substring("swordsave".length(), l.length() - ".bin".length());
            for (int i = 0; i < mid.length(); i++) {
                if (mid.charAt(i) < '0' || mid.charAt(i) > '9') return false; // must be all digits
            }
            return true;
        }
        return false;
    }

    // --- Notes (temporary overlay message shown by showToast()) ---
    private android.widget.TextView mNoteView;
    private final android.os.Handler mNoteHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private final Runnable mNoteHide = new Runnable() {
        @Override public void run() {
            if (mNoteView != null) mNoteView.setVisibility(android.view.View.GONE);
        }
    };

    // Single looping music player for playSong()/stopSong().
    private android.media.MediaPlayer mMusicPlayer = null;
    private String mCurrentSong = null;
    private float mMusicVolume = 1.0f;

    // Generated config state under UnrealEngine3 is tied to the installed APK through .apkstamp
    // (its lastUpdateTime). When the APK changes, generated Config files (except SwordUserSettings.ini)
    // and Logs are purged; saves and content are kept.
    private void purgeStaleDerivedState() {
        try {
            File extBase = getExternalFilesDir(null);
            // getExternalFilesDir returns null when external storage is unavailable.
            if (extBase == null) return; // storage not available
            File gameDir = new File(extBase, "UnrealEngine3");
            File stamp = new File(gameDir, ".apkstamp");
            String cur = Long.toString(getPackageManager()
                    .getPackageInfo(getPackageName(), 0).lastUpdateTime);
            String last = "";
            if (stamp.isFile()) {
                java.io.FileInputStream fs = new java.io.FileInputStream(stamp);
                try {
                    byte[] b = new byte[64];
                    int n = fs.read(b);
                    // 64 bytes is plenty, since a long is at most 20 decimal digits. trim() drops
                    // any trailing newline.
                    if (n > 0) last = new String(b, 0, n, "UTF-8").trim();
                } finally {
                    try { fs.close(); } catch (Throwable t) {}
                }
            }

            // Only reports whether an ES2Tune.txt override is present.
            File tune = new File(gameDir, "ES2Tune.txt");
            Log.i("UE3", "config: ES2Tune.txt " + (tune.isFile()
                    ? "PRESENT (overrides built-in tunables)" : "absent"));

            // On first run, or when the stamp is missing, last is "", so the purge always runs
            // once and then writes the stamp.
            if (cur.equals(last)) {
                Log.i("UE3", "config: derived state matches this APK (" + cur + ")");
                return;
            }
            // Migration must run before the purge: the purge below deletes Android-SwordEngine.ini
            // along with every other Config file except SwordUserSettings.ini.
            migrateLegacyMobileDisplay(new File(gameDir, "SwordGame/Config"));
            int removed = deleteTreeExcept(new File(gameDir, "SwordGame/Config"),
                                           "SwordUserSettings.ini")
                        + deleteTree(new File(gameDir, "SwordGame/Logs"));
            Log.i("UE3", "config: APK changed (" + last + " -> " + cur + "), purged "
                    + removed + " generated file(s); saves and content kept");
            // The stamp is written only after a successful purge. If anything above throws, no
            // stamp is written and the next launch tries again.
            gameDir.mkdirs();
            java.io.FileOutputStream fo = new java.io.FileOutputStream(stamp);
            try {
                fo.write(cur.getBytes("UTF-8"));
            } finally {
                try { fo.close(); } catch (Throwable t) {}
            }
        } catch (Throwable t) {
            Log.w("UE3", "config: purge skipped: " + t);
        }
    }

    // Carries the [SwordGame.MobileDisplay] section from Android-SwordEngine.ini over to
    // SwordUserSettings.ini, unless SwordUserSettings.ini already has that section.
    // The old file is not touched here.
    // The write is temp file + rename (same dir, same filesystem) so a crash mid-write can't truncate settings.
    private static void migrateLegacyMobileDisplay(File configDir) {
        try {
            File legacy = new File(configDir, "Android-SwordEngine.ini");
            File user = new File(configDir, "SwordUserSettings.ini");
            if (!legacy.isFile()) return;

            final String sec = "[SwordGame.MobileDisplay]";
            // Nothing to do if SwordUserSettings.ini itself carries the section.
            if (!readIniSection(user, sec).isEmpty()) {
                Log.i("UE3", "config: MobileDisplay already in SwordUserSettings.ini, no migration");
                return;
            }
            java.util.List<String> overrides = readIniSection(legacy, sec);
            if (overrides.isEmpty()) return;

            StringBuilder merged = new StringBuilder();
            if (user.isFile()) {
                String existing = new String(readAllBytes(user), "UTF-8");
                merged.append(existing);
                // Adds a newline so the appended header starts on its own line.
                if (existing.length() > 0 && !existing.endsWith("\n")) merged.append("\n");
            }
            merged.append(sec).append("\n");
            for (String line : overrides) merged.append(line).append("\n");

            File tmp = new File(configDir, "SwordUserSettings.ini.tmp");
            java.io.FileOutputStream o = new java.io.FileOutputStream(tmp);
            try {
                o.write(merged.toString().getBytes("UTF-8"));
                o.flush();
                o.getFD().sync();
            } finally {
                try { o.close(); } catch (Throwable t) {}
            }
            // If the rename fails, the temp file is removed and the existing SwordUserSettings.ini
            // is left exactly as it was.
            if (!tmp.renameTo(user)) {
                tmp.delete();
                Log.w("UE3", "config: MobileDisplay migration rename failed, left as-is");
                return;
            }
            Log.i("UE3", "config: migrated " + overrides.size() + " MobileDisplay setting(s)"
                    + " from Android-SwordEngine.ini to SwordUserSettings.ini");
        } catch (Throwable t) {
            Log.w("UE3", "migrateLegacyMobileDisplay: " + t);
        }
    }

    // The key=value lines inside one [Section], in file order
    private static java.util.List<String> readIniSection(File ini, String section) {
        java.util.List<String> out = new java.util.ArrayList<String>();
        if (ini == null || !ini.isFile()) return out;
        try {
            String text = new String(readAllBytes(ini), "UTF-8");
            boolean in = false;
            // trim() also strips a trailing '\r', so CRLF files match. The section name is matched
            // case-insensitively, and only the first matching section is read.
            for (String part : text.split("\n")) {
                String line = part.trim();
                if (line.startsWith("[")) {
                    if (in) break; // end of the section we wanted
                    in = line.equalsIgnoreCase(section);
                } else if (in && line.length() > 0 && line.indexOf('=') > 0) {
                    out.add(line);
                }
            }
        } catch (Throwable t) {
            Log.w("UE3", "readIniSection: " + t);
        }
        return out;
    }

    private static byte[] readAllBytes(File f) throws Exception {
        java.io.FileInputStream in = new java.io.FileInputStream(f);
        try {
            java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int r; (r = in.read(buf)) > 0;) o.write(buf, 0, r);
            return o.toByteArray();
        } finally {
            try { in.close(); } catch (Throwable t) {}
        }
    }

    // deleteTree() but keeps any file whose name matches `keep`.
    // Returns how many files were removed. Directories left empty are removed too.
    private static int deleteTreeExcept(File f, String keep) {
        if (f == null || !f.exists()) return 0;
        int n = 0;
        if (f.isDirectory()) {
            boolean kept = false;
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) {
                // The keep name is honored at any depth, not just at the top level.
                if (k.isFile() && k.getName().equalsIgnoreCase(keep)) { kept = true; continue; }
                n += deleteTreeExcept(k, keep);
                if (k.exists()) kept = true; // a kept file lives in there
            }
            // A directory is removed only when nothing inside it survived.
            if (!kept) f.delete();
        } else if (f.getName().equalsIgnoreCase(keep)) {
            // spare it
        } else {
            f.delete();
            n = 1;
        }
        return n;
    }

    // Recursively delete a file or directory tree. Returns how many files were removed.
    private static int deleteTree(File f) {
        if (f == null || !f.exists()) return 0;
        int n = 0;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) n += deleteTree(k);
            f.delete();
        } else {
            if (f.delete()) n = 1;
        }
        return n;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system can show the bars again when focus is lost, so the immersive flags are
        // reapplied whenever focus returns.
        if (hasFocus) hideSystemUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUI();
        // These calls share the monitor with the synchronized song methods, so the player cannot
        // be released mid-call.
        synchronized (this) {
            // If a song was playing, resume it
            if (mMusicPlayer != null) {
                try { mMusicPlayer.start(); } catch (Throwable ignore) {}
            }
        }
    }

    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
            android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    /**
     * Reports the display's physical horizontal density from getRealMetrics().
     * Returns 0 when no display is available, the value is implausible, or anything fails.
     */
    public float getDisplayXDpi() {
        try {
            android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
            // Activity.getDisplay() exists only from API 30; older versions fall back to the
            // default display.
            android.view.Display d = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) ? getDisplay() : null;
            if (d == null) d = getWindowManager().getDefaultDisplay();
            if (d == null) return 0.0f;
            d.getRealMetrics(dm);
            float xdpi = dm.xdpi;
            // Refuse anything outside a plausible range for a real display.
            if (xdpi < 80.0f || xdpi > 1200.0f) {
                Log.w("UE3", "ignoring implausible xdpi = " + xdpi);
                return 0.0f;
            }
            Log.i("UE3", "display xdpi = " + xdpi + " (bucket densityDpi = " + dm.densityDpi + ")");
            return xdpi;
        } catch (Throwable t) {
            Log.w("UE3", "getDisplayXDpi failed: " + t);
            return 0.0f;
        }
    }

    /**
     * Reports the display's current refresh rate in Hz, or 0 when unavailable or on failure.
     */
    public float getDisplayRefreshRate() {
        try {
            android.view.Display d = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) ? getDisplay() : null;
            if (d == null) d = getWindowManager().getDefaultDisplay();
            float hz = 0.0f;
            if (d != null) hz = d.getRefreshRate();
            Log.i("UE3", "display refresh rate = " + hz + " Hz");
            return hz;
        } catch (Throwable t) {
            Log.w("UE3", "getDisplayRefreshRate failed: " + t);
            return 0.0f;
        }
    }

    /** Where the save files live. */
    private File saveDir() {
        return new File(getExternalFilesDir(null), "UnrealEngine3");
    }

    /**
     * Unlike showToast(), this uses a system Toast and logs with the "save:" prefix.
     */
    private void toast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                try { Toast.makeText(IBActivity.this, msg, Toast.LENGTH_LONG).show(); }
                catch (Throwable ignore) {}
            }
        });
        Log.i("UE3", "save: " + msg);
    }

    /**
     * Public overlay message: shown as a panel over the game window near the bottom,
     * hidden again after 2.5 seconds.
     **/
    public void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    // The panel is created once and reused; later calls only change its text.
                    if (mNoteView == null) {
                        mNoteView = new android.widget.TextView(IBActivity.this);
                        mNoteView.setTextColor(android.graphics.Color.WHITE);
                        mNoteView.setBackgroundColor(0xCC000000);
                        mNoteView.setPadding(40, 22, 40, 22);
                        mNoteView.setTextSize(16);
                        mNoteView.setGravity(android.view.Gravity.CENTER);
                        // Float above the fullscreen game
                        // FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE so it never steals input or focus
                        android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams(
                                android.view.WindowManager.LayoutParams.WRAP_CONTENT,
                                android.view.WindowManager.LayoutParams.WRAP_CONTENT,
                                android.view.WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                                android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                | android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                                android.graphics.PixelFormat.TRANSLUCENT);
                        lp.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL;
                        lp.y = 60;
                        // The decor view's window token, so the panel attaches to the game window.
                        lp.token = getWindow().getDecorView().getWindowToken();
                        getWindowManager().addView(mNoteView, lp);
                    }
                    mNoteView.setText(msg);
                    mNoteView.setVisibility(android.view.View.VISIBLE);
                    mNoteView.bringToFront();
                    // Cancels any pending hide first, so each new message gets the full 2.5 s
                    // instead of being hidden early by an older timer.
                    mNoteHandler.removeCallbacks(mNoteHide);
                    mNoteHandler.postDelayed(mNoteHide, 2500);
                } catch (Throwable t) {
                    // A panel that could not be added is dropped, so the next call adds a new one.
                    if (mNoteView != null && mNoteView.getParent() == null) mNoteView = null;
                }
            }
        });
        Log.i("UE3", "note: " + msg);
    }

    /**
     * "iOS" if the first readable SwordSave file carries the encrypted-save tag, "PC" if it does not,
     * or "Save" when no such file can be read. Used in the export file name.
     */
    private String saveFormatLabel() {
        File[] files = saveDir().listFiles();
        if (files == null) return "Save";
        for (File f : files) {
            if (!f.isFile() || !isSaveFile(f.getName())) continue;
            // Slot.bin has no save header, so it cannot indicate the format.
            if (f.getName().equalsIgnoreCase(DEVICE_SLOT_FILE)) continue;
            java.io.InputStream in = null;
            try {
                in = new java.io.FileInputStream(f);
                byte[] h = new byte[8];
                int got = 0;
                while (got < 8) {
                    int r = in.read(h, got, 8 - got);
                    if (r < 0) break;
                    got += r;
                }
                // Files shorter than the 8-byte header are skipped.
                if (got < 8) continue;
                // Bytes 4..7 as a little-endian i32, i.e. the tag after the version. For example,
                // FF FF FF FF -> -1 -> "PC". Only the first readable SwordSave file decides the
                // label.
                int tag = le32(h, 4);
                return (tag == SAVE_ENCRYPTED_MAGIC) ? "iOS" : "PC";
            } catch (Throwable t) {
                // On failure, try the next one.
            } finally {
                try { if (in != null) in.close(); } catch (Throwable ignore) {}
            }
        }
        return "Save";
    }

    /** Export every Infinity Blade save file into one .zip via the system picker. */
    public void exportSave() {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("application/zip");
                    // Debuggable builds mark their exports with "_Dev_".
                    boolean dev = ((getApplicationInfo().flags
                            & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);
                    // Date and time (HHmm) in the default file name.
                    String stamp = new java.text.SimpleDateFormat("yyyy-MM-dd_HHmm",
                            java.util.Locale.US).format(new java.util.Date());
                    // Name the source format in the default filename: ExportToPC / ExportToiOS (or Save).
                    i.putExtra(Intent.EXTRA_TITLE,
                            "InfinityBladeSave_ExportTo" + saveFormatLabel()
                            + (dev ? "_Dev_" : "_") + stamp + ".zip");
                    startActivityForResult(i, REQ_EXPORT_SAVE);
                } catch (Throwable t) {
                    Log.w("UE3", "exportSave: " + t);
                }
            }
        });
    }

    /** Let the user pick a save .zip or a single save file to restore from. */
    public void importSave() {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    // Any type: the content decides between .zip and a loose save file.
                    i.setType("*/*");
                    startActivityForResult(i, REQ_IMPORT_SAVE);
                } catch (Throwable t) {
                    Log.w("UE3", "importSave: " + t);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled picker or a missing URI does nothing, with no message.
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (req == REQ_EXPORT_SAVE) doExport(uri);
        else if (req == REQ_IMPORT_SAVE) doImport(uri);
    }

    private void doExport(Uri dest) {
        boolean debug = (getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        int n = 0;
        java.io.OutputStream os = null;
        ZipOutputStream zos = null;
        try {
            // Non-debug builds delete the log instead of exporting it
            File[] files = saveDir().listFiles();
            // The log is deleted before the output is opened, so it is gone even if the export
            // then fails. The listing above may still include it, but the loop skips it.
            if (!debug) {
                File cur = new File(saveDir(), LOG_FILE);
                if (cur.isFile()) cur.delete();
            }
            os = getContentResolver().openOutputStream(dest);
            zos = new ZipOutputStream(os);
            byte[] buf = new byte[8192];
            if (files != null) {
                for (File f : files) {
                    boolean dlog = debug && f.getName().equalsIgnoreCase(LOG_FILE);
                    if (!f.isFile() || !(isSaveFile(f.getName()) || dlog)) continue;
                    zos.putNextEntry(new ZipEntry(f.getName()));
                    java.io.FileInputStream in = new java.io.FileInputStream(f);
                    for (int r; (r = in.read(buf)) > 0;) zos.write(buf, 0, r);
                    in.close();
                    zos.closeEntry();
                    n++;
                }
            }
            // Closing writes the zip's central directory. Setting zos to null stops the finally
            // block from closing it a second time.
            zos.close();
            zos = null;
            toast(n > 0 ? "Exported " + n + " save file(s)" : "No save data found to export");
        } catch (Throwable t) {
            toast("Export failed: " + t);
        } finally {
            // Closing zos also closes os. os is closed alone only when the zip stream was never
            // created.
            try { if (zos != null) zos.close(); else if (os != null) os.close(); }
            catch (Throwable ignore) {}
        }
    }

    /**
     * Little-endian i32 at offset o, e.g. 04 00 00 00 -> 4.
     */
    private static int le32(byte[] b, int o) {
        return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8)
             | ((b[o + 2] & 0xff) << 16) | ((b[o + 3] & 0xff) << 24);
    }

    // Header layout: i32 version (must be 4), then i32 tag (encrypted magic or -1). This is checked to refuse junk imports
    private static boolean looksLikeSaveFile(byte[] b) {
        if (b == null || b.length < 12) return false;
        // Both fields are little-endian. For example, bytes 04 00 00 00 FF FF FF FF pass, because
        // 0xFFFFFFFF is the int -1. At least 12 bytes are required, four more than the header
        // itself.
        if (le32(b, 0) != SAVE_FILE_VERSION) return false;
        return le32(b, 4) == SAVE_ENCRYPTED_MAGIC || le32(b, 4) == 0xFFFFFFFF;
    }

    // Strings that tell a Slot.bin apart from a game save when the file name doesn't
    private static final String[] SLOT_MARKERS = {
        "SwordSaveIndex", "bDebugEncryptSaveFile", "bDebugAlwaysFastForward", "AchievementBits"
    };
    private static final String[] GAME_MARKERS = {
        "ValidSave", "PawnLevel", "MaxGeneration", "FightFinishedCount", "TotalGoldAquired"
    };
    private static boolean containsAny(byte[] b, String[] needles) {
        for (String s : needles) {
            int len = s.length();
            outer:
            for (int i = 0; i + len <= b.length; i++) {
                // "continue outer" moves to the next offset on the first mismatch; "return true"
                // is reached only when all len bytes matched. Each char is cast to a byte, which
                // is exact for these ASCII markers.
                for (int j = 0; j < len; j++) if (b[i + j] != (byte) s.charAt(j)) continue outer;
                return true;
            }
        }
        return false;
    }

    // Import output file names
    private static String importDestName(String displayName, byte[] b) {
        // getName() keeps only the last path component, so the result is always a plain name
        // inside saveDir().
        String name = (displayName == null) ? "" : new File(displayName).getName();
        String l = name.toLowerCase();
        // Recognized names keep their file
        if (l.equals("slot.bin") || l.equals("slots.bin")) return DEVICE_SLOT_FILE;
        // Keeps the digits but normalizes the casing, e.g. "swordsave2.BIN" -> "SwordSave2.bin".
        if (isSaveFile(name)) return "SwordSave" + l.substring("swordsave".length(), l.length() - ".bin".length()) + ".bin";
        // Unrecognized names are identified by their data.
        if (containsAny(b, SLOT_MARKERS) && !containsAny(b, GAME_MARKERS)) return DEVICE_SLOT_FILE;
        return "SwordSave.bin";
    }

    // Display name of the picked document, or null
    private String displayName(Uri uri) {
        android.database.Cursor c = null;
        try {
            c = getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (i >= 0) return c.getString(i);
            }
        } catch (Throwable ignore) {
        } finally {
            try { if (c != null) c.close(); } catch (Throwable ignore) {}
        }
        return null;
    }

    private byte[] readAll(Uri uri) throws Exception {
        java.io.InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int r; (r = in.read(buf)) > 0;) {
                o.write(buf, 0, r);
                // The size is checked after each chunk, so at most one 8192-byte chunk beyond the
                // limit is read before it throws.
                if (o.size() > MAX_IMPORT_BYTES) throw new Exception("file is far too large to be a save");
            }
            return o.toByteArray();
        } finally {
            try { if (in != null) in.close(); } catch (Throwable ignore) {}
        }
    }

    private void doImport(Uri src) {
        try {
            byte[] raw = readAll(src);
            // Checks for the ZIP local-header signature "PK\3\4". Anything else, including data
            // under 4 bytes, is handled as a loose file.
            boolean isZip = raw.length >= 4
                    && raw[0] == 'P' && raw[1] == 'K'
                    && raw[2] == 3 && raw[3] == 4;
            if (isZip) importZip(raw);
            else importLoose(raw, displayName(src));
        } catch (Throwable t) {
            toast("Import failed: " + t);
        }
    }

    private void importZip(byte[] raw) throws Exception {
        java.util.LinkedHashMap<String, byte[]> saves = new java.util.LinkedHashMap<String, byte[]>();
        ZipInputStream zis = new ZipInputStream(new java.io.ByteArrayInputStream(raw));
        byte[] buf = new byte[8192];
        for (ZipEntry e; (e = zis.getNextEntry()) != null;) {
            // Only the last path component is used, so nested entries are written flat into
            // saveDir(). A later entry with the same name replaces the earlier bytes.
            String name = new File(e.getName()).getName();
            if (e.isDirectory() || !isSaveFile(name)) { zis.closeEntry(); continue; }
            java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
            for (int r; (r = zis.read(buf)) > 0;) o.write(buf, 0, r);
            zis.closeEntry();
            saves.put(name, o.toByteArray());
        }
        zis.close();

        // This check comes before the deletion below, so a zip with no save entries leaves the
        // current saves untouched.
        if (saves.isEmpty()) { toast("That file contains no Infinity Blade save data"); return; }

        // saveDir() may not exist yet on a fresh install.
        saveDir().mkdirs();
        // Every existing save file is removed before writing, so a zip import replaces the whole
        // set instead of merging. A slot missing from the zip is gone afterwards.
        File[] old = saveDir().listFiles();
        if (old != null) for (File f : old) {
            if (f.isFile() && isSaveFile(f.getName())) f.delete();
        }
        for (java.util.Map.Entry<String, byte[]> e : saves.entrySet()) {
            write(e.getKey(), e.getValue());
        }
        finishImport("Restored " + saves.size() + " save file(s)");
    }

    private void importLoose(byte[] raw, String displayName) throws Exception {
        String dest = importDestName(displayName, raw);
        // Slot.bin has no save header, so only game saves are checked for one.
        if (!dest.equals(DEVICE_SLOT_FILE) && !looksLikeSaveFile(raw)) {
            toast("That is not an Infinity Blade save file"); return; }
        saveDir().mkdirs();
        write(dest, raw);
        String what = dest.equalsIgnoreCase(DEVICE_SLOT_FILE)
                ? "settings and achievements (Slot.bin)"
                : "slot " + slotLabel(dest) + " (" + dest + ")";
        finishImport("Imported into " + what);
    }

    // 0-based file index + 1, so SwordSave0 is slot 1 everywhere a player sees a slot.
    private static String slotLabel(String dest) {
        String l = dest.toLowerCase();
        String mid = l.substring("swordsave".length(), l.length() - ".bin".length());
        // The index is 0-based: "SwordSave0.bin" -> "1", "SwordSave3.bin" -> "4". Empty digits
        // give "1". Digits too large for an int make parseInt throw, which also gives "1".
        try { return Integer.toString((mid.length() == 0 ? 0 : Integer.parseInt(mid)) + 1); }
        catch (Throwable t) { return "1"; }
    }

    /**
     * Truncates and replaces any existing file of that name.
     */
    private void write(String name, byte[] bytes) throws Exception {
        java.io.FileOutputStream f = new java.io.FileOutputStream(new File(saveDir(), name));
        try { f.write(bytes); } finally { f.close(); }
    }

    // Show the result, then close the game so it is reopened with the imported saves
    private void finishImport(String msg) {
        toast(msg + " - closing game, reopen to play");
        // The delay gives the message time to appear. Killing the process means the next launch
        // starts with fresh native state and reads the imported saves from disk.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override public void run() {
                finishAffinity();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 2500);
    }

    /**
     * Sets the music volume, clamped to 0..1, and applies it to the current player.
     */
    public synchronized void setSongVolume(float v) {
        if (v < 0f) v = 0f;
        if (v > 1f) v = 1f;
        mMusicVolume = v;
        if (mMusicPlayer != null) {
            try { mMusicPlayer.setVolume(v, v); } catch (Throwable ignore) {}
        }
    }

    /** Plays assets music/<songName>.mp3 on loop, replacing any other song.
     *  A null or empty name is ignored. Loop is handled by MediaPlayer.setLooping(true). */
    public synchronized void playSong(String songName) {
        if (songName == null || songName.length() == 0) return;
        // Returns without touching the player, so a paused player for the same song stays paused.
        if (songName.equals(mCurrentSong) && mMusicPlayer != null) return; // already playing this one
        // Releases the previous player and clears mCurrentSong before the new one is built.
        stopSong();
        android.media.MediaPlayer mp = null;
        android.content.res.AssetFileDescriptor afd = null;
        try {
            mp = new android.media.MediaPlayer();
            // Media usage, music content type.
            try {
                mp.setAudioAttributes(new android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
            } catch (Throwable t) {
                Log.w("UE3", "music AudioAttributes: " + t);
            }
            afd = getAssets().openFd("music/" + songName + ".mp3");
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once setDataSource has returned.
            afd.close();
            mp.setLooping(true);
            mp.prepare();
            // Uses the stored volume, so a setSongVolume call made before any song started still
            // applies.
            mp.setVolume(mMusicVolume, mMusicVolume);
            mp.start();
            mMusicPlayer = mp;
            mCurrentSong = songName;
        } catch (Throwable t) {
            Log.w("UE3", "playSong(" + songName + ") failed: " + t);
            try { if (afd != null) afd.close(); } catch (Throwable ignore) {}
            if (mp != null) mp.release();
            // On failure no player is stored, so the next playSong for any name starts fresh.
            mMusicPlayer = null;
            mCurrentSong = null;
        }
    }

    public synchronized void stopSong() {
        if (mMusicPlayer != null) {
            try { mMusicPlayer.stop(); } catch (Throwable ignore) {}
            try { mMusicPlayer.release(); } catch (Throwable ignore) {}
            mMusicPlayer = null;
        }
        mCurrentSong = null;
    }

    // Pause rather than stop, so onResume() continues the same song
    @Override
    protected void onPause() {
        super.onPause();
        synchronized (this) {
            if (mMusicPlayer != null) {
                try { mMusicPlayer.pause(); } catch (Throwable ignore) {}
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The player is released before the activity is torn down.
        stopSong();
        super.onDestroy();
    }

    private static final String LOG_FILE = "IBLog.txt";

    /** Purges stale derived state first, so the engine never reads stale config, then starts it. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        purgeStaleDerivedState();
        super.onCreate(savedInstanceState);
    }
}
