/*
 * Copies a PNG at sourcePath into shared storage and reports "ok:<name>", an "error:" message, or
 * "" for a cancel through UnitySendMessage. On API 29 and later, saveToGallery inserts straight
 * into MediaStore. On older versions, or when the insert yields no URI, it calls open, which
 * starts this activity. The activity shows ACTION_CREATE_DOCUMENT and copies into the chosen
 * document on a worker thread. Static fields carry the callback target, source path and name from
 * the static calls to the activity instance. Most outcomes delete the source file before
 * reporting.
 */
package com.sysaro.dressup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

// 保存 PNG：Android 10+ 直接写入相册（无弹窗），旧版本回退到系统保存面板。
public class DressUpSaveActivity extends Activity {
    static String callbackObject = "";
    static String callbackMethod = "";
    static String sourcePath = "";
    /**
     * Keeps the last non-empty name given, starting at "export.png"; a null or empty name leaves
     * the previous value.
     */
    static String displayName = "export.png";

    /**
     * Stops the save panel from reopening when onResume runs again after the panel returns.
     */
    boolean opened;

    public static void saveToGallery(final Activity activity, String objectName, String methodName,
                                     String path, String name) {
        callbackObject = objectName;
        callbackMethod = methodName;
        sourcePath = path;
        if (name != null && name.length() > 0) displayName = name;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                // This default is sent if insertGallery throws.
                String sent = "error:保存失败";
                try {
                    // Q is API 29, where RELATIVE_PATH and IS_PENDING are available.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        sent = insertGallery(activity);
                    } else {
                        sent = "picker";
                    }
                } catch (Exception e) {
                }

                // "picker" is an internal marker and is never sent. The source is not deleted on
                // this path because the activity still needs to read it.
                if ("picker".equals(sent)) {
                    open(activity, callbackObject, callbackMethod, sourcePath, displayName);
                    Toast.makeText(activity, "请选择保存位置", Toast.LENGTH_SHORT).show();
                    return;
                }

                // On this path the source is removed whether the insert succeeded or failed.
                deleteSource();
                if (sent != null && sent.startsWith("ok:")) {
                    Toast.makeText(activity, "已保存到相册", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, "保存失败", Toast.LENGTH_SHORT).show();
                }
                tell(sent);
            }
        });
    }

    // API 29+：写入 Pictures 下的应用目录，写完前标记为 pending。
    static String insertGallery(Activity activity) throws Exception {
        File file = new File(sourcePath);
        if (!file.isFile()) return "error:没有可保存的图片";

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/赛博衣柜安");
        // Marks the entry pending while its bytes are written; the update after the copy clears
        // it.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        Uri uri = activity.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A null insert result sends the caller to the save panel instead.
        if (uri == null) return "picker";
        try {
            OutputStream output = activity.getContentResolver().openOutputStream(uri);
            if (output == null) throw new Exception("open");
            FileInputStream input = new FileInputStream(file);
            try {
                byte[] buffer = new byte[65536];
                int length;
                while ((length = input.read(buffer)) > 0) output.write(buffer, 0, length);
            } finally {
                input.close();
                output.close();
            }
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            activity.getContentResolver().update(uri, values, null, null);
            return "ok:" + displayName;
        } catch (Exception e) {
            // On failure the partly written entry is removed, and the exception is rethrown to
            // saveToGallery, which then sends its default error.
            activity.getContentResolver().delete(uri, null, null);
            throw e;
        }
    }

    public static void open(final Activity activity, String objectName, String methodName,
                            String path, String name) {
        callbackObject = objectName;
        callbackMethod = methodName;
        sourcePath = path;
        if (name != null && name.length() > 0) displayName = name;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    activity.startActivity(new Intent(activity, DressUpSaveActivity.class));
                } catch (Exception e) {
                    tell("error:打不开保存");
                }
            }
        });
    }

    protected void onResume() {
        super.onResume();
        if (opened) return;
        opened = true;

        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_TITLE, displayName);
            // Asks for read and write access to the created document so openOutputStream can write
            // to it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            deleteSource();
            tell("error:打不开保存");
            finish();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel or missing URI still deletes the source and reports an empty string.
        if (requestCode != 1 || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            deleteSource();
            tell("");
            finish();
            return;
        }

        final Uri uri = data.getData();
        // Writing does stream I/O, so it runs off the UI thread; the toast, tell and finish are
        // posted back to it.
        new Thread(new Runnable() {
            public void run() {
                String result = "error:保存失败";
                try {
                    result = write(uri);
                } catch (Exception e) {
                }
                // The source is deleted whether write succeeded, returned an error or threw.
                deleteSource();
                final String sent = result;
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (sent != null && sent.startsWith("ok:")) Toast.makeText(DressUpSaveActivity.this, "已保存", Toast.LENGTH_SHORT).show();
                        tell(sent);
                        finish();
                    }
                });
            }
        }).start();
    }

    String write(Uri uri) throws Exception {
        File file = new File(sourcePath);
        if (!file.isFile()) return "error:没有可保存的图片";

        // A null stream returns an error before the source file is opened.
        OutputStream output = getContentResolver().openOutputStream(uri);
        if (output == null) return "error:保存失败";
        FileInputStream input = new FileInputStream(file);
        try {
            byte[] buffer = new byte[65536];
            int length;
            while ((length = input.read(buffer)) > 0) output.write(buffer, 0, length);
        } finally {
            input.close();
            output.close();
        }
        return "ok:" + displayName;
    }

    static void deleteSource() {
        try {
            if (sourcePath != null && sourcePath.length() > 0) new File(sourcePath).delete();
        } catch (Exception e) {
        }
    }

    static void tell(String message) {
        try {
            Class<?> cls = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = cls.getMethod("UnitySendMessage", String.class, String.class, String.class);
            // A null message is sent as "", which reads the same as a cancel.
            method.invoke(null, callbackObject, callbackMethod, message == null ? "" : message);
        } catch (Exception e) {
        }
    }
}
