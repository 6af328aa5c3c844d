/*
 * Helpers the tests share. They build the expansion files from the schema scripts, encrypt content
 * the way the app decrypts it and inject the key. They also play the first start with its storage
 * dialog and permission, and find shown dialogs by their text. Tests call obbFiles, add rows,
 * close the returned databases and then start; putKeys runs after the start, on the activity's
 * DictionaryManager.
 */
package hk.com.belvimex.dicts;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Shared test helper: expansion files built from the shipped schema, and a test key behind the licence check. */
class TestData {
    /**
     * Four ints, which encrypt writes in either byte order, make the 16 bytes of an AES-128 key;
     * putKeys hands the same array to the manager.
     */
    static final int[] KEY = {0x01020304, 0x05060708, 0x090a0b0c, 0x0d0e0f10};

    /** The user's answer to the storage-permission dialog. */
    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Creates main.obb and patch.obb in the app's expansion-file folder from src/main/sql; returns {main, patch}. */
    static SQLiteDatabase[] obbFiles() throws Exception {
        // Registers an external storage folder so that getObbDirs returns a usable directory.
        ShadowEnvironment.addExternalDir("sdcard");
        File dir = RuntimeEnvironment.getApplication().getObbDirs()[0];
        dir.mkdirs();
        SQLiteDatabase[] dbs = new SQLiteDatabase[2];
        String[] names = {"main", "patch"};
        for (int i = 0; i < 2; i++) {
            File file = new File(dir, names[i] + ".1.hk.com.belvimex.dicts.obb");
            // Deleted first, so every call starts from an empty database rather than rows left by
            // an earlier test.
            file.delete();
            dbs[i] = SQLiteDatabase.openOrCreateDatabase(file, null);
            String schema = new String(Files.readAllBytes(new File("src/main/sql/" + names[i] + ".sql").toPath()), StandardCharsets.UTF_8);
            // Whole-line -- comments are removed and the script is split on ;, so the schema must
            // have no ; inside a statement or string literal.
            for (String statement : schema.replaceAll("(?m)^--.*$", "").split(";")) {
                // Blank pieces, such as the one after the last ;, are skipped.
                if (statement.trim().length() > 0) dbs[i].execSQL(statement);
            }
        }
        return dbs;
    }

    /** Deflates the text and encrypts it as DictionaryManager reads it (key ints little-endian for entries, big-endian for audio). */
    static byte[] encrypt(byte[] plain, ByteOrder order) throws Exception {
        Deflater deflater = new Deflater();
        deflater.setInput(plain);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer));
        // NoPadding needs whole 16-byte blocks, so the deflated bytes are zero-filled up to the
        // next multiple; for example, 37 bytes become 48.
        byte[] packed = java.util.Arrays.copyOf(out.toByteArray(), (out.size() + 15) / 16 * 16);
        ByteBuffer key = ByteBuffer.allocate(KEY.length * 4).order(order);
        // The byte order decides how each int is laid out in the key bytes.
        for (int k : KEY) key.putInt(k);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.array(), "AES"));
        return cipher.doFinal(packed);
    }

    /** Puts the test key for each dictionary into the manager's key map and re-sorts the active dictionaries. */
    @SuppressWarnings("unchecked")
    static void putKeys(DictionaryManager manager, String... dicts) throws Exception {
        Field field = DictionaryManager.class.getDeclaredField("keyMap");
        field.setAccessible(true);
        // The map is changed in place through reflection, so the field name must match
        // DictionaryManager's.
        HashMap<String, int[]> keyMap = (HashMap<String, int[]>) field.get(manager);
        for (String dict : dicts) keyMap.put(dict, KEY);
        // Reloading lets the new keys take effect for the active dictionaries.
        manager.reloadDictionaries(null, false);
    }

    /** The shown dialog whose title or message is the text, as the user sees it; null if none. */
    static AlertDialog dialog(String text) {
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // Only AlertDialogs are considered and isShowing isn't checked; a null title or
            // message becomes the string "null".
            if (shown instanceof AlertDialog && (text.equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))
                    || text.equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage())))) return (AlertDialog) shown;
        }
        return null;
    }

    /** Starts the app as a device does: the storage dialog's OK, the permission granted. */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The storage dialog must be among the shown dialogs, since its positive button is clicked
        // directly.
        dialog(activity.getString(R.string.apk_expansion)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        grantStorage();
        // Request code 1 with a granted result, as after the user allows access.
        activity.onRequestPermissionsResult(1, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The engine's request for the url, as a WebView would hand it to the page's client. */
    static WebResourceRequest request(String url) {
        // Supplies only what a page client reads: the url, main frame, no redirect, no gesture,
        // GET and an empty header map.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }
}
