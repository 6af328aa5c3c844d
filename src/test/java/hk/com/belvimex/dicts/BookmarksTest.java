/*
 * Drives the Bookmarks tab through its visible widgets and checks both what the rows show and what
 * bookmarks.json holds. start builds two entries and launches the app, and tab switches the bottom
 * navigation. rows, contextMenu, choose and answer read or operate the RecyclerView and the
 * dialogs that the tab shows, and stored reads back one section of the saved file. Every action
 * idles the main looper so the UI has settled before the next assertion, and each test depends on
 * its steps running in this order.
 */
package hk.com.belvimex.dicts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

/** The Bookmarks tab: bookmarks and folders, history, and the root list's sort kept over a restart. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    /**
     * Replaced by every start call, so the helpers always act on the latest launch.
     */
    private MainActivity activity;

    @Test
    public void bookmarksAndFolders() throws Exception {
        start(true);
        DictionaryManager dm = activity.getSettings();
        // as the entry page's star adds them: dictionary, entry id, shown head, no parent name, root
        dm.addBookmark("oalecd9", "bank_1", "bank", null, "root", false);
        dm.addBookmark("oalecd9", "cat", "cat", null, "root", false);
        tab(R.id.navigation_bookmarks);
        // Rows show the head and the part of speech. bank_1 has homograph number 1 and gets a
        // superscript, while cat has 0 and gets none.
        assertEquals("[bank¹ noun, cat noun]", rows().toString());
        // Both parents are the literal root, which is not a folder id, so stored leaves it as
        // written.
        assertEquals("[bank in root, cat in root]", stored("bookmarks"));

        shadowOf(activity).clickMenuItem(R.id.newfolder);
        answer("Animals");
        // Folders are listed ahead of bookmarks.
        assertEquals("[Animals, bank¹ noun, cat noun]", rows().toString());
        assertEquals("[Animals in root]", stored("folders"));

        // Child 0 of the list is the header holding the sort tabs, so child 3 is cat, after
        // Animals at 1 and bank at 2.
        contextMenu(3, "Move to folder");
        // The folder choices in the move dialog are indented by two spaces, and choose matches
        // titles exactly.
        choose("  Animals");
        assertEquals("[Animals, bank¹ noun]", rows().toString());
        assertEquals("[bank in root, cat in Animals]", stored("bookmarks"));
        // Child 1 is the Animals folder. Opening it lists only cat, and going back returns to the
        // root list.
        list().getChildAt(1).performClick();
        idle();
        assertEquals("[cat noun]", rows().toString());
        activity.onBackPressed();
        idle();

        contextMenu(1, "Rename folder");
        answer("Pets");
        assertEquals("[Pets, bank¹ noun]", rows().toString());
        assertEquals("[Pets in root]", stored("folders"));

        // Deleting the folder also removes the cat bookmark inside it, so only bank is left in the
        // file.
        contextMenu(1, "Delete folder");
        assertEquals("[bank¹ noun]", rows().toString());
        assertEquals("[]", stored("folders"));
        assertEquals("[bank in root]", stored("bookmarks"));
    }

    @Test
    public void historyOfOpenedEntries() throws Exception {
        start(true);
        open("bank");
        open("cat");
        // bank is opened twice and the count below is three, so every opening gets its own history
        // row, newest first: bank, cat, then the earlier bank.
        open("bank");
        tab(R.id.navigation_bookmarks);
        ((TabLayout) shadowOf(activity).getOptionsMenu().findItem(R.id.bookhist).getActionView()).getTabAt(1).select();
        // Tab 1 of the switch in the bookhist item's action view shows history and renames the
        // bottom navigation item.
        idle();
        assertEquals("History", ((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu().findItem(R.id.navigation_bookmarks).getTitle());
        assertEquals(3, rows().size());
        // The trailing date, made of digits and slashes, is cut before comparing because it
        // depends on the day the test runs.
        assertEquals("bank noun", rows().get(0).replaceAll(" [0-9/]+$", ""));
        assertEquals("cat noun", rows().get(1).replaceAll(" [0-9/]+$", ""));

        // Clear-all asks for confirmation first, and the positive button empties both the list and
        // the history section.
        shadowOf(activity).clickMenuItem(R.id.clearall);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[]", rows().toString());
        assertEquals("[]", stored("history"));
    }

    @Test
    public void rootListKeepsItsSortOverARestart() throws Exception {
        start(true);
        activity.getSettings().addBookmark("oalecd9", "cat", "cat", null, "root", false);
        // The sort tabs sit in the list's first child, the header, and tab 1 is the date sort.
        tab(R.id.navigation_bookmarks);
        ((TabLayout) list().getChildAt(0).findViewById(R.id.secondary_tabs)).getTabAt(1).select();
        idle();
        tab(R.id.navigation_search);
        // The second start builds no data and shows no first-run dialog. It reuses the files and
        // preferences left by the first start in the same test.
        start(false);
        tab(R.id.navigation_bookmarks);
        // The text Date ▲ shows that the new activity restored the date sort.
        assertEquals("Date ▲", ((TabLayout) list().getChildAt(0).findViewById(R.id.secondary_tabs)).getTabAt(1).getText());
    }

    /** Builds the expansion files with two entries on the first start, then starts the app. */
    private void start(boolean first) throws Exception {
        // Each row holds the entry id, uid, headword and homograph number. The uid ties the
        // hw_index row to the entries_tc row.
        if (first) {
            SQLiteDatabase[] dbs = TestData.obbFiles();
            String[][] entries = {{"bank_1", "101", "bank", "1"}, {"cat", "102", "cat", "0"}};
            for (String[] e : entries) {
                ContentValues row = new ContentValues();
                row.put("id", e[0]);
                row.put("uid", Integer.parseInt(e[1]));
                // Entry bodies are stored encrypted with TestData.encrypt in little-endian order.
                row.put("body", TestData.encrypt(("<entry><h>" + e[2] + "</h></entry>").getBytes("UTF-8"), ByteOrder.LITTLE_ENDIAN));
                dbs[0].insert("oalecd9__entries_tc", null, row);
                dbs[0].execSQL("INSERT INTO oalecd9__hw_index(id, norm, type, iform, uid, pos, homnum) VALUES (?, ?, 'h', ?, ?, 'noun', ?)", new Object[] {e[1], e[2], e[2], e[1], e[3]});
                dbs[0].execSQL("INSERT INTO all_iforms(iform, norm, oalecd9) VALUES (?, ?, 1)", new Object[] {e[2], e[2]});
            }
            // Both databases are closed before the app opens them.
            dbs[0].close();
            dbs[1].close();
            // Marks this startup alert as already shown, so the dialog confirmed after launch is
            // the only one expected.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("oa9_alert_shown_12", true).commit();
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only a first start shows a dialog that must be confirmed. On a restart, getLatestDialog
        // could still return the old dialog.
        if (first) ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestData.grantStorage();
        // Feeds the activity a granted answer for request code 1, after TestData.grantStorage has
        // granted storage.
        activity.onRequestPermissionsResult(1, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        TestData.putKeys(activity.getSettings(), "oalecd9");
    }

    /** Searches for the word, taps the suggestion and then the entry, and serves the page the entry fragment loads. */
    private void open(String word) throws Exception {
        // The first tap hits the suggestion and the second hits the result. Each round waits up to
        // 30 times (sleep 50 ms, then advance the looper 100 ms) until the list has at least 2
        // rows, then 3, and taps the last row.
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.main_search).getActionView();
        search.clearFocus();
        search.requestFocus();
        search.setQuery(word, false);
        for (int tap = 0; tap < 2; tap++) {
            for (int i = 0; i < 30 && (list() == null || list().getChildCount() < 2 + tap); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            list().getChildAt(list().getChildCount() - 1).performClick();
            idle();
        }
        WebView page = ((SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content)).entryFragment.getView().findViewById(R.id.webview);
        // The shadow WebView fetches nothing itself, so the fragment's client is asked for the
        // last loaded URL, as a real WebView would ask.
        shadowOf(page).getWebViewClient().shouldInterceptRequest(page, TestData.request(shadowOf(page).getLastLoadedUrl()));
    }

    private void tab(int item) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(item);
        idle();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses a row of the list and picks the context-menu item with that title. */
    private void contextMenu(int row, String title) {
        list().getChildAt(row).performLongClick();
        choose(title);
    }

    private void choose(String title) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = dialog.getListView();
        // Walks the dialog's items until the title matches exactly. A title that is never found
        // runs past the end of the list.
        int i = 0;
        while (!items.getItemAtPosition(i).toString().equals(title)) i++;
        shadowOf(dialog).clickOnItem(i);
        idle();
    }

    /** Types the text into the open dialog and presses its positive button. */
    private void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TextView) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private RecyclerView list() {
        return find(activity.findViewById(R.id.content));
    }

    /**
     * Searches depth-first for the first RecyclerView that is shown, since the hidden lists of
     * other tabs stay in the tree. Returns null when none is shown.
     */
    private static RecyclerView find(View view) {
        if (view instanceof RecyclerView && view.isShown()) return (RecyclerView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The texts shown in each bookmark or history row, as the user reads them. */
    private ArrayList<String> rows() {
        RecyclerView list = list();
        // Measuring and laying out at 480 by 800 makes the RecyclerView bind its rows even though
        // it has no real window.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only DictItemViewHolder rows count, so the header with the sort tabs is left out.
            if (list.getChildViewHolder(list.getChildAt(i)) instanceof ResultsAdapter.DictItemViewHolder) rows.add(texts(list.getChildAt(i)).trim());
        }
        return rows;
    }

    private static String texts(View view) {
        // Joins the texts of visible TextViews depth-first, each with a leading space, so hidden
        // views add nothing. rows trims the first space, which gives "bank¹ noun".
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return " " + ((TextView) view).getText();
        String s = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) s += texts(((ViewGroup) view).getChildAt(i));
        return s;
    }

    /** The named items of one part of bookmarks.json, each with the name of its folder. */
    private String stored(String part) throws Exception {
        // bookmarks.json holds sections such as bookmarks, folders and history, each an object
        // keyed by item id.
        JSONObject all = new JSONObject(new String(Files.readAllBytes(new File(activity.getFilesDir(), "bookmarks.json").toPath()), "UTF-8"));
        JSONObject items = all.getJSONObject(part);
        TreeSet<String> names = new TreeSet<>();
        for (Iterator<String> keys = items.keys(); keys.hasNext(); ) {
            JSONObject item = items.getJSONObject(keys.next());
            String parent = item.optString("parent");
            // A parent that is a folder id is replaced by that folder's name. Other parents, such
            // as root, stay as written, and an empty parent adds no " in ".
            if (all.getJSONObject("folders").has(parent)) parent = all.getJSONObject("folders").getJSONObject(parent).getString("name");
            // Items without a name are skipped. The TreeSet sorts the names and collapses
            // duplicates, so two same-named items in one folder show once.
            if (item.has("name")) names.add(item.getString("name") + (parent.length() > 0 ? " in " + parent : ""));
        }
        return names.toString();
    }
}
