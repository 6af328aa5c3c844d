/*
 * Exercises the add-ons screen against a local HTTP server. One test checks the catalog pages
 * rendered into the WebView when no key is stored and nothing is bought. The other follows an
 * activation link through the request it sends to the error dialog that shows the server's
 * refusal. The server is started on port 8765 with the audio folder before each test and stopped
 * after it. Its received queue is emptied so that a test sees only the request bodies it caused.
 */
package hk.com.belvimex.dicts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.WebView;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AddonsTest {
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(8765, new File("audio"));
        StandInServer.received.clear();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void theAddonsTabShowsEveryDictionaryNotPurchasedAndNoKey() throws Exception {
        // The expansion databases only need to exist here, so each one is closed straight away,
        // before the app starts.
        for (SQLiteDatabase db : TestData.obbFiles()) db.close();
        MainActivity activity = TestData.start();
        activity.findViewById(R.id.navigation_addons).performClick();
        ShadowLooper.idleMainLooper();
        WebView web = activity.addonsFragment.catalogFragment.getView().findViewById(R.id.webview);
        // The first catalog tab's page must carry the no-key marker and no key text.
        String subs = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(subs.contains("<regkey_none>"));
        assertFalse(subs.contains("Your key"));

        ((TabLayout) activity.findViewById(R.id.catalog_type)).getTabAt(1).view.performClick();
        ShadowLooper.idleMainLooper();
        // Tab 1 reloads the same WebView with the product list. Each installed dictionary must
        // have a Buy link whose SKU is its name upper-cased, so oalecd9 becomes OALECD9.
        String prods = shadowOf(web).getLastLoadDataWithBaseURL().data;
        for (String dict : activity.getSettings().dictNames) {
            String sku = dict.toUpperCase();
            assertTrue(prods.contains("<not_purchased_" + sku + "><a href=\"oecd:buy?p=" + sku + "\">Buy</a>"));
        }
        // No unfilled ${ placeholder and no purchased or subscription wording may remain on the
        // page.
        assertFalse(prods.contains("Purchased") || prods.contains("subscription") || prods.contains("${"));
    }

    @Test
    public void theActivationLinkSendsItsCodeAndShowsTheRefusal() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("hk-com-oupc-activate-oecd:CODE"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        // The app may post other requests first, so bodies are taken from the queue until one
        // carries newregkey. poll returns null after 20 seconds, and the contains call then ends
        // the test with an error.
        String body = StandInServer.received.poll(20, TimeUnit.SECONDS);
        while (!body.contains("newregkey")) body = StandInServer.received.poll(20, TimeUnit.SECONDS);
        assertTrue(body.contains("\"req\":\"update\"") && body.contains("\"newregkey\":\"CODE\""));
        String refusal = "No licence: this stand-in server refuses every request.";
        // The reply is handled off the main thread, so the loop sleeps 50 ms and drains the main
        // looper up to 100 times, about five seconds, until a dialog with the refusal text shows.
        for (int i = 0; i < 100 && TestData.dialog(refusal) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        AlertDialog error = TestData.dialog(refusal);
        assertNotNull(error);
        assertTrue(shadowOf(error).getTitle().equals(activity.getString(R.string.addons_error)));
    }
}
