/*
 * Starts the app with no expansion files, accepts the expansion prompt and the storage permission,
 * and checks the downloader screen that follows: its status text, its pause and resume button, and
 * its Wi-Fi and cellular controls.
 */
package hk.com.belvimex.dicts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DownloaderStartTest {

    @Test
    public void withoutExpansionFilesTheDownloaderScreenShowsTheLicenceRefusal() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog ask = TestData.dialog(activity.getString(R.string.apk_expansion));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.grantStorage();
        // A granted answer for request code 1, after TestData.grantStorage, lets the download
        // start, and it ends in the licence refusal.
        activity.onRequestPermissionsResult(1, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();

        TextView status = activity.findViewById(R.id.statusText);
        // With the download stopped, the button offers resume, and one click turns it to pause.
        assertEquals("Download failed because you may not have purchased this app", status.getText().toString());
        Button pause = activity.findViewById(R.id.pauseButton);
        assertEquals(activity.getString(R.string.text_button_resume), pause.getText().toString());
        pause.performClick();
        assertEquals(activity.getString(R.string.text_button_pause), pause.getText().toString());

        activity.findViewById(R.id.wifiSettingsButton).performClick();
        // The Wi-Fi button starts the system Wi-Fi settings screen, and resuming over cellular
        // hides the cellular approval panel.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        activity.findViewById(R.id.resumeOverCellular).performClick();
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.approveCellular).getVisibility());
    }
}
