/*
 * Shows dictionary search results in a RecyclerView and moves between three levels: results for
 * the typed query (mode 1), results for one chosen word (mode 2), and a sub-list under a parent
 * entry (mode 3). setQuery, the fragment arguments and the click callbacks set the query, word and
 * parent fields, then call search, which builds a DictInfo and starts a SearchTask in the
 * background. onPostExecute fills the adapter with plain strings, ResultsBlock groups, or a count
 * of strings the adapter reads by position. A generation counter lets only the newest task update
 * the list. Entry clicks either start a deeper search or go to the EntryListener, and handleBack
 * steps back one mode.
 */
package hk.com.belvimex.dicts;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;
import android.view.textservice.TextServicesManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.futuremind.recyclerviewfastscroll.FastScroller;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Serves as the adapter's listener, the spell checker's listener and the activity's back handler,
 * so all three lead into the search state held in the fields below.
 */
public class SearchResultsFragment extends Fragment implements ResultsAdapter.ResultsListener, SpellCheckerSession.SpellCheckerSessionListener, MainActivity.BackHandler {
    /**
     * query is searched in mode 1 and sent to the web search. word is searched in modes 2 and 3.
     */
    String query;
    String word;
    String collocDict;  // dict of parent entry
    String entryWord;   // word of parent entry
    String defaultDict;
    boolean excludeShort;
    /**
     * Set when a sub-list was opened from mode 1, so that back returns to mode 1 and skips mode 2.
     */
    boolean backToSearch;
    /**
     * The parent entry's homnum, passed as info.level in mode 3 searches.
     */
    int entryIndex;

    /*
     Search mode:
     1 - full-text / candidates, e.g. m粕
     2 - show word, e.g. 粕
     3 - show sub-list - word + mode/dict
    */
    boolean isChild;    // show in-list flag on results
    /**
     * Set from the "modal" argument. It adds the done menu item, and a chosen entry then closes
     * this fragment.
     */
    boolean modalMode;

    ResultsAdapter adapter;
    RecyclerView resultsList;

    // Matches CJK ideographs in the query
    private Pattern hanziPattern;

    // Used to open the spell checker session.
    private TextServicesManager textServices;
    // Null when the system has no spell checker.
    private SpellCheckerSession spellSession;

    private EntryListener listener;
    DividerItemDecoration dividerDecoration;
    /**
     * The no-argument Handler uses the creating thread's looper. It runs the delayed loading
     * indicator and the posted auto-open click. onPostExecute clears all of its pending callbacks.
     */
    Handler handler = new Handler();

    private AsyncTask searchTask;
    /**
     * Raised by each startSearch. Each task captures the value when it is built, and a task whose
     * value is now lower drops its results.
     */
    private int searchGeneration = 1;
    /**
     * The level of the last search started, 1 to 3. Clicks, back handling and onPostExecute read
     * it.
     */
    int searchMode = 1;
    /**
     * Keeps the arguments from being applied again on every later onResume.
     */
    boolean argsHandled = false;
    /**
     * True only while the posted auto-open click runs, so onEntryClicked routes that click to
     * selectFromSuggestion.
     */
    boolean selectingSuggestion = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hanziPattern = Pattern.compile("[\\x{3400}-\\x{9fff}]");
        textServices = (TextServicesManager) getContext().getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE);
        spellSession = textServices.newSpellCheckerSession(null, Locale.UK, this, true);
        adapter = new ResultsAdapter(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared before anything is inflated. In modal mode only the done item is
        // shown; otherwise this fragment adds no items.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);

        if (modalMode) {
            for (int i = 0; i < menu.size(); i++)
                menu.getItem(i).setVisible(false);
            inflater.inflate(R.menu.actionbar_modal_content, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the item first. The done item is used here only in modal mode.
        boolean used = super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.done) {
            if (modalMode) {
                closeFragment();
                used = true;
            }
        }

        return used;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_item_list_fastscroll, container, false);

        resultsList = rootView.findViewById(R.id.list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        resultsList.setLayoutManager(linearLayoutManager);
        resultsList.setAdapter(adapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(resultsList.getContext(), DividerItemDecoration.VERTICAL);
        FastScroller fastScroller = rootView.findViewById(R.id.fastscroll);
        fastScroller.setRecyclerView(resultsList);
        resultsList.addItemDecoration(dividerItemDecoration);
        // Kept so onPostExecute can remove it for string lists and add it back for block lists
        // without adding it twice.
        dividerDecoration = dividerItemDecoration;

        DictionaryManager manager = ((MainActivity) getActivity()).getSettings();
        if (manager != null) {
            // A backgroundColor pref of 1 gives the list a sepia background. Any other value, or
            // no settings, keeps the layout's colour.
            if (manager.getIntPref("backgroundColor") == 1)
                resultsList.setBackgroundColor(getResources().getColor(R.color.sepia));
        }

        return rootView;
    }

    // These are spell-checking suggestions for words, mostly misspellings.
    // Only suggestions that have dictionary entries are shown, then the search-online row.
    @Override
    public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] results) {
        // Only the first suggestion set of the first sentence is read. This matches the single
        // TextInfo that onPostExecute sends.
        if (results != null && results.length > 0 && results[0].getSuggestionsCount() > 0) {
            ArrayList<String> strings = new ArrayList<>();
            SentenceSuggestionsInfo info = results[0];
            SuggestionsInfo sugInfo = info.getSuggestionsInfoAt(0);
            DictionaryManager manager = ((MainActivity) getActivity()).getSettings();

            for (int j = 0; j < sugInfo.getSuggestionsCount(); j++) {
                String suggestion = sugInfo.getSuggestionAt(j);
                // Each suggestion is looked up with a trailing space and no task. For example,
                // five suggestions of which two have results give a list of those two followed by
                // the search-online row.
                String []results_i = manager.getIFormSuggestions(suggestion + " ", null);

                if (results_i != null && results_i.length > 0) {
                    strings.add(suggestion);
                }
            }
            // Added even when no suggestion matched, so the user can still search online.
            strings.add("MISSPELLING_INTERNET_LINK");
            adapter.setStrings(strings);
        }
    }

    @Override
    public void onGetSuggestions(SuggestionsInfo[] results) {
    }

    // Handle the fragment arguments on the first resume.
    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).setBackHandler(this);

        if (!argsHandled) {
            if (getArguments() != null) {
                String childDict = getArguments().getString("child_colloc_dict");
                String childTitle = getArguments().getString("child_colloc_word");

                // Both arguments must be present. Otherwise nothing is searched here, and the list
                // waits for setQuery.
                if (childDict != null && childTitle != null) {
                    word = childTitle;
                    collocDict = childDict;
                    isChild = true;
                    backToSearch = false;
                    // isChild makes the mode 3 search group collocations instead of setting
                    // hasChildren.
                    search(3);
                }

                if (getArguments().getBoolean("modal")) {
                    setHasOptionsMenu(true);
                    modalMode = true;
                }
            }

            argsHandled = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity) getActivity()).setBackHandler(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The session is null when no spell checker exists, so it is closed only when it was
        // opened.
        if (spellSession != null)
            spellSession.close();
    }

    /**
     * Builds the search parameters for the given search mode and starts the search.
     */
    private void search(int mode) {
        DictInfo info = new DictInfo();

        if (getActivity() == null)
            return;

        DictionaryManager manager = ((MainActivity) getActivity()).getSettings();

        // With a pending default dictionary, a mode 1 search is turned into a mode 2 search for
        // the query's first suggestion. If the query has no suggestions, the default dictionary is
        // dropped and the search stays in mode 1.
        if (defaultDict != null && mode < 2) {
            String results[] = manager.getIFormSuggestions(query, null);
            if (results.length > 0) {
                word = results[0];
                mode = 2; // Fall through to other handling
            } else {
                // Clear default search dict if no results found
                defaultDict = null;
            }
        }

        // Mode 1 searches the typed query. Modes 2 and 3 search the chosen word.
        info.query = mode == 1 ? query : word;
        // Modes 2 and 3 always set isRequired. Mode 1 sets it only for a non-empty query with
        // lastFulltext on. Otherwise doInBackground decides between a full search and suggestions.
        if (mode > 1 || mode == 1 && info.query != null && info.query.length() > 0 && manager.getBoolPref("lastFulltext")) {
            info.isRequired = true;

            if (mode == 1) {
                info.isSearchable = true;

                if (!manager.getBoolPref("lastFulltext"))
                    info.hasChildren = true;
                else
                    info.isSection = true;
            }

            // Mode 3 adds the parent entry's dictionary, word and homnum so the search is limited
            // to that entry.
            if (mode > 2) {
                info.parentDict = collocDict;
                info.parentWord = entryWord;
                info.level = entryIndex;

                if (this.isChild)
                    info.groupCollocations = true;
                else
                    info.hasChildren = true;

                info.excludeShort = this.excludeShort;

                // In the context of colloc searches, the forced title is the entry
                info.forcedTitle = word;

                // Quick hack to fix using plurals in collocution searches
                if (info.parentDict != null && info.parentDict.equals("olect")) {
                    // The olect lookups are cut back to a singular form: "vetoes" becomes "veto",
                    // "heroes" becomes "hero" and "tempos" becomes "tempo". Other words ending in
                    // "oes" are left unchanged.
                    if (info.query.endsWith("oes")) {
                        if (info.query.equals("vetoes") || info.query.equals("heroes"))
                            info.query = info.query.substring(0, info.query.length() - 2);
                    } else if (info.query.equals("tempos")) {
                        info.query = info.query.substring(0, info.query.length() - 1);
                    }
                }
            }
        }

        // The default dictionary is used for one search only: it rides along as info.defaultDict and
        // is cleared here so later searches don't auto-open an entry again.
        if (defaultDict != null) {
            info.defaultDict = defaultDict;
            defaultDict = null;
        }

        // The full-text tabs appear only at the top level.
        adapter.setShowFulltextTabs(mode == 1);
        // Set before the task starts, so onPostExecute and any click that follows read the new
        // level.
        searchMode = mode;
        startSearch(info);
    }

    private void startSearch (DictInfo info) {
        // The generation is raised before the old task is cancelled. An older task that still
        // reaches onPostExecute then fails the generation check and changes nothing.
        searchGeneration++;
        if (searchTask != null)
            searchTask.cancel(true);

        // execute runs on AsyncTask's shared serial executor. A new task can wait until the
        // cancelled one's doInBackground returns.
        searchTask = new SearchResultsFragment.SearchTask().execute(info);
    }

    public void searchFulltext() {
        search(1);
    }

    @Override
    public void onFulltextToggled() {
        // Repeats the current level so the toggled lastFulltext pref is applied to the same query
        // or word.
        search(searchMode);
    }

    @Override
    public CharSequence getStringAt(int position) {
        // Used when the adapter was given only a count (setStringCount). The rows are then fetched
        // by index from the full list.
        CharSequence str = ((MainActivity) getActivity()).getSettings().getIFormAt(position);
        return str;
    }

    @Override
    public void onStringClicked(CharSequence str) {
        if (listener != null)
            listener.clearSelection();

        // If the result is "MISSPELLING_INTERNET_LINK", search the internet using the query.
        if (str.equals("MISSPELLING_INTERNET_LINK")) {
            try {
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY, query);
                startActivity(intent);
            } catch (Exception ex) {

            }
            return;
        }

        // Search for the selected string.
        word = str.toString();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Reading the default dictionary makes the mode 2 search below open that dictionary's
        // first head entry on its own.
        defaultDict = prefs.getString("defaultInternalDict", null);
        if (defaultDict.equals("none"))
            defaultDict = null;

        search(2);
    }

    @Override
    public void onBookmarkClicked(BookmarkItem item) {

    }

    @Override
    public void onBookmarkSelected(BookmarkItem item) {

    }

    @Override
    public void onEntryBound(ProductInfo info) {
        ((MainActivity) getActivity()).getSettings().loadEntryDetails(info);
    }

    // When a result is clicked.
    @Override
    public void onEntryClicked(ArrayList<ProductInfo> entries, int position) {
        // Get the object that was clicked.
        ProductInfo info = entries.get(position);
        DictionaryManager manager = ((MainActivity) getActivity()).getSettings();

        // Collocation and olect entries open a sub-list search.
        if (searchMode <= 2 && ((info.dictId.equals("olect") && info.hasDuplicates) || (info.dictId.equals("colloc") && (info.size > 0 || info.hasDuplicates)))) {
            if (searchMode == 1)
                word = manager.getBoolPref("lastFulltext") ? info.iform : query;

            collocDict = info.dictId;
            entryWord = info.subtitle; // e.g. ˈparent
            // A "dr" entry that is neither selected nor free searches without a parent word.
            if (info.code != null && info.code.equals("dr") && !info.selected && !info.free)
                entryWord = "";
            entryIndex = info.homnum;
            if (listener != null)
                listener.clearSelection();

            // No code gives false. Any code other than "sh" gives true, so "dr" gives true and
            // "sh" gives false.
            if (info.code == null)
                excludeShort = false;
            else
                excludeShort = !info.code.equals("sh");
            backToSearch = searchMode == 1;
            search(3);
        } else {
            if (listener != null)
                listener.clearResults();

            if (listener != null) {
                // A modal list closes before the entry is handed on.
                if (modalMode)
                    closeFragment();
                // The auto-open click sends the whole head list. An olect entry in a sub-list gets
                // its list and position, an olect entry elsewhere gets an empty list at position
                // 0, and any other entry is shown alone.
                if (selectingSuggestion)
                    listener.selectFromSuggestion(info, entries, position);
                else if (info.dictId.equals("olect") && searchMode == 3)
                    listener.showEntryInList(info, entries, position);
                else if (info.dictId.equals("olect"))
                    listener.showEntryInList(info, new ArrayList<ProductInfo>(), 0);
                else
                    listener.showEntry(info);
            }
        }
    }

    @Override
    public boolean handleBack() {
        // Mode 3 goes to mode 1 when it was opened from mode 1, and to mode 2 otherwise. Mode 2
        // goes to mode 1. In mode 1 it returns false, so the activity handles back itself.
        if (searchMode > 1) {
            // In the the case of selection from search results, rather than sub-search, take back to primary context
            if (searchMode == 3 && backToSearch)
                search(1);
            else
                search(searchMode - 1);
            return true;
        }

        return false;
    }

    private void closeFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The same animation is given for enter and exit, and a removal uses only the exit
        // animation.
        transaction.setCustomAnimations(R.anim.slide_up_rev, R.anim.slide_up_rev);
        transaction.remove(this);

        // 最後將修改進行提交
        transaction.commit();
    }

    /**
     * Implemented by the host, which shows or selects the entries this list hands over.
     */
    interface EntryListener {
        void selectFromSuggestion(ProductInfo info, ArrayList<ProductInfo> entryList, int position);
        void clearResults();
        void showEntry(ProductInfo info);
        void showEntryInList(ProductInfo entry, ArrayList<ProductInfo> entryList, int position);
        void clearSelection();
    }

    void setListener(EntryListener listener) {
        this.listener = listener;
    }

    public void setQuery(String query) {
        // A search runs only when the query changes, or when either side is null. For example,
        // setQuery("cat") twice searches once.
        if (this.query == null || query == null || !query.equals(this.query)) {
            this.query = query;
            search(1);
        }
    }

    /**
     * Returns either ResultsBlock groups, a string list (suggestions or the search-online row), or
     * null when the list shows nothing or a count.
     */
    private class SearchTask extends AsyncTask<DictInfo, Void, ArrayList<ProductInfo>> {
        /**
         * Set only for an empty query. It holds the number of iforms so the adapter can page
         * through the full list.
         */
        int fallbackCount = 0;
        int generation;
        String autoOpenDict = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Don't show progress wheel if search complete within 300ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adapter == null)
                        return;
                    adapter.setLoading(true);
                }
            }, 300);
        }

        public SearchTask() {
            // Built on the calling thread right after startSearch raises the counter, so the task
            // captures the newest generation.
            generation = searchGeneration;
        }

        @Override
        protected ArrayList doInBackground(DictInfo... params) {
            DictInfo info = params[0];

            // Returns null when the fragment is no longer attached to an activity.
            if (getActivity() == null)
                return null;

            DictionaryManager manager = ((MainActivity) getActivity()).getSettings();
            autoOpenDict = info.defaultDict;

            // A full search runs when the search is required, when the query has a CJK ideograph,
            // or when lastFulltext is on. For example, "粕" is searched in full with the pref off,
            // while "cat" gets suggestions.
            if (info.isRequired || (info.query != null && ((hanziPattern.matcher(info.query).find()) || info.query.length() > 0 && manager.getBoolPref("lastFulltext")))) {
                ArrayList entryList = manager.search(info.parentDict, info, this);
                // An empty result becomes the single search-online row. onPostExecute then takes
                // the string path and asks the spell checker.
                if (entryList.size() == 0) {
                    entryList = new ArrayList<>();
                    entryList.add("MISSPELLING_INTERNET_LINK");
                }

                return entryList;
            }

            if (info.query != null && info.query.length() != 0) {
                // Misspelling suggestions are tried only when there are no iform suggestions.
                String[] results = manager.getIFormSuggestions(info.query, this);
                // Try misspelling suggestions if there are no iForm suggestions.
                if (results == null || results.length == 0)
                    results = manager.getMisspellingSuggestions(info.query);

                if (results != null && results.length != 0) {
                    ArrayList<String> strings = new ArrayList<>();
                    for (int i = 0; i < results.length; i++) {
                        strings.add(results[i]);
                    }
                    return strings;
                }
            } else {
                // An empty query lists every iform by count instead of returning strings.
                fallbackCount = manager.getIFormCount();
                return null;
            }

            // A query with no suggestions of any kind leaves the list empty with no header.
            return null;
        }

        // Handle the results of the search.
        @Override
        protected void onPostExecute(ArrayList entries) {
            // The results are dropped when a newer search has started or the view no longer
            // exists.
            if (generation < searchGeneration || adapter == null || resultsList == null)
                return;

            // Clears the reference only when this task is still the current one, so a newer task
            // is not forgotten.
            if (this == searchTask)
                searchTask = null;

            // Remove pending ui updates.
            handler.removeCallbacksAndMessages(null);

            // Remove the loading wheel.
            adapter.setLoading(false);
            adapter.setShowCollapse(false);
            // Removed for every result. Only block lists add it back.
            resultsList.removeItemDecoration(dividerDecoration);

            // Display any results.
            if (entries != null && entries.size() != 0) {
                Object obj = entries.get(0);
                if (obj instanceof String) {
                    adapter.setHeaderMode(ResultsAdapter.HeaderMode.HeaderModeFullOnly);
                    adapter.setStrings(entries);
                    // A list with the search-online row had no match: the spell checker is asked too.
                    if (spellSession != null && searchMode == 1 && entries.contains("MISSPELLING_INTERNET_LINK"))
                        spellSession.getSentenceSuggestions(new TextInfo[] { new TextInfo(query) }, 5);
                } else if (obj instanceof ResultsBlock) {
                    resultsList.addItemDecoration(dividerDecoration);

                    // Store important info of the first block at this level
                    ResultsBlock first = (ResultsBlock) obj;

                    // If at top level (primary menu), collapse all results by making the heading invisible
                    if (searchMode <= 2) {
                        // At modes 1 and 2 each block gets a collapse key from its first entry's
                        // dictId, e.g. "colloc" gives "DICT_HIDDEN_COLLOC". Empty blocks keep a
                        // null key.
                        for (int i = 0; i < entries.size(); i++) {
                            ResultsBlock block = (ResultsBlock) entries.get(i);
                            block.collapseKey = null;
                            if (block.entries.size() > 0)
                                block.collapseKey = "DICT_HIDDEN_" + block.entries.get(0).dictId.toUpperCase();
                        }
                    }

                    adapter.setResults(entries);

                    DictionaryManager manager = ((MainActivity) getActivity()).getSettings();

                    // Show header if appropriate
                    if (searchMode == 2) {
                        // Mode 2 uses the EN header. Mode 1 uses HZ when the first entry has
                        // searchText, EN for a non-empty full-text query, and no header otherwise.
                        // Mode 3 has no header.
                        adapter.setHeaderMode(ResultsAdapter.HeaderMode.HeaderModeEN);
                    } else if (searchMode == 1 && first.entries.size() > 0 && first.entries.get(0).searchText != null) {
                        adapter.setHeaderMode(ResultsAdapter.HeaderMode.HeaderModeHZ);
                    } else if (searchMode == 1 && first.entries.size() > 0 && query.length() > 0 && manager.getBoolPref("lastFulltext")) {
                        adapter.setHeaderMode(ResultsAdapter.HeaderMode.HeaderModeEN);
                    } else {
                        adapter.setHeaderMode(ResultsAdapter.HeaderMode.HeaderModeNone);
                    }

                    // Sub-lists (mode 3) put subtitles below; child sub-lists keep them on the right
                    adapter.setCompactMode(searchMode == 3, isChild);

                    // Collapsing is offered only at modes 1 and 2, matching the keys set above.
                    adapter.setShowCollapse(searchMode <= 2);
                }
            } else {
                // With a count the full iform list is shown with its header. Otherwise the list is
                // emptied.
                if (fallbackCount > 0) {
                    adapter.setHeaderMode(ResultsAdapter.HeaderMode.HeaderModeFullOnly);
                } else {
                    adapter.setHeaderMode(ResultsAdapter.HeaderMode.HeaderModeNone);
                }

                // Show the iForm list if there is one.
                if (fallbackCount > 0)
                    adapter.setStringCount(fallbackCount);
                else
                    adapter.setStrings(null);
            }
            adapter.notifyDataSetChanged();

            // With a default dictionary set, automatically open the first head entry of that dictionary
            if (autoOpenDict != null) {
                // Finds the first head block whose first entry belongs to the default dictionary
                // and is not subsOnly.
                for (int i = 0; i < entries.size(); i++) {
                    if ((entries.get(i) instanceof ResultsBlock)) {
                        ResultsBlock block = (ResultsBlock) entries.get(i);
                        if (block.entries.size() >  0 && block.type == ResultsBlock.ResultsBlockType.ResultsBlockTypeHead && block.entries.get(0).dictId.equals(autoOpenDict) && !block.entries.get(0).subsOnly) {
                            final ArrayList<ProductInfo> allHeads = new ArrayList<>();
                            allHeads.addAll(block.entries);

                            // The chosen block's entries come first, then the other non-empty head
                            // blocks in list order. Head blocks A, B (chosen) and C give B, A, C,
                            // with position 0 being B's first entry.
                            for (int j = 0; j < entries.size(); j++) {
                                // Include the entries of all other head blocks
                                if (j == i || ((ResultsBlock) entries.get(j)).type != ResultsBlock.ResultsBlockType.ResultsBlockTypeHead || ((ResultsBlock) entries.get(j)).entries.size() == 0)
                                    continue;
                                allHeads.addAll(((ResultsBlock) entries.get(j)).entries);
                            }

                            // Posted so the click runs after this adapter update;
                            // selectingSuggestion routes this one click to selectFromSuggestion.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    selectingSuggestion = true;
                                    ((MainActivity)getActivity()).getSettings().loadEntryDetails(allHeads.get(0));
                                    onEntryClicked(allHeads, 0);
                                    selectingSuggestion = false;
                                }
                            });

                            // Only the first matching block is opened.
                            break;
                        }
                    }
                }
            }
        }
    }

}
