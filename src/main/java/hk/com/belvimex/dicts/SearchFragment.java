/*
 * Runs the main search screen: a child DictEntryFragment fills the content area, and a
 * SearchResultsFragment in the search area stays hidden until the search view gains focus. Focus
 * shows the suggestions and a cancel action; cancel, close or loss of focus through closeSearch
 * hides them again. Choosing a suggestion closes the search and puts a new entry page in place of
 * the old one. The visible flag, set in onResume and cleared in onPause, makes showResults and
 * hideResults do nothing while the fragment is paused.
 */
package hk.com.belvimex.dicts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import org.json.JSONObject;

public class SearchFragment extends Fragment implements SearchResultsFragment.EntryListener {
    /**
     * Built once in onCreateView, first showing the newest history item or a welcome page;
     * showEntryInList later replaces it.
     */
    protected DictEntryFragment entryFragment;
    protected SearchResultsFragment suggestionFragment;
    private SearchView searchView;
    MenuItem searchMenuItem;
    MenuItem cancelMenuItem;

    /**
     * Pixel widths for the search view while suggestions are hidden and while they are shown.
     */
    int searchWidthWithInfo, searchWidthNoInfo;
    /**
     * Lets showResults call setQuery(null) on the suggestions only the first time they appear.
     */
    boolean firstShow = true;

    boolean visible = false;


    /**
     * Drops focus, hides the suggestions and makes the search view unfocusable; the focus listener
     * makes it focusable again after focus is lost.
     */
    private void closeSearch() {
        searchView.clearFocus();
        hideResults();
        searchView.setFocusable(false);
    }

    /**
     * Turns the entry page's menu edit mode off and fades the suggestions out. It does nothing
     * while paused.
     */
    private void hideResults() {
        if (!visible) return;
        entryFragment.setMenuEditMode(false);
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.hide(suggestionFragment);
        ft.commit();
        cancelMenuItem.setVisible(false);
        searchView.setMaxWidth(searchWidthWithInfo);
    }

    private void showResults() {
        if (!visible) return;
        if (firstShow) {
            suggestionFragment.setQuery(null);
            firstShow = false;
        }
        entryFragment.setMenuEditMode(true);
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.show(suggestionFragment);
        ft.commit();
        cancelMenuItem.setVisible(true);
        searchView.setMaxWidth(searchWidthNoInfo);
    }

    /**
     * Static so that other screens can show the same subscriber-only notice with their own
     * context.
     */
    public static void showSubscriberDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.subscriber_only_title);
        builder.setMessage(R.string.subscriber_only_text);
        builder.setPositiveButton(R.string.dict_verifycode_ok, null);
        builder.show();
    }

    @Override
    public void selectFromSuggestion(ProductInfo entry, ArrayList<ProductInfo> entryList, int position) {
        showEntryInList(entry, entryList, position);
    }

    @Override
    public void showEntryInList(ProductInfo entry, ArrayList<ProductInfo> entryList, int position) {
        // The entry opens only when entry.subsOnly is false. Otherwise the subscriber notice is
        // shown.
        if (!entry.subsOnly) {
            closeSearch();
            Uri.Builder b = DictEntryFragment.buildEntryUri(entry);
            b.appendQueryParameter("add_to_history", "1");
            // entryFragment is replaced, so later show/hide calls act on this new page.
            entryFragment = DictEntryFragment.newInstance(b.build());
            FragmentTransaction fragTran = getChildFragmentManager().beginTransaction();
            fragTran.replace(R.id.content, entryFragment);
            fragTran.commit();
        } else {
            showSubscriberDialog(getContext());
        }
    }
    @Override
    public void showEntry(ProductInfo entry) {
        showEntryInList(entry, null, 0);
    }

    /**
     * Empties the list on the current entry page by passing it an empty list at position 0.
     */
    @Override
    public void clearResults() {
        entryFragment.showEntries(new ArrayList<ProductInfo>(), 0, false);
    }

    @Override
    public void clearSelection() {
        searchView.clearFocus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }




    /**
     * The width here is widthPixels only. For example, 1080 pixels at density 3 gives 1080 - 480 =
     * 600 while idle and 1080 - 258 = 822 while showing suggestions.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.actionbar_main_search, menu);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        float dens = getResources().getDisplayMetrics().density;
        searchWidthWithInfo = (int)(width - (160*dens));
        searchWidthNoInfo = (int)(width - (86*dens));

        searchMenuItem = menu.findItem(R.id.main_search);
        searchView = (SearchView)searchMenuItem.getActionView();
        // If the menu gives no action view, one is inflated from a layout, and the focused width
        // loses a further 20 dp (60 pixels at density 3, so 822 becomes 762).
        if (searchView == null) {
            searchView = (SearchView) getLayoutInflater().inflate(R.layout.search_view, null);
            searchMenuItem.setActionView(searchView);
            searchWidthNoInfo = (int)(searchWidthNoInfo - 20*dens);
        }
        cancelMenuItem = menu.findItem(R.id.cancel);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showResults();
                } else {
                    v.setFocusable(true);
                }
            }
        });
        searchView.setIconifiedByDefault(false);
        searchView.setMaxWidth(searchWidthWithInfo);
        searchView.setBackgroundResource(R.drawable.search_background_inset);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                hideResults();
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                suggestionFragment.setQuery(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // A search mode above 1 runs a full-text search on submit; otherwise submit only
                // drops focus.
                if (suggestionFragment != null && suggestionFragment.searchMode > 1) {
                    suggestionFragment.searchFulltext();
                } else {
                    searchView.clearFocus();
                }
                return true;
            }
        });
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main_search, container, false);
        // Built only when no entry page exists yet. If the newest history item cannot be parsed,
        // the exception is ignored and the fragment is left without arguments.
        if (entryFragment == null) {
            entryFragment = new DictEntryFragment();
            DictionaryManager settings = ((MainActivity)getActivity()).getSettings();
            ArrayList<JSONObject> history = settings.getHistory();
            if (history != null && history.size() > 0) {
                try {
                    BookmarkItem item = BookmarkFragment.parseItem(settings, history.get(0));
                    Uri.Builder b = BookmarkFragment.buildEntryUri(settings, item);
                    entryFragment.setArguments(new Bundle());
                    entryFragment.getArguments().putParcelable("uri", b.build());
                } catch (Exception e) {}
            } else {
                Uri.Builder b = new Uri.Builder();
                b.scheme("https");
                b.authority("e");
                b.path("/");
                // The welcome page uses oalecd9 when settings reports that dictionary, and oalecd8
                // otherwise.
                b.appendQueryParameter("dictid", settings.hasOa9Dict() ? "oalecd9" : "oalecd8");
                b.appendQueryParameter("display_head", "welcome");
                b.appendQueryParameter("entryidstring", "welcome_pos_exclam");
                entryFragment.setArguments(new Bundle());
                entryFragment.getArguments().putParcelable("uri", b.build());
            }
        }
        if (suggestionFragment == null) {
            suggestionFragment = new SearchResultsFragment();
            suggestionFragment.setListener(this);
        }
        // Child fragments are added only when the content area is empty, so a recreated view keeps
        // the children that already exist.
        if (getChildFragmentManager().findFragmentById(R.id.content) == null) {
            FragmentTransaction fragTran = getChildFragmentManager().beginTransaction();
            fragTran.replace(R.id.content, entryFragment);
            fragTran.replace(R.id.search, suggestionFragment);
            fragTran.hide(suggestionFragment);
            fragTran.commit();
        }
        return view;
    }

    /**
     * Walks the view tree depth first, clearing focus on each TextView and descending into every
     * other ViewGroup.
     */
    private void clearChildFocus(ViewGroup vp) {
        int childCount = vp.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (vp.getChildAt(i) instanceof TextView) {
                vp.getChildAt(i).clearFocus();
            } else if (vp.getChildAt(i) instanceof ViewGroup) {
                clearChildFocus((ViewGroup)vp.getChildAt(i));
            }
        }
    }

    /**
     * Returns true only when focus was actually requested, that is, when the search view exists
     * and was not already focused.
     */
    public boolean requestSearchFocus() {
        if (searchView != null && !searchView.isFocused()) {
            searchView.requestFocus();
            return true;
        } else {
            return false;
        }
    }

    public void clearSearchFocus() {
        if (searchView != null) clearChildFocus(searchView);
    }

    /**
     * With useExternalDict, the "defaultExternalDict" preference, if set, replaces the
     * suggestions' default dictionary before the query is applied.
     */
    public void search(String query, boolean useExternalDict) {
        requestSearchFocus();
        if (useExternalDict) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
            String externalGroup = prefs.getString("defaultExternalDict", null);
            if (externalGroup != null) suggestionFragment.defaultDict = externalGroup;
        }
        // The search view exists only once the options menu has been created
        if (searchView == null) return;
        searchView.setQuery(query, false);
        // Showing the results does nothing while the fragment is paused.
        showResults();
    }

    public boolean isSuggestionVisible() {
        return suggestionFragment != null && suggestionFragment.isVisible();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.cancel) {
            closeSearch();
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void onPause() {
        // Cleared before super.onPause so that no show or hide transaction starts after this
        // point.
        visible = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        visible = true;
        super.onResume();
        // On resume the suggestions are hidden unless the search view still holds focus.
        if (searchView != null && !searchView.hasFocus()) {
            hideResults();
        }
    }
}
