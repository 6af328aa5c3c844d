/*
 * Starts MainActivity over expansion files in three situations: a normal start that talks to a
 * local HTTP server, a main file that isn't a database, and a rotation. The first test follows the
 * start through the announcement, the purchase sync, tab navigation and a second start. The
 * server's received queue is how the test sees the request the app sends.
 */
package hk.com.belvimex.dicts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartWithFilesTest {

    @Test
    public void startWithFilesShowsTheTabsTheAnnouncementAndLaterTheWelcome() throws Exception {
        // The server listens on port 8765 and is stopped in finally, so a failed assertion doesn't
        // leave the port taken.
        HttpServer server = StandInServer.start(8765, new File("audio"));
        try {
            // received is shared, so it is emptied before this start.
            StandInServer.received.clear();
            for (SQLiteDatabase db : TestData.obbFiles()) db.close();
            MainActivity activity = TestData.start();
            BottomNavigationView nav = activity.findViewById(R.id.navigation);
            assertEquals(R.id.navigation_search, nav.getSelectedItemId());
            assertTrue(activity.searchFragment.isVisible());
            File main = activity.getObbDirs()[0].listFiles((dir, name) -> name.startsWith("main"))[0];
            // The start records the main file's length in last_main_size.
            assertEquals(main.length(), PreferenceManager.getDefaultSharedPreferences(activity).getLong("last_main_size", 0));

            AlertDialog announcement = TestData.dialog(activity.getString(R.string.oa9ann_title));
            assertNotNull(announcement);

            // the purchase sync at start reaches the server, whose refusal is shown
            assertTrue(StandInServer.received.poll(20, TimeUnit.SECONDS).startsWith("data="));
            // Up to 100 rounds of 50 ms, about five seconds, idling the main looper each time so
            // the response callback can run and set serverResponded.
            for (int i = 0; i < 100 && !activity.getSettings().serverResponded; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertNotNull(TestData.dialog(activity.getString(R.string.addons_error)));

            // The announcement's OK opens the add-ons tab.
            announcement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(R.id.navigation_addons, nav.getSelectedItemId());
            assertTrue(activity.addonsFragment.isVisible());
            nav.setSelectedItemId(R.id.navigation_bookmarks);
            ShadowLooper.idleMainLooper();
            assertTrue(activity.bookmarksFragment.isVisible());
            // Back from bookmarks returns to the search tab.
            activity.onBackPressed();
            ShadowLooper.idleMainLooper();
            assertTrue(activity.searchFragment.isVisible());

            // A second start over the same data shows the welcome dialog, which is looked up by
            // its text among all shown dialogs.
            TestData.start();
            assertNotNull(TestData.dialog(activity.getString(R.string.welcome_title)));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aMainFileThatIsNoDatabaseGivesTheFileError() throws Exception {
        for (SQLiteDatabase db : TestData.obbFiles()) db.close();
        File main = obbDir().listFiles((dir, name) -> name.startsWith("main"))[0];
        try (FileOutputStream out = new FileOutputStream(main)) {
            // The main file stays present and non-empty but can't be read as SQLite.
            out.write("not a database, just text that fills a file of some length".getBytes());
        }
        MainActivity activity = TestData.start();
        assertNotNull(TestData.dialog(activity.getString(R.string.file_error_header)));
    }

    @Test
    public void turningTheDeviceKeepsTheTabShownAndNoOther() throws Exception {
        for (SQLiteDatabase db : TestData.obbFiles()) db.close();
        TestData.grantStorage();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationView) controller.get().findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_wordlists);
        ShadowLooper.idleMainLooper();
        // Switching the qualifiers to landscape and then calling configurationChange recreates the
        // activity, as a rotation does.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        ShadowLooper.idleMainLooper();
        // Exactly one child in R.id.content: the word-list tab stays shown and nothing else is
        // added.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.content)).getChildCount());
        assertTrue(controller.get().wordListFragment.isVisible());
    }

    private static File obbDir() {
        return RuntimeEnvironment.getApplication().getObbDirs()[0];
    }
}
