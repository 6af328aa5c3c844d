/*
 * Checks the settings tab: the colour theme, dictionary order and disabling, backup export and
 * import, and the interface language. The @Before start seeds an apple headword in both oalecd9
 * and obedec, starts the app, injects keys for both and switches the bottom navigation to
 * settings, so every test begins on the settings list. row finds a preference row by its title,
 * scrolling it into view. pick taps a row and then an item of the list dialog it opens.
 * searchedDicts runs the manager's search directly to read which dictionaries answer, and in what
 * order.
 */
package hk.com.belvimex.dicts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity activity;
    private DictionaryManager manager;

    @Before
    public void start() throws Exception {
        SQLiteDatabase[] dbs = TestData.obbFiles();
        for (String dict : new String[] {"oalecd9", "obedec"}) {
            // The same id and uid go into both dictionaries, so one search for apple yields a hit
            // from each.
            dbs[0].execSQL("INSERT INTO " + dict + "__entries_tc(id, uid) VALUES ('apple_1', 1)");
            dbs[0].execSQL("INSERT INTO " + dict + "__hw_index(id, norm, type, iform, uid, pos) VALUES (1, 'apple', 'h', 'apple', 1, 'noun')");
        }
        // Both files are closed before the start so the app opens them itself.
        dbs[0].close();
        dbs[1].close();
        // Written before the activity is built, as in the other start helpers.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("oa9_alert_shown_12", true).commit();
        activity = TestData.start();
        manager = activity.getSettings();
        TestData.putKeys(manager, "oalecd9", "obedec");
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_settings);
        // Runs the navigation change so the settings fragment is attached before row looks for it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void sepiaColoursTheAppAndTheDictionaryRowsSetWhatSearchUses() {
        int sepia = activity.getResources().getColor(R.color.sepia);
        // R.id.second is the second choice on the Background colour row; sepia is expected after
        // it.
        row("Background colour").findViewById(R.id.second).performClick();
        ShadowLooper.idleMainLooper();
        // The colour reaches both the bottom navigation and the settings fragment's own view.
        assertEquals(sepia, ((ColorDrawable) activity.findViewById(R.id.navigation).getBackground()).getColor());
        assertEquals(sepia, ((ColorDrawable) settings().getView().getBackground()).getColor());

        // Both dictionaries answer; obedec is the one whose row is titled Business English
        // Dictionary.
        assertEquals(Arrays.asList("oalecd9", "obedec"), searchedDicts());
        // Disabling removes obedec from the search results and changes the row's summary to
        // Disabled.
        pick("Business English Dictionary", "Disable");
        assertEquals("Disabled", ((TextView) row("Business English Dictionary").findViewById(android.R.id.summary)).getText().toString());
        assertEquals(Arrays.asList("oalecd9"), searchedDicts());
        // Choosing position 1 moves obedec to the front, so the order goes from oalecd9, obedec to
        // obedec, oalecd9.
        pick("Business English Dictionary", "1");
        assertEquals(Arrays.asList("obedec", "oalecd9"), searchedDicts());
    }

    @Test
    public void exportedBookmarksAndHistoryComeBackOnImport() throws Exception {
        // One bookmark and one history item, each named by entry id and dictionary, which must
        // survive the round trip.
        manager.addBookmark("oalecd9", "apple_1", "apple", null, null, false);
        manager.addHistory("oalecd9", "pear_1", "pear");
        File document = new File(activity.getCacheDir(), "backup.json");
        // The file is created first, since its URI is handed back as the document the user picked.
        document.createNewFile();
        pick("Export bookmarks and history", "Bookmarks and history");
        // Export starts a CREATE_DOCUMENT picker for a result; receiveResult plays the user
        // choosing the cache file.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        assertEquals(activity.getString(R.string.settings_exported), ShadowToast.getTextOfLatestToast());
        // The exported JSON holds at least the history item's name.
        assertTrue(new String(Files.readAllBytes(document.toPath())).contains("\"name\":\"pear\""));

        // Both stores are emptied so that only the import can bring them back.
        manager.removeBookmark(manager.findBookmarkId("apple_1", "oalecd9"));
        manager.resetHistory();
        pick("Import bookmarks and history", "Bookmarks and history");
        picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        ShadowLooper.idleMainLooper();
        // Import shows a confirmation dialog; its positive button runs the restore, which is
        // checked after the next idle.
        TestData.dialog(activity.getString(R.string.settings_import_confirm)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("apple", manager.getBookmark(manager.findBookmarkId("apple_1", "oalecd9")).optString("name"));
        assertEquals("pear", manager.getHistory().get(0).optString("name"));
    }

    @Test
    public void interfaceLanguageAppliesAtTheNextStart() {
        // Picks the second choice on the Interface language row; the restart notice must appear
        // while the running activity keeps English.
        row("Interface language").findViewById(R.id.second).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.settings_intlang_restart), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
        // OK ends the process (Runtime.exit), which a test can't survive: the next start is played by a new App and activity.
        assertEquals("en", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // A new App whose attachBaseContext reads the stored choice gets Chinese resources.
        App app = new App();
        app.attachBaseContext(RuntimeEnvironment.getApplication().getBaseContext());
        assertEquals("zh", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // A freshly built activity shows the bottom menu titles in Traditional Chinese.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("zh", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
        BottomNavigationView navigation = next.findViewById(R.id.navigation);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < navigation.getMenu().size(); i++) titles.append(navigation.getMenu().getItem(i).getTitle()).append(' ');
        assertEquals("搜尋 書籤 詞彙表 附加內容 設定 ", titles.toString());
        navigation.setSelectedItemId(R.id.navigation_addons);
        ShadowLooper.idleMainLooper();
        // The add-ons catalogue page is loaded with loadDataWithBaseURL, and the shadow keeps its
        // last data for the check.
        String page = shadowOf((WebView) next.addonsFragment.catalogFragment.getView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        // The page must have the Chinese account-recovery link and neither the English nor the
        // simplified subscriptions text.
        assertTrue(page, page.contains("<a href=\"oecd:recover_account\">恢復你的帳戶</a>") && !page.contains("Subscriptions") && !page.contains("订阅"));

        // Value 2 of interfaceLanguage gives simplified strings: the bookmarks title becomes 书签.
        PreferenceManager.getDefaultSharedPreferences(next).edit().putInt("interfaceLanguage", 2).commit();
        assertEquals("书签", Robolectric.buildActivity(MainActivity.class).create().get().getString(R.string.title_bookmarks));
    }

    private SettingsFragment settings() {
        // The settings tab hosts SettingsFragment as a child fragment in R.id.content.
        return (SettingsFragment) activity.settingsFragment.getChildFragmentManager().findFragmentById(R.id.content);
    }

    /** The settings row with this title, scrolled into view. */
    private View row(String title) {
        RecyclerView list = settings().getListView();
        for (int pos = 0; pos < list.getAdapter().getItemCount(); pos++) {
            // RecyclerView binds only rows near the viewport, so each position is scrolled to and
            // idled before its holder is looked up; an unbound position gives a null holder.
            list.scrollToPosition(pos);
            ShadowLooper.idleMainLooper();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(pos);
            TextView text = holder == null ? null : holder.itemView.findViewById(android.R.id.title);
            // contentEquals compares characters only, so a styled title still matches.
            if (text != null && title.contentEquals(text.getText())) return holder.itemView;
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps the row, then the item of the dialog it shows. */
    private void pick(String title, String item) {
        row(title).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The item is found by its exact text among the dialog's items.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(item));
        ShadowLooper.idleMainLooper();
    }

    /** The dictionaries of the headword hits for "apple", in order (DictionaryManager.search, as the Search tab runs it). */
    private List<String> searchedDicts() {
        DictInfo info = new DictInfo();
        info.query = "apple";
        List<String> dicts = new ArrayList<>();
        // Only the DictInfo query is set and the other arguments are null; every entry of every
        // block is taken in order, so a dictionary can appear more than once.
        for (ResultsBlock block : manager.search(null, info, null)) for (ProductInfo item : block.entries) dicts.add(item.dictId);
        return dicts;
    }
}
