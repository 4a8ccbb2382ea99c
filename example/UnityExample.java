// Plays Unity's part, and no more: a plain host activity calls the plugin's entry points as the
// game's C# does, and answers the document picker or save panel as a user would. What the plugin
// sends back is printed by the UnityPlayer stand-in in stubs/. Robolectric is the Android system.
//   mvn -q test -Dtest=UnityExample#pick -Dfile=look.psd -Dpng=true
//   mvn -q test -Dtest=UnityExample#saveToGallery -Dpath=look.png -Dname=look.png
//   mvn -q test -Dtest=UnityExample#save -Dpath=look.png -Dname=look.png -Dout=saved.png
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sysaro.dressup.DressUpPickActivity;
import com.sysaro.dressup.DressUpSaveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /**
     * A bare resumed host; the plugin starts its activities from it, and answer reads them back
     * through its shadow.
     */
    final Activity unity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void pick() throws Exception {
        // Boolean.getBoolean is true only when -Dpng is set to true, ignoring case, so omitting it
        // passes false.
        DressUpPickActivity.open(unity, "ButtonInput", "OnAndroidFilePicked", Boolean.getBoolean("png"));
        answer(System.getProperty("file"));
    }

    @Test
    public void saveToGallery() throws Exception {
        DressUpSaveActivity.saveToGallery(unity, "ButtonInput", "OnAndroidImageSaved",
                System.getProperty("path"), System.getProperty("name"));
        // When the gallery save finishes without starting an activity, answer returns at once and
        // out is ignored.
        answer(System.getProperty("out"));
    }

    @Test
    public void save() throws Exception {
        DressUpSaveActivity.open(unity, "ButtonInput", "OnAndroidImageSaved",
                System.getProperty("path"), System.getProperty("name"));
        answer(System.getProperty("out"));
    }

    // Starts the activity that the plugin asked for, if any, answers the picker or panel it
    // launches with the given file (cancels when none is given), and waits until it finishes.
    void answer(String file) throws Exception {
        Intent started = shadowOf(unity).getNextStartedActivity();
        if (started == null) return;
        // The plugin's intent is passed in so the activity sees its extras; after setup it has
        // already asked for the result taken next.
        Activity activity = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
                .setup().get();
        Intent panel = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (file == null) {
            shadowOf(activity).receiveResult(panel, Activity.RESULT_CANCELED, null);
        } else {
            // getAbsoluteFile resolves a relative -Dfile against the working directory before
            // building the file uri.
            Uri uri = Uri.fromFile(new File(file).getAbsoluteFile());
            shadowOf(activity).receiveResult(panel, Activity.RESULT_OK, new Intent().setData(uri));
        }
        // Posted work runs only when the main looper is idled; this repeats up to 1000 rounds of
        // 10 ms, about 10 s, and then stops without failing.
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
