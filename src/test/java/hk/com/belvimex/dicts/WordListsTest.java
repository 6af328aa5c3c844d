/*
 * Robolectric tests of the Word lists tab. start fills the two test databases: a JSON reference
 * tree goes in as the allref.json resource, and list items, encrypted entries and headword rows go
 * into the other. It then starts MainActivity, calls TestData.putKeys for oalecd9 and taps the
 * Word lists tab. treeListsAndEntries walks the tree to a grammar page and into lists, opens
 * entries, follows an entry's list link, and checks Back and re-selecting the tab;
 * searchStarsAndFilter checks the search box, the stars and the filter dialog. tap, rows, row and
 * find drive and read the views under the activity's content view, idling the main looper so
 * posted work has run before anything is checked.
 */
package hk.com.belvimex.dicts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/** The Word lists tab: allref.json's tree, its lists (oalecd9__listitems), and the entries they open. */
@RunWith(RobolectricTestRunner.class)
public class WordListsTest {
    /**
     * Serves both as the Pets list's subtype and as the e_id of the unref element put into cat's
     * entry, which is how cat's page comes to link to the Pets list.
     */
    static final String PETS = "u4cdebea65f7df6b4x";
    // Each children array holds a non-object entry ('-') before its object children.
    static final String TREE = ("{'sections':[{'name_en':'Topics','mltmlt':'mltmlt','children':['-',"
            + "{'name_en':'Lists','mltmlt':'mltmlt','infoalert':'About lists','children':['-',"
            + "{'name_en':'Animals','type':'mlt','subtype':'animals','dict':'oalecd9','search':'display'},"
            + "{'name_en':'Pets','type':'mlt','subtype':'" + PETS + "','dict':'oalecd9'}]},"
            + "{'name_en':'Grammar','ref':'grammar.html','az':true,'anchor':'top'}]},"
            + "{'name_en':'Hidden','requiredict':'oad','children':[{'name_en':'X','type':'t'}]}]}").replace('\'', '"');
    /**
     * Started afresh by start() before each test, already showing the Word lists tab.
     */
    MainActivity activity;

    @Before
    public void start() throws Exception {
        // dbs[0] takes the list items, entries and headword index; dbs[1] takes the resources
        // table that holds allref.json.
        SQLiteDatabase[] dbs = TestData.obbFiles();
        ContentValues v = new ContentValues();
        v.put("path", "allref.json");
        v.put("body", TREE.getBytes(StandardCharsets.UTF_8));
        dbs[1].insert("resources", null, v);
        // cat carries subeid pv:12, which reaches the entry URL as
        // highlight_type=pv&highlight_id=12, and an unref element naming the Pets list; bat has
        // subs_only 1, so opening it must bring up the subscriber-only dialog.
        item(dbs[0], "animals", "cat_e", "pv:12", "cat", 1, 0, "<unref e_id=\"" + PETS + "\"/>");
        item(dbs[0], "animals", "dog_e", null, "dog", 2, 0, "");
        item(dbs[0], "animals", "bat_e", null, "bat", 3, 1, "");
        item(dbs[0], PETS, "mouse_e", null, "mouse", 4, 0, "");
        // Both handles are closed before the activity is started, with every row already in place.
        dbs[0].close();
        dbs[1].close();
        // Written with commit, which returns only after saving, so the flag is stored before
        // TestData.start runs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("oa9_alert_shown_12", true).commit();
        activity = TestData.start();
        TestData.putKeys(activity.getSettings(), "oalecd9");
        // Every test thus begins at the root of the tree.
        tap(activity.findViewById(R.id.navigation_wordlists));
    }

    /** A list item with its entry (subscriber-only or not) and headword row. */
    static void item(SQLiteDatabase db, String subtype, String eid, String subeid, String form, int uid, int subsOnly, String extra) throws Exception {
        // One item becomes three linked rows: the list item's eid is the entry's id, and the
        // entry's uid matches the headword row's uid.
        ContentValues v = new ContentValues();
        v.put("type", "mlt"); v.put("subtype", subtype); v.put("eid", eid); v.put("subeid", subeid); v.put("displayform", form);
        // sortkey copies the display form, so the Animals list is expected as bat, cat, dog
        // although the rows go in as cat, dog, bat.
        v.put("sortkey", form); v.put("parentidpv", ""); v.put("forceparent", ""); v.put("source", "");
        db.insert("oalecd9__listitems", null, v);
        v = new ContentValues();
        v.put("id", eid); v.put("uid", uid); v.put("subs_only", subsOnly);
        // The body is the XML <entry><h>form</h>extra</entry>, passed through TestData.encrypt in
        // little-endian order before it is stored.
        v.put("body", TestData.encrypt(("<entry><h>" + form + "</h>" + extra + "</entry>").getBytes(StandardCharsets.UTF_8), ByteOrder.LITTLE_ENDIAN));
        db.insert("oalecd9__entries_tc", null, v);
        v = new ContentValues();
        v.put("uid", uid); v.put("type", "h"); v.put("iform", form); v.put("pos", "noun");
        db.insert("oalecd9__hw_index", null, v);
    }

    @Test
    public void treeListsAndEntries() throws Exception {
        // Hidden, whose section has requiredict oad, is expected to be absent from the root.
        assertEquals(Arrays.asList("Topics", "Lists", "Grammar"), rows());
        assertEquals("Word lists", activity.getSupportActionBar().getTitle());
        tap(row("Grammar"));
        // The Grammar node's ref, az true and anchor top give grammar.html under file:/reference/
        // with show_az=true and the fragment #top.
        assertEquals("file:/reference/grammar.html?show_az=true#top", shadowOf(webView()).getLastLoadedUrl());
        assertTrue(find(activity.findViewById(R.id.content), "Z") != null);
        // Back from the page; the looper is idled so the tree is shown again before the next tap.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        tap(row("Lists"));
        assertEquals(Arrays.asList("Animals", "Pets"), rows());
        // The info menu shows the current node's infoalert text in a dialog.
        shadowOf(activity).clickMenuItem(R.id.main_info);
        assertEquals("About lists", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        tap(row("Animals"));
        assertEquals(Arrays.asList("bat", "cat", "dog"), rows());
        tap(row("bat"));
        // bat has subs_only 1, so the subscriber-only message is shown instead of its entry.
        assertEquals(activity.getString(R.string.subscriber_only_text), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());

        tap(row("cat"));
        WebView webView = webView();
        String url = shadowOf(webView).getLastLoadedUrl();
        // Built from the dict, the headword, the eid and the subeid pv:12, split at its colon into
        // highlight_type and highlight_id.
        assertEquals("https://e/?dictid=oalecd9&display_head=cat&entryidstring=cat_e&highlight_type=pv&highlight_id=12", url);
        // Next entry steps to the next row of the list, dog.
        shadowOf(activity).clickMenuItem(R.id.next_entry);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("entryidstring=dog_e"));

        // The engine asks for the entry; its word-list link opens the matching list on this tab.
        String page = new String(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, TestData.request(url)).getData().readAllBytes(), StandardCharsets.UTF_8);
        // The request still uses cat's URL, so the page served is cat's, and its unref element is
        // expected to come out as the link oupshowbox:0.
        assertTrue(page, page.contains("href=\"oupshowbox:0\""));
        // Following that link opens the Pets list, whose only item is mouse, with Pets as the
        // title.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "oupshowbox:0");
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("mouse"), rows());
        assertEquals("Pets", activity.getSupportActionBar().getTitle());

        // Back shows the opened list's row marked.
        activity.onBackPressed();
        assertEquals(Arrays.asList("Animals", "Pets"), rows());
        assertEquals(0x4DFF0000, ((ColorDrawable) row("Pets").getBackground()).getColor());

        // Re-selecting the tab returns to the root; Back there leaves for the Search tab.
        tap(activity.findViewById(R.id.navigation_wordlists));
        assertEquals(Arrays.asList("Topics", "Lists", "Grammar"), rows());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.navigation_search, ((BottomNavigationView) activity.findViewById(R.id.navigation)).getSelectedItemId());
    }

    @Test
    public void searchStarsAndFilter() {
        tap(row("Lists"));
        tap(row("Animals"));
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.main_search).getActionView();
        // 'c' keeps only cat of bat, cat and dog; passing false filters without submitting the
        // query.
        search.setQuery("c", false);
        assertEquals(Arrays.asList("cat"), rows());
        search.setQuery("", false);
        assertEquals(Arrays.asList("bat", "cat", "dog"), rows());

        // The star sits in the row two levels above the text view; cat's is tapped once, dog's
        // twice and bat's not at all.
        tap(((View) row("cat").getParent().getParent()).findViewById(R.id.dict_item_star));
        View dogStar = ((View) row("dog").getParent().getParent()).findViewById(R.id.dict_item_star);
        tap(dogStar);
        tap(dogStar);
        // The choices keep their state between dialogs, and the expected rows imply all three
        // start ticked, cat (one tap) is not learned, dog (two taps) is learned and bat is
        // uncategorised: unticking uncategorised leaves cat, dog; unticking learned as well leaves
        // cat; unticking not learned and reticking uncategorised leaves bat.
        filter(2);
        assertEquals(Arrays.asList("cat", "dog"), rows());
        filter(0);
        assertEquals(Arrays.asList("cat"), rows());
        filter(1, 2);
        assertEquals(Arrays.asList("bat"), rows());
    }

    /** Toggles the filter dialog's choices (0 learned, 1 not learned, 2 uncategorised) and presses Done. */
    void filter(int... which) {
        shadowOf(activity).clickMenuItem(R.id.main_filter);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        for (int w : which) shadowOf(dialog).clickOnItem(w);
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    void tap(View view) {
        while (!(view.getParent() instanceof RecyclerView) && !view.isClickable()) view = (View) view.getParent();
        view.performClick();
        // Idled so the work the click posts has run before the caller checks anything.
        ShadowLooper.idleMainLooper();
    }

    WebView webView() {
        return activity.findViewById(R.id.webview);
    }

    TextView row(String text) {
        // The first view under the content, depth-first, whose text equals the given text exactly;
        // null when there is none.
        return find(activity.findViewById(R.id.content), text);
    }

    /** The texts of the shown list's rows (tree rows, headers, items). */
    ArrayList<String> rows() {
        // Idled first so the adapter's latest changes are laid out before the children are read.
        ShadowLooper.idleMainLooper();
        RecyclerView list = find(activity.findViewById(R.id.content), RecyclerView.class);
        ArrayList<String> texts = new ArrayList<>();
        // Only the children the RecyclerView has laid out are read, so rows scrolled out of view
        // would not be listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Tree and header rows are TextViews themselves; other rows hold their text under the
            // id content or, failing that, dict_item_main_text.
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(R.id.content) != null ? row.findViewById(R.id.content) : row.findViewById(R.id.dict_item_main_text);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    static TextView find(View view, String text) {
        // Pre-order depth-first: a view is tested before its children, and the first match wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static <T> T find(View view, Class<T> type) {
        // The same walk, matching by class; rows() uses it to get the first RecyclerView under the
        // content view.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
