/*
 * Robolectric tests for the pick and save activities, driven the way Unity drives them. A bare
 * host activity calls the static entry points. Then answer starts the activity that call queued,
 * feeds its picker or save panel a result and waits for it to finish. Finally sent reads back the
 * last line the UnityPlayer stub printed. System.out is swapped for a buffer before every test and
 * restored afterwards, along with SDK_INT, which one test lowers.
 */
package com.sysaro.dressup;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Drives the entry points as Unity calls them; results are read from what the UnityPlayer stand-in prints.
@RunWith(RobolectricTestRunner.class)
public class DressUpActivitiesTest {
    /**
     * PSD begins with the 8BPS signature and PNG with the eight-byte PNG signature, each followed
     * by extra bytes; TEXT has no signature, so only a file name could classify it.
     */
    static final byte[] PSD = {'8', 'B', 'P', 'S', 0, 1, 2, 3};
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 9};
    static final byte[] TEXT = "just some text".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    final PrintStream stdout = System.out;
    /**
     * Read before any test changes it, so restore can put the run's own SDK level back.
     */
    final int sdk = Build.VERSION.SDK_INT;
    final Activity unity = Robolectric.buildActivity(Activity.class).setup().get();

    @Before
    public void captureUnityMessages() {
        // From here on every line the stub prints lands in printed, where sent reads it.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void restore() {
        System.setOut(stdout);
        // Undoes the lowered level set by saveToGalleryBelowApi29HandsOffToThePanel so it cannot
        // affect later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void pickCopiesThePsdIntoTheCache() throws Exception {
        DressUpPickActivity.open(unity, "Game", "OnPicked", false);
        answer(Activity.RESULT_OK, file("look.psd", PSD));

        // The payload of a successful pick is the path of the copy, not of the picked file.
        String[] sent = sent().split("\t");
        assertEquals("Game", sent[0]);
        assertEquals("OnPicked", sent[1]);
        File copy = new File(sent[2]);
        assertTrue(copy.getName().endsWith(".psd"));
        // The copy must sit directly in the app cache and keep the .psd extension taken from the
        // name.
        assertEquals(unity.getCacheDir(), copy.getParentFile());
        assertArrayEquals(PSD, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void saveToGalleryWritesTheMediaStoreEntryAndDeletesTheSource() throws Exception {
        File source = file("out.png", PNG);
        DressUpSaveActivity.saveToGallery(unity, "Game", "OnSaved", source.getPath(), "look.png");

        // No answer call: on the default SDK the gallery save reports back without starting an
        // activity, sending ok: followed by the display name.
        assertEquals("Game\tOnSaved\tok:look.png", sent());
        assertFalse(source.exists());
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Finds the entry by display name; IS_PENDING 0 means it was published, not left pending.
        Cursor cursor = unity.getContentResolver().query(images, new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.IS_PENDING},
                MediaStore.Images.Media.DISPLAY_NAME + " = ?", new String[]{"look.png"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(0, cursor.getInt(1));
        Uri entry = ContentUris.withAppendedId(images, cursor.getLong(0));
        cursor.close();
        try (InputStream input = unity.getContentResolver().openInputStream(entry)) {
            assertArrayEquals(PNG, input.readAllBytes());
        }
    }

    @Test
    public void saveThroughThePanelWritesTheChosenDocumentAndDeletesTheSource() throws Exception {
        File source = file("out.png", PNG);
        File chosen = new File(folder.getRoot(), "chosen.png");
        DressUpSaveActivity.open(unity, "Game", "OnSaved", source.getPath(), "look.png");
        answer(Activity.RESULT_OK, chosen);

        assertEquals("Game\tOnSaved\tok:look.png", sent());
        assertArrayEquals(PNG, Files.readAllBytes(chosen.toPath()));
        assertFalse(source.exists());
    }

    @Test
    public void sniffTrustsMagicBytesThenTheNameAndRefusesTheRest() throws Exception {
        // Built but not set up, so sniff runs without the activity's lifecycle; allowPng is static
        // and governs the next sniff.
        DressUpPickActivity pick = Robolectric.buildActivity(DressUpPickActivity.class).get();
        DressUpPickActivity.allowPng = true;
        // Magic bytes win over the name: a PNG signature gives png despite look.psd; unknown bytes
        // fall back to the name case-insensitively, so Look.PSD gives psd.
        assertEquals("png", pick.sniff(file("a", PNG), "look.psd"));
        assertEquals("psd", pick.sniff(file("b", TEXT), "Look.PSD"));
        DressUpPickActivity.allowPng = false;
        assertNull(pick.sniff(file("c", PNG), "look.psd"));

        DressUpPickActivity.open(unity, "Game", "OnPicked", false);
        // Through the full picker, a .txt file without a signature yields an error: payload and
        // nothing is left in the cache.
        answer(Activity.RESULT_OK, file("note.txt", TEXT));
        assertTrue(sent().startsWith("Game\tOnPicked\terror:"));
        assertEquals(0, unity.getCacheDir().list().length);
    }

    @Test
    public void cancelledPickerOrPanelReportsEmpty() throws Exception {
        DressUpPickActivity.open(unity, "Game", "OnPicked", true);
        answer(Activity.RESULT_CANCELED, null);
        // A cancel sends object and method with an empty payload, keeping the trailing tab.
        assertEquals("Game\tOnPicked\t", sent());

        File source = file("out.png", PNG);
        DressUpSaveActivity.open(unity, "Game", "OnSaved", source.getPath(), "look.png");
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("Game\tOnSaved\t", sent());
        // The source is deleted even when the panel is cancelled.
        assertFalse(source.exists());
    }

    @Test
    public void missingSourceReportsNoImage() throws Exception {
        String missing = new File(folder.getRoot(), "gone.png").getPath();
        DressUpSaveActivity.saveToGallery(unity, "Game", "OnSaved", missing, "look.png");
        // Both entry points send this exact text for a missing source, so changing the wording
        // breaks these assertions.
        assertEquals("Game\tOnSaved\terror:没有可保存的图片", sent());

        DressUpSaveActivity.open(unity, "Game", "OnSaved", missing, "look.png");
        answer(Activity.RESULT_OK, new File(folder.getRoot(), "chosen.png"));
        assertEquals("Game\tOnSaved\terror:没有可保存的图片", sent());
    }

    @Test
    public void saveToGalleryBelowApi29HandsOffToThePanel() throws Exception {
        // At API 28 saveToGallery must print nothing, keep the source and start
        // DressUpSaveActivity instead.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        File source = file("out.png", PNG);
        DressUpSaveActivity.saveToGallery(unity, "Game", "OnSaved", source.getPath(), "look.png");

        assertEquals("", printed.toString());
        assertTrue(source.exists());
        Intent started = shadowOf(unity).getNextStartedActivity();
        assertEquals(DressUpSaveActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void manifestDeclaresBothActivities() {
        // With this on, starting an activity the manifest does not declare throws, so the opens
        // below pass only if both are declared.
        shadowOf(unity.getApplication()).checkActivities(true);
        DressUpPickActivity.open(unity, "Game", "OnPicked", true);
        assertEquals(DressUpPickActivity.class.getName(),
                shadowOf(unity).getNextStartedActivity().getComponent().getClassName());
        DressUpSaveActivity.open(unity, "Game", "OnSaved", "out.png", "look.png");
        assertEquals(DressUpSaveActivity.class.getName(),
                shadowOf(unity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", printed.toString());
    }

    File file(String name, byte[] bytes) throws Exception {
        // newFile throws if the name already exists in this test's folder, so each call needs a
        // distinct name.
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    // The last message the plugin sent to Unity: game object, method and message, tab-separated.
    String sent() {
        String[] lines = printed.toString().split("\n");
        // Expects at least one printed line; with nothing printed, substring fails on the empty
        // string.
        return lines[lines.length - 1].substring("UnitySendMessage\t".length());
    }

    // Starts the activity that the plugin asked for, answers its picker or panel with the file
    // (or none), and waits until the activity finishes.
    void answer(int resultCode, File file) throws Exception {
        // Unlike the example's version, this expects an activity to have been started.
        Intent started = shadowOf(unity).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
                .setup().get();
        Intent panel = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A null file sends no data intent, as a cancelled picker does.
        Intent data = file == null ? null : new Intent().setData(Uri.fromFile(file));
        shadowOf(activity).receiveResult(panel, resultCode, data);
        // Up to 500 rounds of idle plus 10 ms, about 5 s; running out does not fail here, but the
        // following assertions would.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
