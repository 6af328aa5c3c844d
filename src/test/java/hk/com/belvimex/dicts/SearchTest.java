/*
 * Drives the search tab of a started MainActivity through its SearchView and reads the results
 * back from the suggestion fragment's RecyclerView. start seeds the main expansion database with a
 * few rows (run, runner, one phrasal verb, and Chinese definition and example contexts), closes
 * both files, starts the app and injects the dictionary key; every test calls it first. Input goes
 * through type, tap and tab, and each ends in idle so queued work finishes. rows then flattens the
 * visible texts into one list, which the assertions compare as a single string.
 */
package hk.com.belvimex.dicts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SuggestionsInfo;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Set by start and used by every helper: box is the search menu item's action view and list is
     * the suggestion fragment's results list, so start must run before type, rows, tap or tab.
     */
    MainActivity activity;
    SearchView box;
    RecyclerView list;

    @Test
    public void typedWordListsFormsAndItsResultsOpenTheEntry() throws Exception {
        start();
        // Two letters match both forms seeded in all_iforms, so both appear under the Headwords
        // and Full text tabs.
        type("ru");
        assertEquals("[Headwords, Full text, run, runner]", rows().toString());
        box.setQuery("run", true);
        tap("runner");
        // Row texts come in order: the secondary tabs, the dictionary label, then the headword
        // with its part of speech from oalecd9__hw_index.
        assertEquals("[Words, PVs, Idioms, Examples, " + activity.getString(R.string.dict_label_oalecd9) + ", runner, noun]", rows().toString());
        // runner_1 is seeded with subs_only 1, so opening it shows the subscriber-only dialog,
        // whose title is checked next.
        tap("runner");
        assertEquals(activity.getString(R.string.subscriber_only_title), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle());
        activity.onBackPressed();
        idle();
        // After back and an idle, tap finds the run row again; run_1 has subs_only 0.
        tap("run");
        assertEquals("[Words, PVs, Idioms, Examples, " + activity.getString(R.string.dict_label_oalecd9) + ", run, verb]", rows().toString());
        // Secondary tab 1 is PVs: the ft_index row of type pv leads through iformid 1 to "run
        // away" in ft_iform_pool, and through uid 100 back to run.
        tab(R.id.secondary_tabs, 1);
        assertEquals("[Words, PVs, Idioms, Examples, " + activity.getString(R.string.dict_label_oalecd9) + ", run away, → run]", rows().toString());
        tap("run away");
        // The opened entry's URI carries uid 100 as entryuid and the ft_index highlightid
        // pv_run_away as highlight_id.
        assertEquals(Uri.parse("https://e/?dictid=oalecd9&entryuid=100&highlight_type=pv&highlight_id=pv_run_away&add_to_history=1"),
                activity.searchFragment.entryFragment.getArguments().getParcelable("uri"));
    }

    @Test
    public void fullTextToggleShowsEnglishResultBlocksAndIsRemembered() throws Exception {
        start();
        type("run");
        // Tab 1 of R.id.tabs is Full text; selecting it writes lastFulltext at once, and the block
        // then lists run and runner together.
        tab(R.id.tabs, 1);
        assertEquals(true, activity.getSettings().getBoolPref("lastFulltext"));
        assertEquals("[Headwords, Full text, Words, PVs, Idioms, Examples, " + activity.getString(R.string.dict_label_oalecd9) + ", run, verb, runner, noun]", rows().toString());
    }

    @Test
    public void chineseSearchShowsDefinitionsAndExamplesWithTheMatchInBold() throws Exception {
        start();
        // 跑 is seeded twice in the fthz index: as type d with context 7 and as type x with context
        // 8; the Definitions tab shows context 7 beside its headword run.
        type("跑");
        assertEquals("[Definitions, Examples, " + activity.getString(R.string.dict_label_oalecd9) + ", 跑步；奔跑, run]", rows().toString());
        // Child 2 of the list is the definition row; its main text carries the styling.
        Spanned definition = (Spanned) ((TextView) list.getChildAt(2).findViewById(R.id.dict_item_main_text)).getText();
        // The match sits at offset 0 of the context, so the bold span starts at 0 and ends at 1,
        // the single character of the query.
        StyleSpan bold = definition.getSpans(0, 1, StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals(1, definition.getSpanEnd(bold));
        // The Examples tab pairs the English sentence from the en_contexts table with the Chinese
        // context that shares id 8.
        tab(R.id.secondary_tabs, 1);
        assertEquals("[Definitions, Examples, " + activity.getString(R.string.dict_label_oalecd9) + ", He runs every day., 他每天跑]", rows().toString());
        tap("He runs every day.");
        // The URI carries the plaintext highlight with the searched character percent-encoded,
        // plus fthz_jump_index 2.
        assertEquals(Uri.parse("https://e/?dictid=oalecd9&entryuid=100&highlight_type=plaintext&highlight_id=%E8%B7%91&fthz_jump_index=2&add_to_history=1"),
                activity.searchFragment.entryFragment.getArguments().getParcelable("uri"));
    }

    @Test
    public void noMatchShowsMisspellingsSpellCheckerSuggestionsAndSearchOnline() throws Exception {
        start();
        String online = activity.getString(R.string.defn_searchonline) + "\n" + activity.getString(R.string.defn_searchonlinedetails);
        // rnu is in no form, but the misspellings table maps it to run, so run is offered,
        // followed by the search-online row.
        type("rnu");
        assertEquals("[Headwords, Full text, run, " + online + "]", rows().toString());
        // The spell checker's part: its suggestions for the word, as the system delivers them.
        activity.searchFragment.suggestionFragment.onGetSentenceSuggestions(new SentenceSuggestionsInfo[] {new SentenceSuggestionsInfo(
                new SuggestionsInfo[] {new SuggestionsInfo(SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO, new String[] {"rub", "runner"})}, new int[] {0}, new int[] {3})});
        // Idling lets the delivered suggestions reach the list.
        idle();
        // runner now takes run's place; rub, which has no seeded form, doesn't appear.
        assertEquals("[Headwords, Full text, runner, " + online + "]", rows().toString());
        // The online row opens a web search for the typed text, not for a suggestion.
        tap(online);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("rnu", search.getStringExtra(SearchManager.QUERY));
    }

    /**
     * Seeds the main database, then closes both files so the app opens them itself at start.
     */
    private void start() throws Exception {
        SQLiteDatabase[] dbs = TestData.obbFiles();
        SQLiteDatabase m = dbs[0];
        // insert splits each flat value list into rows by the column count in the table string:
        // here 3 columns and 6 values make two rows.
        insert(m, "all_iforms(iform, norm, oalecd9)", "run", "run", 1, "runner", "runner", 1);
        insert(m, "misspellings(error, target)", "rnu", "run");
        // Seven columns, so 14 values make two rows: run (uid 100, verb) and runner (uid 101,
        // noun).
        insert(m, "oalecd9__hw_index(id, norm, type, iform, uid, pos, homnum)", 1, "run", "h", "run", 100, "verb", 0, 2, "runner", "h", "runner", 101, "noun", 0);
        insert(m, "oalecd9__entries_tc(id, uid, subs_only)", "run_1", 100, 0, "runner_1", 101, 1);
        insert(m, "oalecd9__ft_index(id, norm, type, iformid, uid, highlightid)", 10, "run", "pv", 1, 100, "pv_run_away");
        insert(m, "oalecd9__ft_iform_pool(formid, iform)", 1, "run away");
        // Seven columns and 21 values make three rows: two point to definition context 7 and one
        // to example context 8.
        insert(m, "oalecd9__fthz_index_tc(char, offset, type, uid, id, marker, context)", "跑", 0, "d", 100, 1, 2, 7, "步", 1, "d", 100, 1, 2, 7, "跑", 10, "x", 100, 2, 3, 8);
        insert(m, "oalecd9__fthz_index_tc_contexts(id, context)", 7, "跑步；奔跑", 8, "他每天跑");
        insert(m, "oalecd9__fthz_index_tc_en_contexts(id, context)", 8, "He runs every day.");
        m.close();
        dbs[1].close();
        // Written before TestData.start builds the activity, so the flag is already in place when
        // the start runs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("oa9_alert_shown_12", true).commit();
        // Runs AsyncTask work on the calling thread, so searches finish inside idle rather than on
        // a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = TestData.start();
        idle();
        // Keys go in after the start; putKeys reloads the dictionaries so that oalecd9 becomes
        // searchable.
        TestData.putKeys(activity.getSettings(), "oalecd9");
        box = (SearchView) activity.searchFragment.searchMenuItem.getActionView();
        // Focus and an idle come before list is read and before any test types.
        box.requestFocus();
        idle();
        list = activity.searchFragment.suggestionFragment.resultsList;
    }

    /**
     * Builds one INSERT with one ? per comma-separated column in the table string and runs it for
     * each slice of values. For example, "misspellings(error, target)" gives "?,?", and the values
     * rnu, run make one row. If the value count isn't a multiple of the column count, copyOfRange
     * pads the last slice with nulls.
     */
    private static void insert(SQLiteDatabase db, String table, Object... values) {
        int columns = table.split(",").length;
        String marks = "?" + ",?".repeat(columns - 1);
        for (int i = 0; i < values.length; i += columns) {
            db.execSQL("INSERT INTO " + table + " VALUES (" + marks + ")", java.util.Arrays.copyOfRange(values, i, i + columns));
        }
    }

    private static void idle() {
        // Three 100 ms passes of the main looper, so work posted during one pass, including
        // delayed posts, gets another pass.
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void type(String text) {
        // false changes the text without submitting it, as typing does.
        box.setQuery(text, false);
        idle();
    }

    /** The texts the list shows, row by row: tabs, block headers, then each row's visible texts. */
    private ArrayList<String> rows() {
        // Only the children currently attached to the list are read, in their order.
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) collect(list.getChildAt(i), texts);
        return texts;
    }

    private static void collect(View view, ArrayList<String> texts) {
        // A hidden view is skipped together with its whole subtree, so only what a user would see
        // is collected.
        if (view.getVisibility() != View.VISIBLE) return;
        // TabLayout is itself a ViewGroup, so it is checked first to collect its tab titles
        // instead of walking its inner views.
        if (view instanceof TabLayout) {
            TabLayout tabs = (TabLayout) view;
            for (int i = 0; i < tabs.getTabCount(); i++) texts.add(tabs.getTabAt(i).getText().toString());
        } else if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * Clicks the first list child whose first visible text equals text, then idles; if no child
     * matches, it fails and reports the current rows.
     */
    private void tap(String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            if (texts.size() > 0 && texts.get(0).equals(text)) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows());
    }

    private void tab(int id, int index) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // findViewById searches the child and its descendants; the first visible TabLayout
            // with that id is used, and a hidden earlier one is passed over.
            TabLayout tabs = list.getChildAt(i).findViewById(id);
            if (tabs != null && tabs.getVisibility() == View.VISIBLE) {
                tabs.getTabAt(index).select();
                idle();
                return;
            }
        }
        throw new AssertionError("no tabs in " + rows());
    }
}
