/*
 * Shows a filterable list of saved items for one dictionary list and opens the chosen item in a
 * DictEntryFragment. The list's settings come from fragment arguments read in onCreate.
 * refreshEntries asks DictionaryManager for rows, drops rows whose word status is switched off in
 * the filter dialog, and hands the rest to the adapter. It runs on the first resume, on every
 * query change and when the filter dialog's Done is pressed. When the SearchView gains focus, the
 * info and filter actions give way to a cancel action. Clicking a row builds either a file
 * reference URI or an https entry URI with highlight parameters, then replaces the content
 * container and adds the change to the back stack.
 */
package hk.com.belvimex.dicts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.futuremind.recyclerviewfastscroll.FastScroller;

import java.util.ArrayList;

public class ListFragment extends Fragment implements ResultsAdapter.ResultsListener {
    /**
     * Created in onCreate and attached to the RecyclerView in onCreateView. refreshEntries is the
     * only place that replaces its rows.
     */
    ResultsAdapter adapter;

    RecyclerView recyclerView;

    /**
     * The list currently shown, after filtering. It is null until the first refreshEntries.
     * onCreateOptionsMenu checks it before restoring a query, and onBookmarkClicked builds its hit
     * list from it.
     */
    ArrayList<BookmarkItem> entries;

    /**
     * Assigned in onCreateOptionsMenu, so resetSearchActions, showSearchActions and
     * updateFilterIcon must not run before the menu exists.
     */
    MenuItem searchMenuItem, infoMenuItem, filterMenuItem, cancelMenuItem;
    Drawable filterIconOff, filterIconOn;
    /**
     * All three start true, so nothing is hidden at first. The filter dialog toggles them, but
     * they only reach the list and the icon when Done is pressed.
     */
    private boolean showLearned = true, showUnlearned = true, showUncategorized = true;

    private SearchView searchView;
    /**
     * Set once in onCreate from the arguments. A null searchText hides the search UI; the value
     * "display" makes refreshEntries pass false as its last query argument.
     */
    private String dictId, dictType, dictSubtype, searchText, infoRef, alertText, listTitle;
    /**
     * Becomes true after the first refreshEntries in onResume, so later resumes keep the current
     * list instead of querying again.
     */
    private boolean alwaysShowPs, loaded;
    /**
     * The last query that refreshEntries applied. onCreateOptionsMenu puts it back into the newly
     * inflated SearchView.
     */
    String queryText;

    /**
     * Pixel widths worked out in onCreateOptionsMenu: the first is used while idle, the second
     * while the search view is focused.
     */
    private int searchWidthWithInfo, searchWidthNoInfo;


    /**
     * Returns the action bar to its idle state. The info item comes back only if there is alert
     * text or an info reference to show.
     */
    private void resetSearchActions() {
        cancelMenuItem.setVisible(false);
        filterMenuItem.setVisible(true);
        infoMenuItem.setVisible(alertText != null || infoRef != null);
        searchView.setMaxWidth(searchWidthWithInfo);
    }

    /**
     * Drops focus first, then restores the idle actions. Making the view unfocusable afterwards
     * stops it from taking focus again at once; the focus listener makes it focusable again after
     * focus is lost.
     */
    private void cancelSearch() {
        searchView.clearFocus();
        resetSearchActions();
        searchView.setFocusable(false);
    }

    /**
     * Called when the search view gains focus: only cancel stays visible, and the search view gets
     * the focused width.
     */
    private void showSearchActions() {
        cancelMenuItem.setVisible(true);
        infoMenuItem.setVisible(false);
        filterMenuItem.setVisible(false);
        searchView.setMaxWidth(searchWidthNoInfo);
    }

    /**
     * Rebuilds entries from settings and pushes them to the adapter. If settings is null it
     * returns early, leaving both the adapter and queryText unchanged.
     */
    private void refreshEntries() {
        DictionaryManager settings = ((MainActivity)getActivity()).getSettings();
        if (settings ==null) return;
        ArrayList<BookmarkItem> result;
        // Filter by the query text only when searching is enabled and a query is entered
        if (searchText==null || searchView == null || searchView.getQuery() == null || searchView.getQuery().length() == 0) {
            result = settings.queryListItems(dictId, dictType, dictSubtype, null, false);
        } else {
            // The last argument is true unless searchText is exactly "display". For example,
            // searchText "head" with query "ab" passes true.
            result = settings.queryListItems(dictId, dictType, dictSubtype, searchView.getQuery().toString(), !searchText.equals("display"));
        }
        entries = new ArrayList<>();
        if (result != null) {
            for (int i=0; i<result.size(); i++) {
                BookmarkItem item = result.get(i);
                int status;
                // Items with a non-empty subKey are looked up by the prefixed id, others by the
                // bare entryId.
                if (item.subKey != null && item.subKey.length() > 0) {
                    status = settings.getWordStatusCode(settings.withIdPrefix(item.entryId, item.subKey));
                } else {
                    status = settings.getWordStatusCode(item.entryId);
                }
                // A row is skipped only when its status matches one of the three known codes and
                // that category is switched off. Rows with any other status code are always kept.
                if ( (status == ProductFlags.statusLearned && !showLearned) || (status == ProductFlags.statusUnlearned && !showUnlearned) || (status == ProductFlags.statusUncategorized && !showUncategorized)) continue;
                entries.add(item);
            }
        }
        adapter.setBookmarks(entries);
        // Saved so that a recreated options menu can restore the same query text.
        if (searchView != null) queryText = searchView.getQuery().toString();
    }

    /**
     * Shows the "off" funnel only when all three categories are shown. Hiding any one of them
     * switches to the "on" funnel.
     */
    private void updateFilterIcon() {
        filterMenuItem.setIcon(showLearned && showUncategorized && showUnlearned ? filterIconOff : filterIconOn);
    }


    /**
     * The text for position pos is read from settings.getIFormAt, not from the adapter's rows.
     */
    @Override
    public CharSequence getStringAt(int pos) {return ((MainActivity)getActivity()).getSettings().getIFormAt(pos);}

    /**
     * Called as the adapter binds a row: it asks settings to load that entry's details.
     */
    @Override
    public void onEntryBound(ProductInfo entry) {
        ((MainActivity)getActivity()).getSettings().loadEntryDetails(entry);
    }

    @Override
    public void onBookmarkClicked(BookmarkItem entry) {
        // A subscriber-only row opens nothing and only shows the notice dialog.
        if (entry.subsOnly) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.subscriber_only_title);
            builder.setMessage(R.string.subscriber_only_text);
            builder.setPositiveButton(R.string.dict_verifycode_ok, null);
            builder.show();
            return;
        }
        // "reflink:" ids open a local reference page with the 8-character prefix cut. For example,
        // "reflink:abc" with subKey "x" gives path reference/abc with fragment x.
        if (entry.entryId.startsWith("reflink:")) {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("file");
            builder.path("reference/"+entry.entryId.substring(8));
            builder.fragment(entry.subKey);
            DictEntryFragment dictEntryFragment= new DictEntryFragment();
            dictEntryFragment.setArguments(new Bundle());
            dictEntryFragment.getArguments().putBoolean("no_swipe", true);
            dictEntryFragment.getArguments().putParcelable("uri", builder.build());
            dictEntryFragment.getArguments().putString("dictid", dictId);
            dictEntryFragment.getArguments().putBoolean("no_done", true);
            FragmentTransaction fragTran = getFragmentManager().beginTransaction();
            fragTran.replace(R.id.content, dictEntryFragment);
            fragTran.addToBackStack(null);
            fragTran.commit();
        } else {
            // Builds an entry URI with scheme https, authority "e" and path "/", carrying the dict
            // id and the row heading. The branches below add the entry id and highlight
            // parameters.
            DictionaryManager settings = ((MainActivity) getActivity()).getSettings();
            Uri.Builder b = new Uri.Builder();
            b.scheme("https");
            b.authority("e");
            b.path("/");
            b.appendQueryParameter("dictid", dictId);
            b.appendQueryParameter("display_head", entry.heading);
            String eid = entry.entryId;
            String eidString = null;
            String highlightId = eid;
            boolean isEid = false;
            // Only for oalecd9, an id that settings maps to an eid is shown by that eid and
            // highlighted as e_id. The row's own forceParent and parentIdPv win over the mapped
            // values when set.
            if (dictId.equals("oalecd9")) {
                String mappedEid = settings.getEid(dictId, eid);
                if (mappedEid != null) {
                    eidString = entry.forceParent != null ? entry.forceParent : mappedEid;
                    if (entry.parentIdPv != null) highlightId = entry.parentIdPv;
                    eid = mappedEid;
                    isEid = true;
                }
            }
            // For obedec, ids without a known entry are rewritten to the "_..._1" form
            if (dictId.equals("obedec")) {
                int uid = settings.getUidOfEntry(dictId, eid);
                if (uid < 0) eid = "_"+eid.replace("_e", "")+"_1";
            }

            // Not consulted for oalecd9. A non-null result supplies the entryidstring at index 0
            // and the highlight type at index 1.
            String[] hwEntry = dictId.equals("oalecd9") ? null : settings.getSubentry(dictId, eid);
            // Highlight precedence: subentry first, then mapped eid, then the subKey.
            if (hwEntry != null) {
                b.appendQueryParameter("entryidstring", hwEntry[0]);
                b.appendQueryParameter("highlight_type", hwEntry[1]);
                b.appendQueryParameter("highlight_id", eid);
            } else if (isEid) {
                b.appendQueryParameter("entryidstring", eidString);
                b.appendQueryParameter("highlight_type", "e_id");
                b.appendQueryParameter("highlight_id", highlightId);
            } else {
                b.appendQueryParameter("entryidstring", eid);
                if (entry.subKey != null) {
                    // A highlight is added only for a subKey of exactly two colon parts with a
                    // listed prefix. For example, "pv:12" gives type pv and id 12, while "pv:1:2"
                    // or "xx:1" adds none.
                    String[] refComp = entry.subKey.split(":");
                    if (refComp.length == 2 && (refComp[0].equals("dr") || refComp[0].equals("dre")  || refComp[0].equals("id")  || refComp[0].equals("n-g") || refComp[0].equals("n") || refComp[0].equals("pv"))) {
                        b.appendQueryParameter("highlight_type", refComp[0]);
                        b.appendQueryParameter("highlight_id", refComp[1]);
                    }
                }
            }
            // Only list types s, r and g add an extra highlight. The subtype "can" is sent as
            // "can,espcan"; any other subtype is sent unchanged.
            if (dictType.equals("s") || dictType.equals("r") || dictType.equals("g")) {
                b.appendQueryParameter("addlhighlight", dictType);
                b.appendQueryParameter("addlhighlightsub", dictSubtype.equals("can") ? "can,espcan" : dictSubtype);
            }
            DictEntryFragment dictFrag = new DictEntryFragment();
            dictFrag.setArguments(new Bundle());
            dictFrag.getArguments().putParcelable("uri", b.build());
            dictFrag.getArguments().putBoolean("no_done", true);
            // A hit list is attached only when the clicked row is in the current list.
            // Subscriber-only rows are removed first, so the index counts only rows that can be
            // opened. For example, with [A (subsOnly), B, C] and C clicked, the list is [B, C] and
            // the index is 1.
            if (entries.contains(entry)) {
                ArrayList<BookmarkItem> result = new ArrayList<>();
                for (int i=0; i<entries.size(); i++) if (!entries.get(i).subsOnly) result.add(entries.get(i));
                dictFrag.showHits(result, result.indexOf(entry));
            }

            FragmentTransaction fragTran = getFragmentManager().beginTransaction();
            fragTran.replace(R.id.content, dictFrag);
            fragTran.addToBackStack(null);
            fragTran.commit();
        }
    }

    /**
     * Not used by this list; rows report clicks through onBookmarkClicked.
     */
    @Override
    public void onEntryClicked(ArrayList<ProductInfo> entries, int position) {

    }

    /**
     * Reads every setting from the arguments, so the fragment must be created with an arguments
     * Bundle. Details in the adapter follow the "alwaysps" flag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dictId=getArguments().getString("dict");
        dictType=getArguments().getString("type");
        dictSubtype=getArguments().getString("subtype");
        searchText=getArguments().getString("search");
        infoRef=getArguments().getString("inforef");
        alertText=getArguments().getString("alerttext");
        listTitle=getArguments().getString("title");
        alwaysShowPs=getArguments().getBoolean("alwaysps");

        adapter = new ResultsAdapter(this);
        adapter.enableNotes(true);
        adapter.setShowDetails(alwaysShowPs);
    }

    @Override
    public void onStringClicked(CharSequence word) {}

    /**
     * Clears the menu first so that no actions left from another screen stay next to this list's
     * actions.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.actionbar_list_search, menu);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Uses the shorter screen side, so the widths stay the same in both orientations. For
        // example, with 1080 by 1920 pixels at density 3, width is 1080: with info, the idle width
        // is 1080 - 330 = 750; the focused width is 1080 - 270 = 810.
        int width = Math.min(metrics.widthPixels, metrics.heightPixels);
        float dens = getResources().getDisplayMetrics().density;
        if (alertText != null || infoRef != null) {
            searchWidthWithInfo = (int)(width - (110*dens));
        } else {
            searchWidthWithInfo = width;
        }
        searchWidthNoInfo = (int)(width - (90*dens));

        searchMenuItem = menu.findItem(R.id.main_search);
        searchView = (SearchView)searchMenuItem.getActionView();
        // Restores the last query only after a refresh has run. The query listener is attached
        // further down, so this restore does not itself call refreshEntries.
        if (queryText != null && entries != null) {
            searchView.setQuery(queryText, false);
        }
        searchView.setBackgroundResource(R.drawable.search_background_inset);
        cancelMenuItem = menu.findItem(R.id.cancel);
        infoMenuItem = menu.findItem(R.id.main_info);
        filterMenuItem = menu.findItem(R.id.main_filter);
        // mutate() gives each icon its own drawable state, so the white tint does not change other
        // users of the same drawable resource.
        filterIconOff = getResources().getDrawable(R.drawable.ic_funnel_off);
        filterIconOff.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        filterIconOn = getResources().getDrawable(R.drawable.ic_funnel_on);
        filterIconOn.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        updateFilterIcon();
        infoMenuItem.setVisible(alertText != null || infoRef != null);
        // Without searchText the search item is hidden and no search listeners are attached.
        if (searchText == null) {
            searchMenuItem.setVisible(false);
        } else {
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        showSearchActions();
                    } else {
                        // Makes the view focusable again when focus is lost, so that a later tap
                        // can focus it after cancelSearch turned focus off.
                        v.setFocusable(true);
                    }
                }
            });
            searchView.setIconifiedByDefault(false);
            searchView.setMaxWidth(searchWidthWithInfo);
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    resetSearchActions();
                    return false;
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each change to the text queries settings again, including clearing the text,
                    // which lists the unfiltered rows.
                    refreshEntries();
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting only drops focus, since the list already matches the text.
                    // Returning true marks the submit as handled.
                    searchView.clearFocus();
                    return true;
                }
            });
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_item_list_fastscroll, container, false);

        // Set the adapter
        recyclerView= view.findViewById(R.id.list);

        // Items are laid out vertically in a single list, with a fast scroller tied to the same
        // RecyclerView and a divider between rows.
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
        setHasOptionsMenu(true);
        FastScroller fastScroller = view.findViewById(R.id.fastscroll);
        fastScroller.setRecyclerView(recyclerView);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        return view;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For the info item, infoRef is checked before alertText: a reference page opens if there
        // is one, and otherwise the alert text is shown in a dialog.
        if (item.getItemId() == R.id.cancel) {
            cancelSearch();
            return true;
        }
        if (item.getItemId() == R.id.main_info) {
            if (infoRef != null) {
                Uri.Builder b = new Uri.Builder();
                b.scheme("file");
                b.path("reference/"+infoRef);
                DictEntryFragment dictEntryFragment= new DictEntryFragment();
                dictEntryFragment.setArguments(new Bundle());
                dictEntryFragment.getArguments().putParcelable("uri", b.build());
                dictEntryFragment.getArguments().putString("dictid", dictId);
                dictEntryFragment.getArguments().putBoolean("no_swipe", true);
                dictEntryFragment.getArguments().putBoolean("no_done", true);
                FragmentTransaction fragTran = getFragmentManager().beginTransaction();
                fragTran.replace(R.id.content, dictEntryFragment);
                fragTran.addToBackStack(null);
                fragTran.commit();
                return true;
            }
            if (alertText != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(alertText);
                builder.show();
                return true;
            }
        }
        // Builds a three-item checklist whose order (learned, unlearned, uncategorized) matches
        // both checkedItems and the which indexes in the click listener.
        if (item.getItemId() == R.id.main_filter) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.book_filter);
            ArrayList<CharSequence> itemsArray = new ArrayList<>();
            DictionaryManager settings = ((MainActivity)getActivity()).getSettings();
            // Each label starts with a star. The colour span covers only the first character, so
            // the star alone takes the status colour from settings.
            SpannableString learnedLabel = new SpannableString("\u2605 " + getString(R.string.book_filterlearned));
            SpannableString unlearnedLabel = new SpannableString("\u2605 " + getString(R.string.book_filterunlearned));
            SpannableString uncategorizedLabel = new SpannableString("\u2605 " + getString(R.string.book_filteruncategorized));
            learnedLabel.setSpan(new ForegroundColorSpan(settings.stateColor(ProductFlags.statusLearned)), 0, 1, 0);
            unlearnedLabel.setSpan(new ForegroundColorSpan(settings.stateColor(ProductFlags.statusUnlearned)), 0, 1, 0);
            uncategorizedLabel.setSpan(new ForegroundColorSpan(settings.stateColor(ProductFlags.statusUncategorized)), 0, 1, 0);
            itemsArray.add(learnedLabel);
            itemsArray.add(unlearnedLabel);
            itemsArray.add(uncategorizedLabel);
            boolean[] checkedItems = new boolean[] {showLearned, showUnlearned, showUncategorized};
            CharSequence[] items = new CharSequence[itemsArray.size()];
            itemsArray.toArray(items);
            builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // Ticking a box flips the field at once, but the list and the icon
                                // only change in the Done handler.
                                if (which == 0) showLearned = !showLearned;
                                else if (which == 1) showUnlearned = !showUnlearned;
                                else if (which == 2) showUncategorized = !showUncategorized;
                            }
                        });
            builder.setPositiveButton(R.string.book_done, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    updateFilterIcon();
                                    refreshEntries();
                                }
                            });
            builder.show();
        }
        // The filter item and any item not handled above return false after their work.
        return false;
    }

    @Override
    public void onBookmarkSelected(BookmarkItem entry) {}

    @Override
    public void onFulltextToggled() {}

    @Override
    public void onPause() {
        super.onPause();

        // Hides the title on pause only when this list set one in onResume.
        if (listTitle != null) ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume loads rows. Later resumes keep the current entries and query.
        if (!loaded) {
            refreshEntries();
            loaded = true;
        }
        // A title is shown only for a list that has a title and no search.
        if (listTitle != null && searchText == null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(listTitle);
        }
    }
}
