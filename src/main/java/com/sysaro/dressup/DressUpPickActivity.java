/*
 * Lets the user pick a file through the system document picker, copies it into the app cache on a
 * worker thread, and classifies it as PSD, or as PNG when allowed. It then returns either the
 * cached path or an "error:" message through UnityPlayer.UnitySendMessage. The static open call
 * stores the callback target and PNG flag in static fields, then starts this activity. onResume
 * launches the picker once, and onActivityResult hands the chosen URI to copy, which uses sniff
 * and displayName. An empty message means the user cancelled.
 */
package com.sysaro.dressup;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

// Opens Android's system document picker, copies the selected file into the app cache, sniffs PSD/PNG by magic, then reports to Unity.
public class DressUpPickActivity extends Activity {
    /**
     * These statics are shared between the static open call and the activity instance, so open
     * must set them before the activity starts; they also persist into later picks.
     */
    static String callbackObject = "ButtonInput";
    static String callbackMethod = "OnAndroidFilePicked";
    static boolean allowPng;

    /**
     * onResume runs again when the picker returns, so this flag keeps the picker from being
     * relaunched.
     */
    boolean opened;

    public static void open(final Activity activity, String objectName, String methodName, boolean includePng) {
        callbackObject = objectName;
        callbackMethod = methodName;
        allowPng = includePng;
        // The launch is posted to the UI thread, whatever thread open is called from.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    activity.startActivity(new Intent(activity, DressUpPickActivity.class));
                } catch (Exception e) {
                    tell("error:\u6253\u4e0d\u5f00\u6587\u4ef6\u9009\u62e9");
                }
            }
        });
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
        if (opened) return;
        opened = true;
        launchPicker();
    }

    void launchPicker() {
        try {
            // ACTION_OPEN_DOCUMENT is tried first, then ACTION_GET_CONTENT if it cannot start.
            // Request code 1 is checked in onActivityResult.
            startActivityForResult(documentIntent(Intent.ACTION_OPEN_DOCUMENT), 1);
        } catch (Exception e) {
            try {
                startActivityForResult(documentIntent(Intent.ACTION_GET_CONTENT), 1);
            } catch (Exception e2) {
                tell("error:\u6253\u4e0d\u5f00\u6587\u4ef6\u9009\u62e9");
                finish();
            }
        }
    }

    Intent documentIntent(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "application/octet-stream",
                "image/vnd.adobe.photoshop",
                "image/png",
                "*/*"
        });
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel or missing URI reports an empty string, which the receiver can tell apart from
        // an "error:" message.
        if (requestCode != 1 || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            tell("");
            finish();
            return;
        }

        final Uri uri = data.getData();
        // The copy does stream I/O, so it runs on a new thread; tell and finish are posted back to
        // the UI thread. If copy throws, the default error message is sent.
        new Thread(new Runnable() {
            public void run() {
                String result = "error:\u8bfb\u4e0d\u5230\u8fd9\u4e2a\u6587\u4ef6";
                try {
                    result = copy(uri);
                } catch (Exception e) {
                }
                final String sent = result;
                runOnUiThread(new Runnable() {
                    public void run() {
                        tell(sent);
                        finish();
                    }
                });
            }
        }).start();
    }

    String copy(Uri uri) throws Exception {
        File dir = getCacheDir();
        // The copy gets a neutral .bin name because the file type is only known after its bytes
        // are read.
        File temp = new File(dir, "dressup-import-" + System.currentTimeMillis() + ".bin");
        InputStream input = getContentResolver().openInputStream(uri);
        if (input == null) {
            return "error:\u8bfb\u4e0d\u5230\u8fd9\u4e2a\u6587\u4ef6";
        }

        try {
            OutputStream output = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[65536];
                int length;
                while ((length = input.read(buffer)) > 0) output.write(buffer, 0, length);
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }

        // Classifies the copied bytes, with the provider's display name as a fallback.
        String ext = sniff(temp, displayName(uri));
        if (ext == null) {
            temp.delete();
            return allowPng ? "error:\u8bf7\u9009 psd \u6216 png\u3002" : "error:\u8bf7\u9009 psd \u6587\u4ef6\u3002";
        }

        // The file is renamed with the detected extension; for example, ext "psd" gives
        // dressup-import-<millis>.psd.
        File target = new File(dir, "dressup-import-" + System.currentTimeMillis() + "." + ext);
        // If the rename fails, the .bin copy's path is returned instead, so the caller still gets
        // the data.
        if (!temp.renameTo(target)) return temp.getAbsolutePath();
        return target.getAbsolutePath();
    }

    String sniff(File file, String name) throws Exception {
        byte[] header = new byte[8];
        FileInputStream input = new FileInputStream(file);
        int read;
        try {
            read = input.read(header);
        } finally {
            input.close();
        }

        // Magic bytes are checked before the name. The mask is needed because Java bytes are
        // signed and 0x89 reads as -119. A real PNG header with allowPng false returns null
        // without consulting the name.
        if (read >= 4 && header[0] == '8' && header[1] == 'B' && header[2] == 'P' && header[3] == 'S') return "psd";
        if (read >= 4 && (header[0] & 0xFF) == 0x89 && header[1] == 'P' && header[2] == 'N' && header[3] == 'G') return allowPng ? "png" : null;

        // Reached only when no magic matched. For example, "Avatar.PSD" lowercases to "avatar.psd"
        // and yields "psd"; a null or empty name matches nothing.
        String lower = name == null ? "" : name.toLowerCase();
        if (lower.endsWith(".psd")) return "psd";
        if (allowPng && lower.endsWith(".png")) return "png";
        return null;
    }

    static void tell(String message) {
        try {
            // UnityPlayer is looked up by reflection and every failure is swallowed, so without
            // that class nothing is sent and no error surfaces.
            Class<?> cls = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = cls.getMethod("UnitySendMessage", String.class, String.class, String.class);
            method.invoke(null, callbackObject, callbackMethod, message);
        } catch (Exception e) {
        }
    }

    String displayName(Uri uri) {
        // Returns "" when the cursor is null, the DISPLAY_NAME column is absent or there are no
        // rows.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) return "";
        try {
            int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (index >= 0 && cursor.moveToFirst()) {
                String name = cursor.getString(index);
                return name == null ? "" : name;
            }
        } finally {
            cursor.close();
        }
        return "";
    }
}
