/*
 * Feeds a RecyclerView from one of four sources: search result blocks, a list of strings, a count
 * of strings fetched from the listener, or bookmarks. It can add a tab row at position 0, and
 * while loading it shows a single loading row instead. Each setter installs one source, clears the
 * others, runs rebuildEntries and calls notifyDataSetChanged. rebuildEntries either sorts the
 * bookmarks in place or filters the blocks by the selected tab into visibleEntries. getItem is the
 * one place that maps a row number to an object, and getItemCount, getItemViewType,
 * onBindViewHolder and the fast-scroll section titles all follow its layout. Taps on tabs,
 * collapse arrows, stars and context menus change selectedBlockType, sortOrder or stored
 * preferences and then rebuild or rebind, while entry, string and bookmark taps go back out
 * through ResultsListener.
 */
package hk.com.belvimex.dicts;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import hk.com.belvimex.dicts.ResultsBlock.ResultsBlockType;

//
// Adapter that drives the list of results.
// It is responsible for deciding which blocks and bookmarks entries are visible (taking into
// account collapsed blocks and tabs) and is the receiver for taps and long-press context menus.
//
public class ResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TabLayout.OnTabSelectedListener, com.futuremind.recyclerviewfastscroll.SectionTitleProvider {
    /**
     * Marker object that getItem returns for every row while loading is set; getItemViewType maps
     * it to view type 4, and getItemCount then reports exactly one row.
     */
    private class LoadingItem { }

    /**
     * Callbacks to the host. Several methods here cast this listener to a Fragment whose activity
     * or context is MainActivity to reach the settings, so star, context-menu, collapse and
     * section-title handling depend on that.
     */
    public interface ResultsListener {
        void onEntryBound(ProductInfo info);                             // Details being loaded
        void onEntryClicked(ArrayList<ProductInfo> list, int position);  // Dict entry clicked
        void onStringClicked(CharSequence text);                         // String clicked
        CharSequence getStringAt(int position);                          // Get string value
        void onBookmarkClicked(BookmarkItem bookmark);                   // Bookmark clicked
        void onBookmarkSelected(BookmarkItem b);                         // Bookmark long pressed
        void onFulltextToggled();                                        // Compact/fulltext toggled
    }

    public enum HeaderMode {
        HeaderModeNone,       // Headers are not shown
        HeaderModeFullOnly,   // No secondary tabs
        HeaderModeHZ,         // definitions, examples
        HeaderModeEN,         // headwords, phrasal verbs, idioms, examples
        HeaderModeBookmarks,  // Alpha, time
    }

    /**
     * The Inv variants reverse the direction. The bookmark sort tabs carry the order a tap should
     * switch to, so tapping the active group flips between the plain and the Inv variant.
     */
    public enum SortOrder {
        ListSortAZ, ListSortTime, ListSortAZInv, ListSortTimeInv,
    }

    /**
     * Secondary tab order for HeaderModeHZ. getItem returns this array as the row-0 item, and
     * selectDefaultBlockType falls back to the first type here that has entries.
     */
    private static ResultsBlockType hzHeaderTypes[] = {
        ResultsBlockType.ResultsBlockTypeDefinition, ResultsBlockType.ResultsBlockTypeExample
    };
    /**
     * Secondary tab order for HeaderModeEN. It is used the same way as hzHeaderTypes, so Head is
     * preferred whenever it, or a Partial or ExpandedCollocation block, has entries.
     */
    private static ResultsBlockType enHeaderTypes[] = {
        ResultsBlockType.ResultsBlockTypeHead, ResultsBlockType.ResultsBlockTypePhrasalVerbs,
            ResultsBlockType.ResultsBlockTypeIdioms, ResultsBlockType.ResultsBlockTypeExample
    };

    /**
     * Bound to the looper of the constructing thread, so the adapter has to be built on the UI
     * thread; onTabSelected posts its state changes through it.
     */
    private Handler handler = new Handler();
    private final ResultsListener listener;
    private HeaderMode headerMode = HeaderMode.HeaderModeNone;
    /**
     * Set while binding the bookmark sort tabs, so that the selection fired by addTab(tab, true)
     * is swallowed once instead of changing sortOrder.
     */
    private boolean skipNextTabSelect;
    /**
     * Tab whose blocks are shown in HZ and EN modes. setResults keeps it when the new results
     * still have entries of that type and the type belongs to the current mode.
     */
    private ResultsBlockType selectedBlockType;
    private SortOrder sortOrder = SortOrder.ListSortAZ;
    /**
     * Blocks as passed to setResults. visibleEntries is either this same list (no headers) or a
     * filtered list holding only the blocks that match selectedBlockType.
     */
    private List<ResultsBlock> resultBlocks;
    private List<ResultsBlock> visibleEntries;
    private List<String> stringItems;
    private List<BookmarkItem> bookmarks;
    /**
     * Number of rows served by listener.getStringAt; zero turns that source off.
     */
    private int stringCount;
    private boolean fullTextMode;
    private boolean compactMode;
    private boolean notesEnabled;
    private boolean canDelete;
    private boolean canMove;
    private boolean canAddNote;
    private boolean showDetails;
    private boolean showCollapse;
    private boolean showFulltextTabs;
    private boolean showColorBar;
    /**
     * While set, every row is a LoadingItem and the count is 1, whatever source is active.
     */
    private boolean loading;

    // Constructor of the adapter
    public ResultsAdapter(ResultsListener listener) {
        this.listener = listener;
    }

    // Determine if one of the tabs matches a result block
    private boolean matchesBlockType(ResultsBlockType blockType, ResultsBlockType tabType) {
        // The Head tab also collects Partial and ExpandedCollocation blocks. With tab Head a
        // Partial block matches, but with tab Example only Example blocks do.
        return blockType == tabType ||
                (tabType == ResultsBlockType.ResultsBlockTypeHead &&
                        (blockType == ResultsBlockType.ResultsBlockTypePartial ||
                         blockType == ResultsBlockType.ResultsBlockTypeExpandedCollocation));
    }

    /**
     * Colour for a bookmark's dictionary id, used by the bookmark row's colour bar. Any other id
     * gives 0, which as an ARGB value is fully transparent. The id must not be null, so the
     * bookmark binding checks for null before calling this.
     */
    public static int dictColor(String dictId) {
        if (dictId.equals("oalecd9")) return 0xFFDE6E00;
        if (dictId.equals("oalecd8")) return 0xFFEB0030;
        if (dictId.equals("olect"))   return 0xFF1F497D;
        if (dictId.equals("colloc"))  return 0xFF7030A0;
        if (dictId.equals("obedec"))  return 0xFF0072CF;
        if (dictId.equals("oid"))     return 0xFF92D050;
        if (dictId.equals("opvd"))    return 0xFF00B050;
        if (dictId.equals("oad"))     return 0xFF59A8E0;
        return 0;
    }

    /**
     * Only HZ and EN have block tabs. The current choice is kept only if it still has entries and
     * is one of this mode's tabs. If no tab has entries, selectedBlockType keeps its old value.
     * Example: EN mode with Definition selected falls to Head, or to PhrasalVerbs if Head is
     * empty.
     */
    private void selectDefaultBlockType() {
        ResultsBlockType blockTypes[] = null;
        if (headerMode == HeaderMode.HeaderModeEN) {
            blockTypes = enHeaderTypes;
        } else if (headerMode == HeaderMode.HeaderModeHZ) {
            blockTypes = hzHeaderTypes;
        }

        // Not a block based mode? Bail early.
        if (blockTypes == null) return;

        // If there is a selected type, and there are entries for that type, perfect.
        // Unless that type is not part of this tabs.
        if (selectedBlockType != null && hasVisibleBlock(selectedBlockType)) {
            for (int i = 0; i < blockTypes.length; i++) {
                if (blockTypes[i].equals(selectedBlockType)) {
                    return;
                }
            }
        }

        // Otherwise find the first tab that has visible block(s) and switch to that
        for (int i = 0; i < blockTypes.length; i++) {
            if (hasVisibleBlock(blockTypes[i])) {
                selectedBlockType = blockTypes[i];
                return;
            }
        }
    }

    // Return whether there is at least one non-empty block that matches the type
    private boolean hasVisibleBlock(ResultsBlockType blockType) {
        // Empty blocks do not count, so a tab whose blocks are all empty is drawn disabled and is
        // never picked by default. Because matchesBlockType is used, Head also counts Partial
        // blocks.
        if (resultBlocks != null) {
            for (int i = 0; i < resultBlocks.size(); i++) {
                ResultsBlock block = resultBlocks.get(i);
                if (block.entries.size() != 0 && matchesBlockType(block.type, blockType)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ** BEGIN OF FAST SCROLLER INTERFACE **

    // Recyclerview fast scroller callback
    // Return the section letter of the item at the given position
    @Override
    public String getSectionTitle(int position) {
        // Row 0 is the tab row whenever headers are shown (see getItem); it has no section.
        if (headerMode != HeaderMode.HeaderModeNone) {
            if (position == 0) return null;
            position--;
        }
        // Result-block rows leave s null, because stringCount is 0 and bookmarks is null there, so
        // they get no section. String rows use the listener's text. Bookmark rows use their
        // heading, or else the dictionary form looked up through the settings.
        CharSequence s = null;
        if (stringCount > 0) {
            s = listener.getStringAt(position);
            if (s == null || s.length() <= 0) {
                return null;
            }
        } else if (bookmarks != null && position < bookmarks.size()) {
            String heading = bookmarks.get(position).heading;
            if (heading != null && heading.length() > 0) {
                return headerLetter(heading);
            }
            // The lookup below needs the listener to be a Fragment hosted by MainActivity;
            // otherwise a bookmark without a heading gets no section.
            if (!(listener instanceof Fragment)) {
                return null;
            }
            BookmarkItem b = bookmarks.get(position);
            DictionaryManager settings = ((MainActivity)((Fragment)listener).getActivity()).getSettings();
            int uid = settings.getUidOfEntry(b.dictId, b.entryId);
            s = settings.getIForm(b.dictId, uid);
        }
        return headerLetter(s);
    }

    /**
     * Keeps only ASCII letters and digits, takes the first one and upper-cases it, and all digits
     * share one section. Examples: "'tis" gives "T", "3-D" gives "0-9", "éclair" gives "C" because
     * the accented letter is stripped, and "—" gives null.
     */
    private String headerLetter(CharSequence s) {
        if (s == null) return null;
        String letter = s.toString();
        letter = letter.replaceAll("[^A-Za-z0-9]", "");
        if (letter.length() <= 0) {
            return null;
        }
        letter = letter.substring(0, 1).toUpperCase();
        if (letter.matches("[0-9]")) {
            letter = "0-9";
        }
        return letter;
    }

    // ** END OF SCROLLER INTERFACE **

    ResultsAdapter.SortOrder getSortOrder() {
        return sortOrder;
    }

    /**
     * Star button handler. A bookmark with a subKey is toggled under the id the settings build
     * from entryId and subKey, otherwise under the bare entryId. The whole list is rebound because
     * every star's tint comes from the word status. Rows bound to a ProductInfo have no bookmark
     * and do nothing.
     */
    private void toggleWordStatus(DictItemViewHolder holder) {
        if (holder.bookmark == null) return;
        DictionaryManager settings = ((MainActivity)((Fragment)listener).getActivity()).getSettings();
        String s = holder.bookmark.entryId;
        if (holder.bookmark.subKey != null && holder.bookmark.subKey.length() > 0) {
            s = settings.withIdPrefix(holder.bookmark.entryId, holder.bookmark.subKey);
        }
        settings.toggleWordStatus(s);
        notifyDataSetChanged();
    }

    // Scan blocks, find preferred block, and generate flat list of results to be shown
    // to accompany the tab layout of the current visible block.
    private void rebuildEntries() {
        // Bookmarks list: folders first, then by the selected sort order
        if (headerMode == HeaderMode.HeaderModeBookmarks && bookmarks != null) {
            // This sorts, in place, the list passed to setBookmarks. Folders come first, but only
            // when both items have an id.
            Collections.sort(bookmarks, new Comparator<BookmarkItem>() {
                @Override
                public int compare(BookmarkItem o1, BookmarkItem o2) {
                    if (o1.id != null && o2.id != null) {
                        boolean f1 = o1.id.startsWith("folder");
                        boolean f2 = o2.id.startsWith("folder");
                        if (f1 && !f2) {
                            return -1;
                        } else if (f2 && !f1) {
                            return 1;
                        }
                    }

                    // A-Z ordering. Items with a null sortKey go last in both directions, because
                    // the inversion is applied only after the null checks.
                    if (sortOrder == SortOrder.ListSortAZ || sortOrder == SortOrder.ListSortAZInv) {
                        if (o1.sortKey == null) {
                            if (o2.sortKey == null) return 0;
                            else return 1;
                        }
                        if (o2.sortKey == null) return -1;
                        int r = o1.sortKey.compareTo(o2.sortKey);
                        if (r != 0) {
                            return sortOrder == SortOrder.ListSortAZInv ? -r : r;
                        }
                        // Equal keys are split by entry-id band: ids starting with "x:" are 2,
                        // "id" or "pv" are 1, others 0. The lowest band comes first, and AZInv
                        // does not invert this. Example with equal keys: "run_1" (0), "pv_run_up"
                        // (1), "x:run" (2) keep that order in both directions.
                        if (o1.entryId != null && o2.entryId != null) {
                            String p1id = o1.entryId;
                            String p2id = o2.entryId;
                            int p1 = p1id.startsWith("x:") ? 2 : (p1id.startsWith("id") || p1id.startsWith("pv")) ? 1 : 0;
                            int p2 = p2id.startsWith("x:") ? 2 : (p2id.startsWith("id") || p2id.startsWith("pv")) ? 1 : 0;
                            if (p1 != p2) {
                                // Different priority bands
                                return p1 - p2;
                            }
                        }
                        // Same band, or an entryId that is null: sortTie decides, and it is
                        // reversed for AZInv.
                        r = o1.sortTie.compareTo(o2.sortTie);
                        return sortOrder == SortOrder.ListSortAZInv ? -r : r;
                    } else if (sortOrder == SortOrder.ListSortTime || sortOrder == SortOrder.ListSortTimeInv) {
                        // The millisecond difference is clamped to -1, 0 or 1, so a large gap
                        // cannot overflow the int result. Example: dates 5000 ms apart give t =
                        // 5000 and return 1, or -1 under TimeInv.
                        long t = o1.date.getTime() - o2.date.getTime();
                        if (sortOrder == SortOrder.ListSortTimeInv) {
                            t = -t;
                        }
                        return (t > 1 ? 1 : (t < -1 ? -1 : (int)t));
                    }
                    return 0;
                }
            });
            // Bookmarks mode stops here and never touches visibleEntries. Rows come from the
            // sorted bookmarks only because setBookmarks has already cleared visibleEntries,
            // stringItems and stringCount.
            return;
        }

        // No result blocks or no tabs - no filter
        if (resultBlocks == null) {
            visibleEntries = null;
            return;
        } else if (headerMode == HeaderMode.HeaderModeNone) {
            // Without tabs every block is shown, and visibleEntries is the same list object as
            // resultBlocks, not a copy.
            visibleEntries = resultBlocks;
            return;
        }

        // Tabbed modes build a new list of the blocks that match selectedBlockType, keeping their
        // original order.
        visibleEntries = new ArrayList<>();
        for (int i = 0; i < resultBlocks.size(); i++) {
            ResultsBlock block = resultBlocks.get(i);
            if (matchesBlockType(block.type, selectedBlockType)) {
                visibleEntries.add(block);
            }
        }
    }

    // Return the value visible at the given row (0 to getItemCount() - 1). Returns
    // - a LoadingItem while loading
    // - the array of tab values for the header row
    // - a ResultsBlock for the header of a block
    // - a ProductInfo for an ordinary entry
    // - a string item (used by search entry to list suggestions)
    // - a BookmarkItem for a bookmark
    // - "" for an empty row
    public Object getItem(int position) {
        if (loading) {
            return new LoadingItem();
        }
        // Row 0 belongs to the tab header in every mode except None, so every later row is shifted
        // down by one before the lookup.
        if (headerMode != HeaderMode.HeaderModeNone) {
            if (position == 0) {
                if (headerMode == HeaderMode.HeaderModeHZ) {
                    return hzHeaderTypes;
                }
                if (headerMode == HeaderMode.HeaderModeEN) {
                    return enHeaderTypes;
                }
                if (headerMode == HeaderMode.HeaderModeBookmarks) {
                    // A new two-element array is made on each call. Binding recognises it only by
                    // its type and reads sortOrder itself.
                    return new SortOrder[] {
                            SortOrder.ListSortAZ, SortOrder.ListSortTime
                    };
                }
                if (headerMode == HeaderMode.HeaderModeFullOnly) {
                    // An empty array still yields a header row (view type 3). Binding hides the
                    // secondary tabs for it but may still show the fulltext tabs.
                    return new ResultsBlockType[] {};
                }
                return "";
            }
            position--;
        }
        if (visibleEntries != null) {
            // pos walks the flat layout: each block takes one header row, then its entries unless
            // its collapse preference is true. Example with headers on and blocks A (3 entries)
            // and B (2): row 5 becomes position 4, which is B's header; row 6 becomes position 5,
            // which is B's entry 0.
            int pos = 0;
            for (int i = 0; i < visibleEntries.size(); i++) {
                ResultsBlock block = visibleEntries.get(i);
                if (pos == position) {
                    return block;
                }
                pos++;
                // Collapse state is read from the boolean preference named by collapseKey whether
                // or not showCollapse is set, so a collapsed block shows only its header row.
                if (block.collapseKey != null && ((MainActivity)((Fragment)listener).getContext()).getSettings().getBoolPref(block.collapseKey)) continue;
                if (position - pos < block.entries.size()) {
                    ProductInfo info = block.entries.get(position - pos);
                    if (!info.detailsLoaded) {
                        // This has side effects. It runs on every lookup of an unloaded row,
                        // including lookups from getItemViewType, until info.detailsLoaded becomes true.
                        // subtitleBelow is fixed here, before binding reads it.
                        listener.onEntryBound(info);
                        // Example: a Head-block entry with fullTextMode and compactMode both on.
                        // matchCount 0 gives subtitleBelow false, so the subtitle goes to the
                        // right-hand text; matchCount 2 puts it below.
                        if (block.type == ResultsBlockType.ResultsBlockTypeExample ||
                            block.type == ResultsBlockType.ResultsBlockTypePhrasalVerbs ||
                            block.type == ResultsBlockType.ResultsBlockTypeIdioms ||
                            (fullTextMode && (!compactMode || info.matchCount > 0))) {
                            info.subtitleBelow = true;
                        } else {
                            info.subtitleBelow = false;
                        }
                    }
                    return info;
                }
                pos += block.entries.size();
            }
            // A position past the last block yields "". getItemViewType treats that as a string
            // row, and it is bound as an empty string.
            return "";
        } else if (stringItems != null) {
            // There is no bounds check here, so positions must come from getItemCount, which
            // counts the same source.
            return stringItems.get(position);
        } else if (stringCount > 0 && position < stringCount) {
            return listener.getStringAt(position);
        } else if (bookmarks != null) {
            return bookmarks.get(position);
        }
        return "";
    }

    // Pass in search results as-received. If there is no search result to show,
    // pass in null.
    public void setResults(List<ResultsBlock> blocks) {
        // The tab is chosen before rebuilding because rebuildEntries filters by selectedBlockType.
        resultBlocks = blocks;
        selectDefaultBlockType();
        rebuildEntries();
        // The other sources are cleared because getItem and getItemCount test visibleEntries
        // first, then the strings, then the string count, then the bookmarks.
        stringItems = null;
        bookmarks = null;
        stringCount = 0;
        notifyDataSetChanged();
    }

    // Show a number of strings supplied by the listener.
    // To disable, pass in 0.
    public void setStringCount(int count) {
        // visibleEntries is cleared explicitly as well, because getItem and getItemCount check it
        // before the string count.
        resultBlocks = null;
        visibleEntries = null;
        bookmarks = null;
        stringItems = null;
        stringCount = count;
        notifyDataSetChanged();
    }

    // Pass in bookmarks result. Set to null to disable.
    public void setBookmarks(List<BookmarkItem> items) {
        // The caller's list is sorted in place by rebuildEntries when the header mode is
        // Bookmarks; other modes show it in the given order.
        bookmarks = items;
        resultBlocks = null;
        stringItems = null;
        visibleEntries = null;
        stringCount = 0;
        rebuildEntries();
        notifyDataSetChanged();
    }

    // Pass in list of strings. Set to null to disable.
    public void setStrings(List<String> strings) {
        // These rows are bound as string rows and report taps through onStringClicked.
        resultBlocks = null;
        visibleEntries = null;
        bookmarks = null;
        stringItems = strings;
        stringCount = 0;
        notifyDataSetChanged();
    }

    public void setShowDetails(boolean b) {
        showDetails = b;
        notifyDataSetChanged();
    }

    public void setShowCollapse(boolean b) {
        showCollapse = b;
        notifyDataSetChanged();
    }

    /**
     * This only affects holders created afterwards, because DictItemViewHolder decides in its
     * constructor whether to attach the context-menu listener.
     */
    public void setEditOptions(boolean canDelete, boolean canMove, boolean canAddNote) {
        this.canDelete = canDelete;
        this.canMove = canMove;
        this.canAddNote = canAddNote;
        notifyDataSetChanged();
    }


    // Implementation of TabLayout.OnTabSelectedListener
    // When a tab is selected, update the resultset
    @Override
    public void onTabSelected(final TabLayout.Tab tab) {
        // Block tabs added with addTab(tab, true) fire this with a tag equal to selectedBlockType,
        // so they return here. Sort-order tags never equal a block type, so their selection during
        // binding is consumed by skipNextTabSelect instead.
        if (selectedBlockType == tab.getTag()) {
            return;
        }
        if (skipNextTabSelect) {
            skipNextTabSelect = false;
            return;
        }

        // The change is posted rather than applied now, because this can fire while
        // onBindViewHolder is adding tabs, and RecyclerView does not allow notifyDataSetChanged
        // during a layout pass.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (tab.getTag() instanceof ResultsBlockType) {
                    selectedBlockType = (ResultsBlockType) tab.getTag();
                } else if (tab.getTag() instanceof SortOrder) {
                    sortOrder = (SortOrder) tab.getTag();
                }
                rebuildEntries();
                notifyDataSetChanged();
            }
        });
    }

    // Reselect the same tab
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // In bookmarks mode a tap on the active sort tab is treated as a selection. Its tag holds
        // the reversed order, so the direction flips, for example from ListSortAZ to
        // ListSortAZInv. Block tabs ignore a reselection.
        if (headerMode == HeaderMode.HeaderModeBookmarks) {
            onTabSelected(tab);
        }
    }

    // Unselect the old tab
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    /**
     * Controls the primary compact/fulltext tab row, which is shown in the block-tab header rows
     * of every mode except HZ.
     */
    public void setShowFulltextTabs(boolean show) {
        showFulltextTabs = show;
        notifyDataSetChanged();
    }

    /**
     * fulltext affects subtitleBelow and the collocation wording. compact makes rows with matches
     * show the match text first.
     */
    public void setCompactMode(boolean fulltext, boolean compact) {
        fullTextMode = fulltext;
        compactMode = compact;
        notifyDataSetChanged();
    }

    public void setShowColorBar(boolean show) {
        showColorBar = show;
        notifyDataSetChanged();
    }

    // Setting this to show bookmark icons in search mode also
    public void enableNotes(boolean b) {
        // Unlike the other setters this does not notify, so it takes effect at the next rebind.
        notesEnabled = b;
    }

    /**
     * The default tab is picked before the rebuild, because the filter depends on it and a tab
     * from the previous mode may not belong to the new one.
     */
    public void setHeaderMode(HeaderMode mode) {
        headerMode = mode;
        selectDefaultBlockType();
        rebuildEntries();
        notifyDataSetChanged();
    }

    /**
     * This re-sorts only in bookmarks mode. In other modes it only rebinds, and the sort tab
     * titles pick up the new arrow.
     */
    public void setSortOrder(SortOrder order) {
        sortOrder = order;
        rebuildEntries();
        notifyDataSetChanged();
    }

    public void setLoading(boolean b) {
        loading = b;
        notifyDataSetChanged();
    }

    // ** BEGIN OVERRIDEN RecyclerView.Adapter METHODS **

    // Return the visible count of elements to show on screen.
    // Accounts for block visibility if necessary.
    @Override
    public int getItemCount() {
        // Counts rows the same way getItem walks them: each block is one header row plus its
        // entries, unless its collapse preference is set. Example with a tab header, A (3 entries)
        // and B (2, collapsed): 1 + 4 + 1 = 6.
        if (loading) return 1;
        int count = 0;
        if (visibleEntries != null) {
            for (int i = 0; i < visibleEntries.size(); i++) {
                if (visibleEntries.get(i).collapseKey != null &&
                        ((MainActivity)((Fragment)listener).getContext()).getSettings().getBoolPref(visibleEntries.get(i).collapseKey))
                    count++;
                else
                    count += visibleEntries.get(i).entries.size() + 1;
            }
        } else if (stringItems != null) {
            count = stringItems.size();
        } else if (stringCount > 0) {
            count = stringCount;
        } else if (bookmarks != null) { // User is looking at bookmarks
            count = bookmarks.size();
        }
        return headerMode != HeaderMode.HeaderModeNone ? count + 1 : count;
    }

    // Return type. 0 = entry or bookmark, 1 = block header, 2 = string, 3 = tabs header, 4 = loading.
    @Override
    public int getItemViewType(int position) {
        // The view type comes from the object getItem returns, so it always follows the current
        // data source and collapse state.
        Object o = getItem(position);
        if (o instanceof LoadingItem) {
            return 4;
        }
        if (o instanceof ProductInfo || o instanceof BookmarkItem) {
            return 0;
        }
        if (o instanceof ResultsBlock) {
            return 1;
        }
        if (o instanceof CharSequence) {
            return 2;
        }
        if (o instanceof ResultsBlockType[] || o instanceof SortOrder[]) {
            return 3;
        }
        return -1;
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View v) {
            super(v);
        }
    }

    // Holder for collapsible non-clickable blocks in header mode
    public class BlockHeaderViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final TextView contentText;
        public final ImageView collapseIcon;

        public BlockHeaderViewHolder(View view) {
            super(view);
            this.root = view;
            contentText = root.findViewById(R.id.content);
            collapseIcon = root.findViewById(R.id.collapse);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + contentText.getText() + "'";
        }
    }

    // Holder for string items
    public class StringViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final TextView textView;
        public CharSequence text;

        public StringViewHolder(View view) {
            super(view);
            this.root = view;
            this.textView = view.findViewById(R.id.text);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + text + "'";
        }
    }

    // Holder for tabs with secondary tabs
    public class OverallHeaderViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final TabLayout secondaryTabs;
        public final TabLayout tabs;

        public OverallHeaderViewHolder(View itemView) {
            super(itemView);
            this.root = itemView;
            tabs = root.findViewById(R.id.tabs);
            secondaryTabs = root.findViewById(R.id.secondary_tabs);
            // Selected and unselected text are both white, so the selection shows only through the
            // tab indicator.
            tabs.setTabTextColors(Color.WHITE, Color.WHITE);
            secondaryTabs.setTabTextColors(Color.WHITE, Color.WHITE);

            // Handler for fulltext mode toggle
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Tab index 1 means fulltext; any other tab means compact. The preference is
                    // written and the host told only when the value changes, so the select() calls
                    // made while binding from the stored value do not trigger a toggle.
                    boolean f = false;
                    if (tabs.getTabCount() > 1 && tab == tabs.getTabAt(1)) {
                        f = true;
                    }
                    DictionaryManager settings = ((MainActivity)((Fragment)listener).getActivity()).getSettings();
                    if (settings.getBoolPref("lastFulltext") != f) {
                        settings.setBoolPref("lastFulltext", f);
                        listener.onFulltextToggled();
                    }
                }
                @Override
                public void onTabReselected(TabLayout.Tab tab) { }
                @Override
                public void onTabUnselected(TabLayout.Tab tab) { }
            });

            // Handler for navigation
            secondaryTabs.addOnTabSelectedListener(ResultsAdapter.this);
        }
    }

    // Holder for results entries and bookmarks
    public class DictItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Shared by result entries and bookmarks. Binding sets one of entry and bookmark and
         * clears the other, and the star and context-menu handlers read the bookmark field.
         */
        public final View root;
        public final TextView belowText;
        public final TextView rightText;
        public final TextView wayBelowText;
        public final TextView mainText;
        public final TextView dateText;
        public final ImageButton starButton;
        public View colorBar;
        public final ImageView folderIcon;
        public ProductInfo entry;
        public BookmarkItem bookmark;
        /**
         * Captured from the inflated layout, so a non-highlighted row can get its original
         * background back after being recycled from a highlighted one.
         */
        public Drawable defaultBackground;

        public DictItemViewHolder(View view) {
            super(view);
            this.root = view;
            this.defaultBackground = root.getBackground();
            this.colorBar = root.findViewById(R.id.dict_item_colorbar);
            this.starButton = root.findViewById(R.id.dict_item_star);
            this.folderIcon = root.findViewById(R.id.dict_item_folder);
            this.mainText = root.findViewById(R.id.dict_item_main_text);
            this.belowText = root.findViewById(R.id.dict_item_below_text);
            this.wayBelowText = root.findViewById(R.id.dict_item_way_below_text);
            this.rightText = root.findViewById(R.id.dict_item_right_text);
            this.dateText = root.findViewById(R.id.dict_item_date_text);
            starButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleWordStatus(DictItemViewHolder.this);
                }
            });
            // The context-menu listener is attached only if an edit option is on when the holder
            // is constructed.
            if (canDelete || canMove || canAddNote) {
                root.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                        // Folder rows get move, delete-folder and rename whatever the edit flags
                        // are. Item ids are 1 move, 2 delete, 3 note and 4 rename. The host is
                        // told which bookmark was long-pressed before the menu appears.
                        if (bookmark != null && bookmark.id != null && bookmark.id.startsWith("folder")) {
                            listener.onBookmarkSelected(bookmark);
                            menu.add(0, 1, 0, R.string.book_move);
                            menu.add(0, 2, 1, R.string.book_delete_folder);
                            menu.add(0, 4, 2, R.string.book_rename_folder);
                        } else {
                            // For other rows the note item reads edit when the stored bookmark
                            // JSON has a non-empty note, otherwise add. Delete uses the short
                            // label when move is not offered. Rows bound to a ProductInfo have no
                            // bookmark and get only the flagged items.
                            boolean containsNote = false;
                            if (bookmark != null) {
                                listener.onBookmarkSelected(bookmark);
                                DictionaryManager settings = ((MainActivity)((Fragment)listener).getActivity()).getSettings();
                                String id = settings.findBookmarkId(bookmark.entryId, bookmark.dictId);
                                if (id != null) {
                                    JSONObject json = settings.getBookmark(id);
                                    String note = json.optString("note");
                                    if (note != null && note.length() > 0) {
                                        containsNote = true;
                                    }
                                }
                            }
                            if (canMove) {
                                menu.add(0, 1, 0, R.string.book_move);
                            }
                            if (canDelete) {
                                menu.add(0, 2, 1, canMove ? R.string.book_delete : R.string.book_deleteshort);
                            }
                            if (canAddNote) {
                                menu.add(0, 3, 2, containsNote ? R.string.book_editnote : R.string.book_addnote);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mainText.getText() + "'";
        }
    }

    // Create the view holder for the given view type
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types match getItemViewType: 0 entry or bookmark, 1 block header, 2 string, 3 tab
        // header, 4 loading. Any other value returns null.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dict_item, parent, false);
            return new DictItemViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dict_header_item, parent, false);
            return new BlockHeaderViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.string_item, parent, false);
            return new StringViewHolder(view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.overall_header_item, parent, false);
            return new OverallHeaderViewHolder(view);
        } else if (viewType == 4) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading_item, parent, false);
            return new LoadingViewHolder(view);
        }
        return null;
    }

    // Called back to render item at position i
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // Each branch checks both the item type and the holder type, so a mismatch binds nothing.
        // The settings come from the item view's context, which must be MainActivity. Sepia means
        // the int preference backgroundColor is 1.
        Object o = getItem(position);
        DictionaryManager settings = ((MainActivity)(viewHolder.itemView.getContext())).getSettings();
        boolean sepia = (settings != null && settings.getIntPref("backgroundColor") == 1);

        if (o instanceof ResultsBlock && viewHolder instanceof BlockHeaderViewHolder) {
            // Block header
            final ResultsBlock block = (ResultsBlock)o;
            final BlockHeaderViewHolder holder = (BlockHeaderViewHolder) viewHolder;
            holder.contentText.setText(block.title);
            // The arrow and tap handler appear only with showCollapse and a collapseKey. Otherwise
            // the click listener is removed, so a recycled holder does not keep another block's
            // handler.
            if (showCollapse && block.collapseKey != null) {
                holder.collapseIcon.setVisibility(View.VISIBLE);
                final boolean collapsed = settings.getBoolPref(block.collapseKey);
                holder.collapseIcon.setImageResource(collapsed ? R.drawable.ic_arrow_drop_up_white_24dp : R.drawable.ic_arrow_drop_down_white_24dp);
                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // collapsed was captured at bind time. notifyDataSetChanged rebinds the
                        // row, which refreshes the captured value before the next tap.
                        settings.setBoolPref(block.collapseKey, !collapsed);
                        notifyDataSetChanged();
                    }
                });
            } else {
                holder.collapseIcon.setVisibility(View.GONE);
                holder.root.setOnClickListener(null);
            }
        } else if (o instanceof CharSequence && viewHolder instanceof StringViewHolder) {
            final CharSequence text = (CharSequence)o;

            // Search string item (normally tappable by user)
            final StringViewHolder holder = (StringViewHolder) viewHolder;
            holder.text = text;

            // This literal marker text is replaced by two resource lines. The span starts after t1
            // and the newline, so only the second line is drawn at 90% size.
            if (text.equals("MISSPELLING_INTERNET_LINK")) {
                String t1 = holder.root.getResources().getString(R.string.defn_searchonline);
                String t2 = t1 + "\n" + holder.root.getResources().getString(R.string.defn_searchonlinedetails);
                SpannableString ss = new SpannableString(t2);
                ss.setSpan(new RelativeSizeSpan(0.9f), t1.length() + 1, t2.length(), 0);
                holder.textView.setText(ss);
            } else {
                holder.textView.setText(text);
            }

            // Spannable rows are disabled, so they do not respond to taps, whenever at least one
            // dictionary is active.
            if (text instanceof SpannableString && settings.activeDicts.length > 0) {
                holder.root.setEnabled(false);
            } else {
                holder.root.setEnabled(true);
            }
            if (sepia) {
                Resources r = holder.root.getResources();
                holder.root.setBackgroundColor(r.getColor(R.color.sepia));
            }
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onStringClicked(holder.text);
                    }
                }
            });
        } else if (o instanceof ProductInfo && viewHolder instanceof DictItemViewHolder) {
            // Ordinary entry in search results
            final ProductInfo info =(ProductInfo)o;
            DictItemViewHolder holder = (DictItemViewHolder) viewHolder;
            ViewGroup.LayoutParams lp = holder.root.getLayoutParams();
            // Height is reset to wrap content with the list-item minimum, because the holder may
            // be recycled from another row.
            holder.root.setMinimumHeight(holder.root.getResources().getDimensionPixelSize(R.dimen.list_item_height));
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.root.setLayoutParams(lp);
            // Details are loaded through the settings on the first bind if they are still missing
            // after getItem's onEntryBound callback.
            if (!info.detailsLoaded) {
                settings.loadEntryDetails(info);
            }
            holder.entry = info;
            holder.bookmark = null;
            if (sepia) {
                Resources r = holder.root.getResources();
                holder.root.setBackgroundColor(r.getColor(R.color.sepia));
            }
            CharSequence headText = info.label;
            CharSequence subtitleText = info.summary;
            CharSequence rightText = null;
            // Compact rows with matches show the matched text as the main line, the label as the
            // subtitle and the match context on the right. Other rows show the entry date on the
            // right when there is one.
            if (compactMode && info.matchCount > 0) {
                subtitleText = headText;
                headText = info.matchText;
                rightText = info.matchContext;
            } else {
                if (info.date != null) {
                    rightText = DateFormat.getDateFormat(holder.root.getContext()).format(info.date);
                }
            }

            // Collocation entries show "verb" instead of the PHRASAL VERBS header unless in fulltext mode.
            if (info.dictId != null && info.dictId.equals("colloc") && !fullTextMode) {
                if (subtitleText != null && subtitleText.equals("PHRASAL VERBS")) {
                    subtitleText = "verb";
                }
            }
            // In full mode the main and subtitle texts swap places, unless marked "x"
            if (info.resultKind == ProductFlags.modeFull) {
                // In full mode code must not be null.
                if (!info.code.equals("x")) {
                    CharSequence s = headText;
                    headText = subtitleText;
                    subtitleText = s;
                }
            }

            holder.mainText.setText(headText);
            // subtitleBelow, set in getItem, decides whether the subtitle sits under the main text
            // or in the right-hand text; the other slot is hidden. Example: an Idioms entry always
            // has its subtitle below.
            if (subtitleText != null && info.subtitleBelow) {
                holder.belowText.setVisibility(View.VISIBLE);
                holder.belowText.setText(subtitleText);
            } else {
                holder.belowText.setVisibility(View.GONE);
            }
            holder.wayBelowText.setVisibility(View.GONE);
            if (subtitleText != null && !info.subtitleBelow) {
                holder.rightText.setVisibility(View.VISIBLE);
                holder.rightText.setText(subtitleText);
            } else {
                holder.rightText.setVisibility(View.GONE);
            }
            if (rightText == null) {
                holder.dateText.setVisibility(View.GONE);
            } else {
                holder.dateText.setVisibility(View.VISIBLE);
                holder.dateText.setText(rightText);
            }

            // Highlight takes precedence over sepia. Without either, the captured default
            // background is restored.
            if (info.highlighted) {
                holder.root.setBackgroundColor(Color.LTGRAY);
            } else if (!sepia) {
                holder.root.setBackground(holder.defaultBackground);
            }

            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The entry is found by reference in the blocks currently shown, and the whole
                    // block list plus its index are passed on. If the object is no longer in
                    // visibleEntries, no callback is made.
                    if (listener != null && visibleEntries != null) {
                        // Scan to find the real object in a block.
                        for (int i = 0; i < visibleEntries.size(); i++) {
                            ResultsBlock block = visibleEntries.get(i);
                            for (int j = 0; j < block.entries.size(); j++) {
                                if (block.entries.get(j) == info) {
                                    listener.onEntryClicked(block.entries, j);
                                    return;
                                }
                            }
                        }
                    }
                }
            });
        } else if (o instanceof BookmarkItem && viewHolder instanceof DictItemViewHolder) {
            final BookmarkItem bookmark = (BookmarkItem)o;
            DictItemViewHolder holder = (DictItemViewHolder) viewHolder;
            ViewGroup.LayoutParams lp = holder.root.getLayoutParams();
            holder.root.setMinimumHeight(holder.root.getResources().getDimensionPixelSize(R.dimen.list_item_height));
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.root.setLayoutParams(lp);
            holder.entry = null;
            holder.bookmark = bookmark;
            if (sepia) {
                Resources r = holder.root.getResources();
                holder.root.setBackgroundColor(r.getColor(R.color.sepia));
            }

            // heading, below and right collect the texts. stacked means the heading and subtitle
            // go into belowText and wayBelowText, with mainText hidden.
            String heading = null;
            String below = null;
            boolean stacked = true;
            CharSequence right = null;

            holder.folderIcon.setVisibility(View.GONE);
            holder.starButton.setVisibility(View.GONE);

            if (bookmark.highlighted) {
                holder.root.setBackgroundColor(Color.LTGRAY);
            } else if (!sepia) {
                holder.root.setBackground(holder.defaultBackground);
            }

            // Folder rows show the heading and folder icon on one line, with no star, no subtitle
            // and no right text.
            if (bookmark.id != null && bookmark.id.startsWith("folder")) {
                heading = bookmark.heading;
                holder.folderIcon.setVisibility(View.VISIBLE);
                stacked = false;
            } else {
                // Star or note icon, coloured by word status, in bookmarks mode or when notes are enabled
                if (headerMode == HeaderMode.HeaderModeBookmarks || notesEnabled) {
                    holder.starButton.setVisibility(View.VISIBLE);
                    // A non-empty note in the stored bookmark JSON swaps the star for a note icon.
                    // The tint comes from the word status of the id, which includes the subKey
                    // when present.
                    String bookmarkId = settings.findBookmarkId(bookmark.entryId, bookmark.dictId);
                    String note = null;
                    if (bookmarkId != null) {
                        JSONObject json = settings.getBookmark(bookmarkId);
                        note = json.optString("note");
                    }
                    if (note != null && note.length() > 0) {
                        holder.starButton.setImageResource(R.drawable.ic_note_white_24dp);
                    } else {
                        holder.starButton.setImageResource(R.drawable.ic_star_white_24dp);
                    }
                    String id = bookmark.entryId;
                    if (bookmark.subKey != null) {
                        id = settings.withIdPrefix(bookmark.entryId, bookmark.subKey);
                    }
                    holder.starButton.setColorFilter(settings.stateColor(settings.getWordStatusCode(id)));
                }

                below = bookmark.subtitle;
                right = bookmark.wayBelow;

                if (below != null && right != null) {
                    // Both texts are given: heading and subtext are shown stacked
                    heading = bookmark.heading;
                } else {
                    // Otherwise the row is one line, and its texts are rebuilt from the dictionary
                    // data through uid.
                    stacked = false;
                    String wd = "";
                    String dictId = bookmark.dictId;
                    String id = bookmark.entryId;
                    if (dictId != null) {
                        // For this one dictionary id, an id with no uid is retried in a rewritten
                        // form: "_e" is removed and the result wrapped in "_" and "_1". For
                        // example, "abc_e" becomes "_abc_1".
                        if (dictId.equals("obedec") && settings.getUidOfEntry(bookmark.dictId, id) < 0) {
                            id = "_" + id.replace("_e", "") + "_1";
                        }
                        int uid = settings.getUidOfEntry(bookmark.dictId, id);
                        String iform;
                        if (bookmark.heading != null && bookmark.heading.length() > 0) {
                            if (bookmark.subKey != null && (bookmark.subKey.contains("pv:") || bookmark.subKey.contains("id:") || bookmark.subKey.contains("dr:"))) {
                                // Phrasal verbs, idioms and derived words point to their headword
                                String ss = settings.getIForm(bookmark.dictId, uid);
                                // Example: subKey "pv:…" with heading "run up" shows "run up",
                                // with "→ run" on the right when getIForm returns "run".
                                iform = bookmark.heading;
                                right = "\u2192 " + ss;
                            } else {
                                // Show a trailing homograph number as superscript
                                char c = bookmark.heading.charAt(0);
                                // A final 1, 2 or 3 becomes a superscript unless the dictionary is
                                // the one excluded here, the heading starts with a digit, or the
                                // id already contains "1_", "2_" or "3_". Example: heading "bank2"
                                // with id "bank" becomes "bank²".
                                if (!bookmark.dictId.equals("oalecd9") && (c < '0' || c > '9') &&
                                        (bookmark.heading.endsWith("1") || bookmark.heading.endsWith("2") || bookmark.heading.endsWith("3")) &&
                                        !id.contains("1_") && !id.contains("2_") && !id.contains("3_")) {
                                    if (bookmark.heading.endsWith("1"))
                                        wd = "\u00B9";
                                    else if (bookmark.heading.endsWith("2"))
                                        wd = "\u00B2";
                                    else if (bookmark.heading.endsWith("3"))
                                        wd = "\u00B3";
                                    else if (bookmark.heading.endsWith("4"))
                                        wd = "\u2074";
                                    else if (bookmark.heading.endsWith("5"))
                                        wd = "\u2075";
                                    iform = bookmark.heading.substring(0, bookmark.heading.length() - 1) + wd;
                                } else {
                                    iform = bookmark.heading;
                                }
                                right = null;
                            }
                        } else {
                            iform = settings.getIForm(bookmark.dictId, uid);
                            right = null;
                        }
                        // overrideText wins over every other right-hand text and also drops the
                        // subtitle.
                        if (bookmark.overrideText != null && bookmark.overrideText.length() > 0) {
                            right = bookmark.overrideText;
                            below = null;
                        } else if ((bookmark.subKey == null || bookmark.subKey.length() == 0 || bookmark.subKey.startsWith("n-g:") || bookmark.subKey.startsWith("n:")) &&
                                bookmark.forceParent == null && !bookmark.isDr || showDetails) {
                            right = settings.getPos(bookmark.dictId, uid);
                            // A trailing ", " is trimmed, and anything longer than 9 characters is
                            // cut to 6 plus an ellipsis. For example, "noun, verb, adj" becomes
                            // "noun, …". Any right text also drops the subtitle.
                            if (right != null && right.toString().endsWith(", ")) {
                                right = right.toString().substring(0, right.length() - 2);
                            }
                            if (right != null && right.length() > 9) {
                                right = right.subSequence(0, 6) + "\u2026";
                                below = null;
                            } else if (right != null) {
                                // The subtext is only shown when there is no right text
                                below = null;
                            }
                        } else {
                            below = null;
                        }
                        heading = iform;
                    } else {
                        // Without a dictionary id nothing can be looked up, so there is no
                        // subtitle or right text, and heading stays null.
                        right = null;
                        below = null;
                    }
                }
            }

            // With the colour bar on, rows without a dictionary id still reserve the bar's space
            // but draw it transparent.
            if (showColorBar) {
                if (bookmark.dictId != null) {
                    holder.colorBar.setVisibility(View.VISIBLE);
                    holder.colorBar.setBackgroundColor(dictColor(bookmark.dictId));
                } else {
                    holder.colorBar.setVisibility(View.VISIBLE);
                    holder.colorBar.setBackgroundColor(Color.TRANSPARENT);
                }
            } else {
                holder.colorBar.setVisibility(View.GONE);
            }

            // The stacked layout hides mainText and uses the two lower lines; the single-line
            // layout hides wayBelowText and shows the subtitle only when there is one.
            if (stacked) {
                holder.mainText.setVisibility(View.GONE);
                holder.belowText.setVisibility(View.VISIBLE);
                holder.belowText.setText(heading);
                holder.wayBelowText.setVisibility(View.VISIBLE);
                holder.wayBelowText.setText(below);
            } else {
                holder.mainText.setVisibility(View.VISIBLE);
                holder.mainText.setText(heading);
                if (below == null) {
                    holder.belowText.setVisibility(View.GONE);
                } else {
                    holder.belowText.setVisibility(View.VISIBLE);
                    holder.belowText.setText(below);
                }
                holder.wayBelowText.setVisibility(View.GONE);
            }
            if (right == null || right.length() == 0) {
                holder.rightText.setVisibility(View.GONE);
            } else {
                holder.rightText.setVisibility(View.VISIBLE);
                holder.rightText.setTextColor(0xFF666666);
                holder.rightText.setText(right);
            }

            if (bookmark.date != null) {
                // In bookmarks mode the date is shown only under a time sort; in other modes it
                // shows whenever the bookmark has one.
                if (headerMode == HeaderMode.HeaderModeBookmarks && sortOrder != SortOrder.ListSortTime && sortOrder != SortOrder.ListSortTimeInv) {
                    holder.dateText.setVisibility(View.GONE);
                } else {
                    holder.dateText.setVisibility(View.VISIBLE);
                    holder.dateText.setText(DateFormat.getDateFormat(holder.root.getContext()).format(bookmark.date));
                }
            } else {
                holder.dateText.setVisibility(View.GONE);
            }

            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onBookmarkClicked(bookmark);
                    }
                }
            });
        } else if (o instanceof ResultsBlockType[] && viewHolder instanceof OverallHeaderViewHolder) {
            OverallHeaderViewHolder holder = (OverallHeaderViewHolder) viewHolder;
            // The tabs are rebuilt on every bind, so the strip always reflects the current mode,
            // selection and content.
            holder.secondaryTabs.removeAllTabs();
            ResultsBlockType blockTypes[] = (ResultsBlockType[])o;

            if (!showFulltextTabs || headerMode == HeaderMode.HeaderModeHZ) {
                holder.tabs.setVisibility(View.GONE);
            } else {
                // The primary tab is selected from the stored lastFulltext preference. The tab
                // listener writes only on a change, so this does not toggle anything.
                boolean b = settings.getBoolPref("lastFulltext");
                if (!b) {
                    TabLayout.Tab tab1 = holder.tabs.getTabAt(0);
                    tab1.select();
                } else {
                    TabLayout.Tab tab2 = holder.tabs.getTabAt(1);
                    tab2.select();
                }
                holder.tabs.setVisibility(View.VISIBLE);
            }

            if (blockTypes.length == 0) {
                holder.secondaryTabs.setVisibility(View.GONE);
                return;
            }

            holder.secondaryTabs.setVisibility(View.VISIBLE);

            // The TabLayout's first child is its tab strip. Each tab's view is taken from it by
            // index so that tabs with no entries can be disabled and shaded. index is read before
            // addTab, so it names the new tab.
            LinearLayout tabStripLayout = (LinearLayout) holder.secondaryTabs.getChildAt(0);
            for (int j = 0; j < blockTypes.length; j++) {
                int tabResourceId = -1;
                switch (blockTypes[j]) {
                    case ResultsBlockTypeHead: tabResourceId = R.string.dict_words; break;
                    case ResultsBlockTypeDefinition: tabResourceId = R.string.dict_definitions; break;
                    case ResultsBlockTypePhrasalVerbs: tabResourceId = R.string.dict_pvs_short; break;
                    case ResultsBlockTypeIdioms: tabResourceId = R.string.dict_ids; break;
                    case ResultsBlockTypeExample: tabResourceId = R.string.dict_examples; break;
                }
                // Only types with a label get a tab; every type in hzHeaderTypes and enHeaderTypes
                // has one.
                if (tabResourceId < 0) continue;
                TabLayout.Tab tab = holder.secondaryTabs.newTab();
                tab.setText(tabResourceId);
                tab.setTag(blockTypes[j]);
                int index = holder.secondaryTabs.getTabCount();
                // Selecting the tab for selectedBlockType here calls onTabSelected, which returns
                // at once because the tag already equals it.
                holder.secondaryTabs.addTab(tab, blockTypes[j] == selectedBlockType);
                boolean hasContent = hasVisibleBlock(blockTypes[j]);
                tabStripLayout.getChildAt(index).setEnabled(hasContent);
                View tabView = tabStripLayout.getChildAt(index);
                if (!hasContent) {
                    tabView.setBackgroundColor(0x33000000);
                } else {
                    tabView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        } else if (o instanceof SortOrder[] && viewHolder instanceof OverallHeaderViewHolder) {
            // Favorites - A-Z, time
            OverallHeaderViewHolder holder = (OverallHeaderViewHolder) viewHolder;
            holder.tabs.setVisibility(View.GONE);
            holder.secondaryTabs.setVisibility(View.VISIBLE);
            holder.secondaryTabs.removeAllTabs();
            String tab1Title = holder.root.getResources().getString(R.string.bookmarks_alphabetical);
            String tab2Title = holder.root.getResources().getString(R.string.bookmarks_date);
            // Only the active group's title gets an arrow: ▲ for the plain order and ▼ for the Inv
            // order.
            if (sortOrder == SortOrder.ListSortAZInv) {
                tab1Title += " \u25BC";
            } else if (sortOrder == SortOrder.ListSortAZ) {
                tab1Title += " \u25B2";
            } else if (sortOrder == SortOrder.ListSortTimeInv) {
                tab2Title += " \u25BC";
            } else if (sortOrder == SortOrder.ListSortTime) {
                tab2Title += " \u25B2";
            }
            // addTab with select set to true, below, fires onTabSelected. This flag makes it
            // ignore that one call, so binding does not change the order.
            skipNextTabSelect = true;
            TabLayout.Tab tab = holder.secondaryTabs.newTab();
            tab.setText(tab1Title);
            // Each tag is the order a tap should apply: the active group's tab carries the reverse
            // of the current order, and the inactive one carries its plain order. Example: with
            // sortOrder ListSortAZ, the A-Z tag is ListSortAZInv and the date tag is ListSortTime.
            tab.setTag(sortOrder == SortOrder.ListSortAZ ? SortOrder.ListSortAZInv : SortOrder.ListSortAZ);
            holder.secondaryTabs.addTab(tab, sortOrder == SortOrder.ListSortAZ || sortOrder == SortOrder.ListSortAZInv);
            tab = holder.secondaryTabs.newTab();
            tab.setText(tab2Title);
            tab.setTag(sortOrder == SortOrder.ListSortTime ? SortOrder.ListSortTimeInv : SortOrder.ListSortTime);
            holder.secondaryTabs.addTab(tab, sortOrder == SortOrder.ListSortTime || sortOrder == SortOrder.ListSortTimeInv);
        }
    }

    // ** END OVERRIDEN RecyclerView.Adapter METHODS **
}
