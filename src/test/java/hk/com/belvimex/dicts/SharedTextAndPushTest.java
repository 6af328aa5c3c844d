/*
 * Checks text that arrives from outside the app. Text shared into MainActivity becomes the search
 * query. Firebase messages either stay silent (data only) or open FirebaseAlertActivity with their
 * title and body, and a launch from a tapped notification opens a page. start plays the full first
 * start for a given intent, and searchView finds the query box anywhere in the window.
 */
package hk.com.belvimex.dicts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SharedTextAndPushTest {

    /** Starts MainActivity with the intent as a device would, answering the storage dialog; runs the posted searches. */
    private static ActivityController<MainActivity> start(Intent intent) throws Exception {
        // The files are only created and then closed, so the app finds them at start.
        for (SQLiteDatabase db : TestData.obbFiles()) db.close();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("oa9_alert_shown_12", true).commit();
        // The latest dialog after setup is the storage dialog, whose positive button is clicked
        // next.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        TestData.grantStorage();
        // Request code 1 with a granted result, as the system reports after the user allows
        // access.
        controller.get().onRequestPermissionsResult(1, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
        // Two seconds of looper time let the search posted for the shared text run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return controller;
    }

    private static SearchView searchView(View view) {
        if (view instanceof SearchView) return (SearchView) view;
        // Depth-first: the loop runs only for a ViewGroup, and the first SearchView found in child
        // order is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = searchView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test
    public void sharedTextIsSearchedWithoutItsLinks() throws Exception {
        // The link is removed and the text before it is searched.
        ActivityController<MainActivity> controller = start(share("take off https://example.com/a"));
        View decor = controller.get().getWindow().getDecorView();
        assertEquals("take off", searchView(decor).getQuery().toString());

        // newIntent delivers a second share to the running activity; a text that is only a link is
        // searched as it stands.
        controller.newIntent(share("https://example.com/only"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("https://example.com/only", searchView(decor).getQuery().toString());
    }

    @Test
    public void receivedNotificationIsShownInTheAlertDialogAndADataOnlyMessageIsNot() {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest must route the messaging event to MyFirebaseMessagingService, or messages
        // would never reach it.
        assertEquals(MyFirebaseMessagingService.class.getName(), app.getPackageManager().resolveService(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).serviceInfo.name);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("123456789012@fcm.googleapis.com").addData("news", "1").build());
        // A message with data only starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The gcm.n. keys form the notification part of the message, with its title and body.
        RemoteMessage message = new RemoteMessage.Builder("123456789012@fcm.googleapis.com")
                .addData("gcm.n.e", "1").addData("gcm.n.title", "News").addData("gcm.n.body", "A new dictionary").build();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);

        // The alert activity is built from the very intent the service started.
        Robolectric.buildActivity(FirebaseAlertActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("News", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("A new dictionary", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // OK only closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void notificationTapOpensTheNewsPage() throws Exception {
        // Permission is granted before setup, so no storage answer is played here.
        for (SQLiteDatabase db : TestData.obbFiles()) db.close();
        TestData.grantStorage();
        // A google.message_id extra in the launch intent marks the start as coming from a tapped
        // notification.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("google.message_id", "0:1")).setup().get();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The activity opens the news page right away with a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.facebook.com/example.page", opened.getDataString());
    }
}
