/*
 * Lists the entries and subfolders of one bookmark folder, or the reading history, in a
 * RecyclerView, and handles the menus that filter, sort, clear and reorganise them. loadItems
 * reads JSON records from DictionaryManager, drops bookmarks whose filter bits are off, builds
 * display headings and sort keys, and hands the list to ResultsAdapter, which calls back through
 * ResultsListener. filterFlags packs the filter choices in its low 28 bits, and the adapter's sort
 * order is packed above them. onPause saves both per folder and onCreateView restores them.
 * Clicking a bookmarked folder pushes a new instance of this fragment; clicking an entry pushes a
 * DictEntryFragment opened by a URI from buildEntryUri.
 */
package hk.com.belvimex.dicts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Every settings access casts getActivity() to MainActivity, so the methods that touch
 * DictionaryManager work only while the fragment is attached to that activity.
 */
public class BookmarkFragment extends Fragment implements ResultsAdapter.ResultsListener {
    /**
     * Folder whose children are listed. onTabSelected sets it to "history" or "root" when the tabs
     * switch, and onPause uses it as the key for the saved display settings.
     */
    String folderId;
    /**
     * True when the history list is shown instead of bookmarks; folder, filter and move actions
     * are disabled in that mode.
     */
    boolean historyMode;
    /**
     * The same list object last passed to the adapter, after filtering; clear-all and entry
     * navigation walk this list, so they only see visible items.
     */
    ArrayList<BookmarkItem> items;
    /**
     * Created in onCreate before the view exists, so loadItems and setHistoryMode can use it from
     * then on.
     */
    ResultsAdapter adapter;
    RecyclerView recyclerView;

    /**
     * Turns one history record into a BookmarkItem through DictionaryManager's accessors; only id
     * is read straight from the JSON, and subKey, sortKey and subtitle stay unset.
     */
    static public BookmarkItem parseItem(DictionaryManager settingsManager, JSONObject jsonObject) {
        BookmarkItem item = new BookmarkItem();
        item.heading = settingsManager.getName(jsonObject);
        item.entryId = settingsManager.getEntry(jsonObject);
        item.dictId = settingsManager.getDict(jsonObject);
        // The stored date goes through jsonDateToMillis before it becomes a Date.
        item.date = new Date(settingsManager.jsonDateToMillis(jsonObject));
        item.id = jsonObject.optString("id");
        return item;
    }

    /**
     * Builds the in-app URI that opens a bookmarked entry. Highlight parameters are added when the
     * entry id or item.subKey names a sub-part.
     */
    static public Uri.Builder buildEntryUri(DictionaryManager mgr, BookmarkItem item) {
        // dictid, display_head and no_scrollheads are set first; entryidstring is appended last,
        // after idStr has been reduced by the steps below.
        Uri.Builder b = new Uri.Builder();
        b.scheme("https");
        b.authority("e");
        b.path("/");
        b.appendQueryParameter("dictid", item.dictId);
        b.appendQueryParameter("display_head", item.heading);
        b.appendQueryParameter("no_scrollheads", "true");
        // With no entry id there is nothing to open, and null is returned instead of the builder.
        if (item.entryId == null) {
            return null;
        }

        // A known prefix is stripped and remembered as idType, which later becomes the highlight
        // type. Example: "pv:abc#def" leaves idStr "abc#def" and idType "pv".
        String idStr = item.entryId;
        String idType = null;
        if (idStr.startsWith("x:")) {
            idStr = idStr.substring(2);
            idType = "x";
        } else if (idStr.startsWith("pv:")) {
            idStr = idStr.substring(3);
            idType = "pv";
        } else if (idStr.startsWith("id:")) {
            idStr = idStr.substring(3);
            idType = "id";
        } else if (idStr.startsWith("dr:")) {
            idStr = idStr.substring(3);
            idType = "dr";
        } else if (idStr.startsWith("sh:")) {
            idStr = idStr.substring(3);
            idType = "sh";
        } else {
            // Unprefixed obedec ids that getUidOfEntry cannot resolve are rewritten: "_e" is
            // removed and the id is wrapped in "_" and "_1", so "foo_e" becomes "_foo_1".
            if (item.dictId.equals("obedec")) {
                if (mgr.getUidOfEntry(item.dictId, idStr) < 0) {
                    idStr = "_" + idStr.replace("_e", "") + "_1";
                }
            }
        }
        // For oalecd9, an id with an eid mapping is highlighted under type e_id by its own value
        // and then replaced by the mapped eid for lookup; this branch wins over any prefix
        // highlight.
        if (item.dictId.equals("oalecd9") && mgr.getEid(item.dictId, idStr) != null) {
            b.appendQueryParameter("highlight_type", "e_id");
            b.appendQueryParameter("highlight_id", idStr);
            idStr = mgr.getEid(item.dictId, idStr);
        } else if (idType != null) {
            // Prefixed ids may carry a "#" part: "abc#def" opens entry "abc" and highlights "def".
            // Without "#", the entry opens with no highlight. Pattern.quote keeps "#" literal for
            // split.
            String[] parts = idStr.split(Pattern.quote("#"));
            if (parts.length >= 2) {
                idStr = parts[0];
                b.appendQueryParameter("highlight_type", idType);
                b.appendQueryParameter("highlight_id", parts[1]);
            }
        } else if (item.subKey != null) {
            String[] parts = item.subKey.split(":");
            // Only a type:value pair with one of the six listed types is used; "dr:12" highlights
            // "12" as type dr, while "x:12" or "a:b:c" add nothing.
            if (parts.length == 2 && (parts[0].equals("dr") || parts[0].equals("dre") || parts[0].equals("id") || parts[0].equals("n-g") || parts[0].equals("n") || parts[0].equals("pv"))) {
                b.appendQueryParameter("highlight_type", parts[0]);
                b.appendQueryParameter("highlight_id", parts[1]);
            }
        }
        b.appendQueryParameter("entryidstring", idStr);

        return b;
    }

    /**
     * Passes the folder id through the arguments bundle so it survives fragment re-creation;
     * onCreate reads it back under the same "folder" key.
     */
    static public BookmarkFragment newInstance(String folderId) {
        BookmarkFragment fragment = new BookmarkFragment();

        Bundle args = new Bundle();
        args.putString("folder", folderId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Rebuilds items from DictionaryManager and hands the result to the adapter. It is called on
     * resume, after tab switches, after filter changes and after each edit, so the list reflects
     * stored data. It may change filterFlags by refilling empty groups.
     */
    private void loadItems() {
        MainActivity activity = (MainActivity)getActivity();
        DictionaryManager settingsManager = activity.getSettings();

        ArrayList<BookmarkItem> values=new ArrayList<BookmarkItem>();
        if (!historyMode) {
            // headwords, examples and phrases/idioms
            int headFilters = 7;
            // An empty group would hide every entry, so an empty kind or note group is reset to
            // all on; the status group 0x70 gets no such reset here.
            if ((filterFlags & headFilters)==0) {
                filterFlags |= headFilters;
            }
            // with notes and without notes
            int noteFilters = 0x300;
            if ((filterFlags & noteFilters)==0) {
                filterFlags |= noteFilters;
            }

            // Bit 16+i selects dictNames[i]; with three dictionaries these are 0x10000, 0x20000
            // and 0x40000. If no dictionary bit is set, the set becomes null, which turns the
            // dictionary check off instead of hiding everything.
            HashSet<String> allowedDicts = new HashSet<String>();
            for (int i=0; i<settingsManager.dictNames.length; i++) {
                if ((filterFlags & (1 << (16+i)))!=0) {
                    allowedDicts.add(settingsManager.dictNames[i]);
                }
            }
            if (allowedDicts.size()==0) allowedDicts=null;

            // A null result from getChildren leaves the list empty.
            ArrayList<JSONObject> array = settingsManager.getChildren(folderId);
            if (array != null) {
                for (int i=0; i<array.size(); i++) {
                    final JSONObject js = array.get(i);

                    BookmarkItem item = new BookmarkItem();
                    item.id = js.optString("id");

                    // Ids starting with "folder" are folders: they bypass all filters, keep a null
                    // entryId and dictId, and take their date from the folder timestamp.
                    if (js.optString("id").startsWith("folder")) {
                        item.heading = js.optString("name");
                        item.date = new Date(settingsManager.getFolderTimestamp(item.id));
                    } else {
                        item.heading = js.optString("name");
                        item.entryId = js.optString("entry");

                        item.dictId = js.optString("dict");

                        item.date = new Date(settingsManager.toUnixMillis(js.optLong("date")));

                        // Kind filter: "x:" ids need bit 2; "pv:" ids, "id:" ids and records with
                        // a force_phrase key need bit 4; anything else needs bit 1.
                        if (item.entryId.startsWith("x:")) {
                            if ((filterFlags & 2)==0) continue;
                        } else if (item.entryId.startsWith("pv:") || js.has("force_phrase")) {
                            if ((filterFlags & 4)==0) continue;
                        } else if (item.entryId.startsWith("id:")){
                            if ((filterFlags & 4)==0) continue;
                        } else {
                            if ((filterFlags & 1)==0) continue;
                        }

                        // Status filter: each of the three listed statuses needs its own bit,
                        // 0x10, 0x20 or 0x40, and any other status code passes.
                        int state = settingsManager.getWordStatusCode(item.entryId);
                        if ((state==ProductFlags.statusLearned && (filterFlags & 0x10)==0)
                                || (state==ProductFlags.statusUnlearned && (filterFlags & 0x20)==0)
                                || (state==ProductFlags.statusUncategorized && (filterFlags & 0x40)==0))
                            continue;

                        // Note filter: a non-empty note needs bit 0x100, and no note needs 0x200.
                        if (js.optString("note")!=null && js.optString("note").length()>0) {
                            if ((filterFlags & 0x100)==0) continue;
                        } else {
                            if ((filterFlags & 0x200)==0) continue;
                        }

                        if (allowedDicts!=null) {
                            if (!allowedDicts.contains(item.dictId)) continue;
                        }
                    }

                    String title = item.heading;
                    String dictId = item.dictId;
                    String entry = item.entryId;
                    // optString returns "" for a missing key, so an empty name is treated as
                    // absent.
                    String forceParentName = js.optString("force_parent_name");
                    if (forceParentName!=null && forceParentName.length()==0) forceParentName=null;

                    // Example, phrasal-verb and idiom ids are sorted under their parent entry,
                    // found by stripping the prefix. A force_parent_name suppresses this lookup.
                    String parentEntry = null;
                    if (entry!=null && forceParentName==null) {
                        if (settingsManager.isExampleId(entry)) {
                            parentEntry = settingsManager.stripExamplePrefix(entry);
                        } else if (settingsManager.isPvId(entry)) {
                            parentEntry = settingsManager.stripPvPrefix(entry);
                        } else if (settingsManager.isIdiomId(entry)) {
                            parentEntry = settingsManager.stripIdPrefix(entry);
                        }
                    }

                    // sortKey groups the item by its parent form or forced parent name when one
                    // exists, and otherwise by its own title; sortTie is always the item's own
                    // title. Both are lower-cased and keep only digits, a-z, hyphen and space, so
                    // "Run-Down!" gives "run-down".
                    boolean sortTitle = false;
                    String sortKey;
                    if (parentEntry!=null) {
                        int uid = settingsManager.getUidOfEntry(dictId, parentEntry);
                        sortKey = settingsManager.getIForm(dictId, uid).toLowerCase().replaceAll("[^0-9a-z\\- ]", "");
                    } else if (forceParentName!=null){
                        sortKey = forceParentName.toLowerCase().replaceAll("[^0-9a-z\\- ]", "");
                    } else {
                        sortKey = title.toLowerCase().replaceAll("[^0-9a-z\\- ]", "");
                        sortTitle = true;
                    }
                    String sortKeyAlt;
                    if (sortTitle) {
                        sortKeyAlt = sortKey;
                    } else {
                        sortKeyAlt = title.toLowerCase().replaceAll("[^0-9a-z\\- ]", "");
                    }
                    item.sortKey = sortKey;
                    item.sortTie = sortKeyAlt;

                    // Only entries get their display text rewritten; folders keep their name as
                    // heading.
                    if (entry!=null) {
                        // The stress marks ˌ and ˈ are removed from the shown text.
                        String subtitle = item.heading.replaceAll("ˌ","").replaceAll("ˈ","");
                        // Child items show the normalized parent key as heading and their own text
                        // as subtitle, so they read as grouped under the parent.
                        if (parentEntry!=null || forceParentName!=null) {
                            item.heading = sortKey;
                            item.subtitle = subtitle;
                        } else {
                            int uid = settingsManager.getUidOfEntry(dictId, entry);
                            // The part-of-speech label goes into overrideText. Labels over nine
                            // characters are cut to six plus an ellipsis, so "determiner" becomes
                            // "determ…".
                            String posLabel = settingsManager.getPos(dictId, uid);
                            if (posLabel!=null && posLabel.length()>9) {
                                posLabel = posLabel.substring(0,6)+"…";
                            }
                            item.overrideText = posLabel;

                            // Homograph numbers 1 to 5 are appended as superscript digits and
                            // larger numbers as plain digits: 2 gives "run²", 6 gives "run6", and
                            // 0 or less adds nothing.
                            int num = settingsManager.getHomnum(dictId, uid);
                            if (num>0) {
                                if (num==1) {
                                    subtitle = subtitle+"\u00B9";
                                } else if (num==2) {
                                    subtitle = subtitle+"\u00B2";
                                } else if (num==3) {
                                    subtitle = subtitle+"\u00B3";
                                } else if (num==4) {
                                    subtitle = subtitle+"\u2074";
                                } else if (num==5) {
                                    subtitle = subtitle+"\u2075";
                                } else {
                                    subtitle = subtitle + Integer.toString(num);
                                }
                            }
                            item.heading = subtitle;
                            item.subtitle = null;
                        }
                    }

                    values.add(item);
                }
            }
        } else {
            // History records are not filtered; each is parsed as it comes.
            ArrayList<JSONObject> array = settingsManager.getHistory();
            if (array != null) {
                for (int i=0; i<array.size(); i++) {
                    values.add(parseItem(settingsManager, array.get(i)));
                }
            }
        }
        // items and the adapter get the same list, so adapter positions match items.
        items = values;
        adapter.setBookmarks(values);
    }

    /**
     * Assigned in onCreateOptionsMenu. updateFilterIcon shows onIcon when any filter is narrowed
     * and offIcon when all options are on.
     */
    MenuItem filterItem;
    Drawable onIcon, offIcon;
    /**
     * The item last reported by onBookmarkSelected; the context-menu actions act on it.
     */
    private BookmarkItem selectedItem;

    /**
     * Renames folderId when it is non-null, and otherwise creates a folder inside the folder this
     * fragment shows. The parameter shadows the field, hence BookmarkFragment.this.folderId below.
     * A non-null moveId is moved into the newly created folder, which is how the move dialog's
     * new-folder choice works.
     */
    private void showFolderDialog(final String moveId, final String folderId) {
        MainActivity activity = (MainActivity)getActivity();
        final DictionaryManager settingsManager = activity.getSettings();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(folderId!=null?R.string.book_renamefolder:R.string.book_newfolder);

        final EditText input = new EditText(getContext());

        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setGravity(Gravity.TOP|Gravity.LEFT);
        // A rename starts with the current name and the cursor at its end.
        if (folderId!=null) {
            input.setText(settingsManager.getFolderName(folderId));
            input.setSelection(input.getText().length());
        }
        builder.setView(input);

        builder.setPositiveButton(R.string.book_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty name saves nothing.
                if (input.getText()==null || input.getText().length()==0) return;

                if (folderId!=null) {
                    settingsManager.renameFolder(folderId, input.getText().toString());
                    loadItems();
                } else {
                    String newId = settingsManager.createFolder(input.getText().toString(), BookmarkFragment.this.folderId);
                    // If createFolder returns null, nothing is moved and the list is not reloaded.
                    if (newId!=null) {
                        if (moveId!=null) {
                            settingsManager.moveItem(moveId, newId);
                        }
                        loadItems();
                    }
                }

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.book_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Needs filterItem and both icons, so it can run only after onCreateOptionsMenu has assigned
     * them. Example: with every kind, note and status bit set, the value matches 0x377, and if
     * every dictionary bit is also on, offIcon is shown.
     */
    private void updateFilterIcon() {
        MainActivity activity = (MainActivity)getActivity();
        DictionaryManager settingsManager = activity.getSettings();

        boolean hasOff = false;
        for (int i=0; i<settingsManager.dictNames.length; i++) {
            if ((filterFlags & (1 << (16+i)))==0) {
                hasOff=true;
                break;
            }
        }
        if ((filterFlags&0x377)!=0x377) {
            hasOff=true;
        }

        filterItem.setIcon(hasOff?onIcon:offIcon);
    }

    /**
     * Bit layout: 1 headwords, 2 examples, 4 phrases and idioms; 0x10 learned, 0x20 unlearned,
     * 0x40 uncategorized; 0x100 with note, 0x200 without; bit 16+i for dictionary i. The default
     * sets all 28 low bits, so everything is shown.
     */
    int filterFlags = 0xfffffff;
    /**
     * Keeps the low 28 bits of a stored value and drops the sort mode.
     */
    int getFilterBits(int order) {
        return order & 0xfffffff;
    }
    /**
     * Reads the sort mode from bit 28 upward: 1 is A–Z reversed, 2 is by time, 3 is by time
     * reversed, and anything else is A–Z.
     */
    ResultsAdapter.SortOrder sortModeFromBits(int order) {
        int mode = order >> 28;
        if (mode==1) {
            return ResultsAdapter.SortOrder.ListSortAZInv;
        } else if (mode==2) {
            return ResultsAdapter.SortOrder.ListSortTime;
        } else if (mode==3) {
            return ResultsAdapter.SortOrder.ListSortTimeInv;
        }
        return ResultsAdapter.SortOrder.ListSortAZ;

    }
    /**
     * The inverse of the two readers above. Example: ListSortTime with default filters gives
     * 0xfffffff | 2<<28 = 0x2fffffff, saved as "805306367".
     */
    int packSortBits(ResultsAdapter.SortOrder order, int filterFlags) {
        int mode = 0;
        if (order==ResultsAdapter.SortOrder.ListSortAZInv) {
            mode = 1;
        } else if (order==ResultsAdapter.SortOrder.ListSortTime) {
            mode = 2;
        } else if (order==ResultsAdapter.SortOrder.ListSortTimeInv) {
            mode = 3;
        }

        return (filterFlags & 0xfffffff) | (mode << 28);
    }

    /**
     * Stores the mode in the lastHist preference so the next fragment opens on the same tab, then
     * reconfigures the adapter. History mode turns off the last two edit options and the bookmark
     * headers. The adapter must already exist.
     */
    void setHistoryMode(boolean flag) {
        historyMode = flag;

        MainActivity activity = (MainActivity)getActivity();
        activity.getSettings().setBoolPref("lastHist", historyMode);

        adapter.setEditOptions(true, !historyMode, !historyMode);
        adapter.setHeaderMode(!historyMode ? ResultsAdapter.HeaderMode.HeaderModeBookmarks : ResultsAdapter.HeaderMode.HeaderModeNone);

        if (getActivity() instanceof MainActivity) {
            MainActivity main = (MainActivity)getActivity();
            main.updateHistoryMenu(historyMode);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Depends on the arguments set by newInstance; without them there is no folder id.
        folderId = getArguments().getString("folder");
        setHasOptionsMenu(true);

        folderId.equals("root");

        ResultsAdapter.ResultsListener listener = this;
        // The adapter is created before the view, because setHistoryMode below configures it.
        adapter = new ResultsAdapter(listener);
        adapter.setShowColorBar(true);

        MainActivity activity = (MainActivity)getActivity();
        DictionaryManager settingsManager = activity.getSettings();

        // Restores the history tab from the lastHist preference.
        if (settingsManager!=null && settingsManager.getBoolPref("lastHist")) {
            setHistoryMode(true);
        }
   }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu before this fragment's own menu is inflated.
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.actionbar_bookmarks, menu);
        final MenuItem addFolderAction = menu.findItem(R.id.newfolder);
        final MenuItem clearAll = menu.findItem(R.id.clearall);
        filterItem = menu.findItem(R.id.filter);

        Drawable bmIcon = getResources().getDrawable(R.drawable.ic_bookmark_black_24dp);
        // mutate gives each drawable its own state, so the white tint and the alpha changes below
        // do not reach other uses of the same resource.
        bmIcon.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        Drawable histIcon = getResources().getDrawable(R.drawable.ic_history_black_24dp);
        histIcon.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        Drawable newFolderIcon= getResources().getDrawable(R.drawable.ic_create_new_folder_white_24dp);
        newFolderIcon.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        addFolderAction.setIcon(newFolderIcon);
        offIcon = getResources().getDrawable(R.drawable.ic_funnel_off);
        offIcon.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        onIcon = getResources().getDrawable(R.drawable.ic_funnel_on);
        onIcon.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // Runs only after onIcon and offIcon exist.
        updateFilterIcon();

        MenuItem bhItem = menu.findItem(R.id.bookhist);
        TabLayout tabs = (TabLayout)bhItem.getActionView();
        tabs.setSelectedTabIndicatorColor(getResources().getColor(android.R.color.holo_orange_light));
        tabs.setTabGravity(TabLayout.GRAVITY_FILL);
        tabs.setTabMode(TabLayout.MODE_FIXED);

        TabLayout.Tab firstTab = tabs.newTab();
        firstTab.setIcon(bmIcon);
        // The selection listener tells the tabs apart by these tags.
        firstTab.setTag("book");

        TabLayout.Tab secondTab = tabs.newTab();
        secondTab.setIcon(histIcon);
        secondTab.setTag("hist");

        tabs.addTab(firstTab);
        tabs.addTab(secondTab);
        tabs.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // In history mode the folder and filter actions are disabled and dimmed. The history tab
        // is selected before the listener is attached, so this selection does not trigger a
        // reload.
        if (historyMode) {
            addFolderAction.setEnabled(false);
            filterItem.setEnabled(false);
            newFolderIcon.setAlpha(128);
            offIcon.setAlpha(128);
            onIcon.setAlpha(128);
            secondTab.select();
        }

        // The TabLayout's first child is treated as the strip holding one view per tab, and each
        // view gets icon_tab_margin as horizontal padding.
        ViewGroup tabStrip = (ViewGroup)tabs.getChildAt(0);
        for (int i=0; i<tabStrip.getChildCount(); i++) {
            View tabView = tabStrip.getChildAt(i);
            tabView.setPadding(getResources().getDimensionPixelSize(R.dimen.icon_tab_margin), tabView.getPaddingTop(), getResources().getDimensionPixelSize(R.dimen.icon_tab_margin), tabView.getPaddingBottom());
        }

        // When the tab bar's parent sits away from the left edge, that offset is mirrored as the
        // last tab's right margin. The rightMargin == 0 check applies it once, because
        // setLayoutParams causes another layout and calls this listener again.
        final View lastTab = tabStrip.getChildAt(tabStrip.getChildCount()-1);
        tabs.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ViewParent vp = v.getParent();
                if (vp instanceof View) {
                    View parent = (View)vp;
                    if (parent.getLeft()>0) {
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)lastTab.getLayoutParams();
                        if (lp.rightMargin == 0) {
                            lp.setMargins(0,0,parent.getLeft(),0);
                            lastTab.setLayoutParams(lp);
                        }
                    }
                }
            }
        });

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switching tabs resets folderId: history uses "history", and bookmarks always
                // return to "root", not the folder shown before. onPause then saves display
                // settings under that id.
                boolean hist = tab.getTag().equals("hist");
                if (hist) {
                    folderId = "history";
                    setHistoryMode(true);
                    addFolderAction.setEnabled(false);
                    filterItem.setEnabled(false);
                    newFolderIcon.setAlpha(128);
                    offIcon.setAlpha(128);
                    onIcon.setAlpha(128);
                } else {
                    folderId = "root";
                    setHistoryMode(false);
                    addFolderAction.setEnabled(true);
                    filterItem.setEnabled(true);
                    newFolderIcon.setAlpha(255);
                    offIcon.setAlpha(255);
                    onIcon.setAlpha(255);
                }
                loadItems();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout's root is expected to be the RecyclerView itself.
        View view = inflater.inflate(R.layout.fragment_item_list, container, false);

        recyclerView = (RecyclerView)view;
        LinearLayoutManager layoutManager = new LinearLayoutManager(
                getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);    recyclerView.setAdapter(adapter);
        DividerItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(divider);

        final MainActivity activity = (MainActivity)getActivity();
        DictionaryManager settingsManager = activity.getSettings();

        // Restores the packed filter and sort bits that onPause saved for this folder; a value
        // that fails to parse is ignored and the defaults stay.
        if (settingsManager.folderDisplaySettings(folderId)!=null) {
            try {
                int order = Integer.parseInt(settingsManager.folderDisplaySettings(folderId));
                filterFlags = getFilterBits(order);
                ResultsAdapter.SortOrder mode = sortModeFromBits(order);
                adapter.setSortOrder(mode);
            } catch(Exception e) {}
        }

        // A backgroundColor preference of 1 selects the sepia background.
        if (settingsManager!=null && settingsManager.getIntPref("backgroundColor") == 1) {
            recyclerView.setBackgroundColor(getResources().getColor(R.color.sepia));
        }

        // Reapplies the adapter settings for the current mode now that the view exists.
        setHistoryMode(historyMode);

        return view;
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        AlertDialog.Builder builder;
        // New folder opens the folder dialog in create mode; filter and clear-all build a dialog
        // that is shown at the end of this method.
        if (item.getItemId()==R.id.newfolder) {
            showFolderDialog(null, null);
            return false;
        } else if (item.getItemId()==R.id.filter) {
            builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.book_filter);

            // entries and values are parallel lists: the label at index i toggles bit
            // values.get(i). Dictionaries come first, and each of their labels starts with a bar
            // character coloured like the dictionary.
            ArrayList<CharSequence> entries = new ArrayList<>();
            ArrayList<Integer> values = new ArrayList<>();

            MainActivity activity = (MainActivity)getActivity();
            DictionaryManager settingsManager = activity.getSettings();
            for (int i=0; i<settingsManager.dictNames.length; i++) {
                SpannableString str = new SpannableString("\u2503"+settingsManager.getShortDictLabel(settingsManager.dictNames[i]));
                int color = ResultsAdapter.dictColor(settingsManager.dictNames[i]);
                str.setSpan(new ForegroundColorSpan(color), 0, 1, 0);
                entries.add(str);
                values.add(1 << (16+i));
            }

            entries.add(getString(R.string.book_filterheads));
            entries.add(getString(R.string.book_filterphrases));
            entries.add(getString(R.string.book_filterexamples));
            entries.add(getString(R.string.book_filternotes));
            entries.add(getString(R.string.book_filternonotes));
            SpannableString learnedLabel = new SpannableString("\u2605 "+getString(R.string.book_filterlearned));
            SpannableString unlearnedLabel = new SpannableString("\u2605 "+getString(R.string.book_filterunlearned));
            SpannableString uncategorizedLabel = new SpannableString("\u2605 "+getString(R.string.book_filteruncategorized));
            learnedLabel.setSpan(new ForegroundColorSpan(settingsManager.stateColor(ProductFlags.statusLearned)), 0, 1, 0);
            unlearnedLabel.setSpan(new ForegroundColorSpan(settingsManager.stateColor(ProductFlags.statusUnlearned)), 0, 1, 0);
            uncategorizedLabel.setSpan(new ForegroundColorSpan(settingsManager.stateColor(ProductFlags.statusUncategorized)), 0, 1, 0);
            entries.add(learnedLabel);
            entries.add(unlearnedLabel);
            entries.add(uncategorizedLabel);

            // These bits follow the label order above: headwords, phrases, examples, notes, no
            // notes, learned, unlearned, uncategorized.
            values.add(1);
            values.add(4);
            values.add(2);
            values.add(256);
            values.add(512);
            values.add(16);
            values.add(32);
            values.add(64);

            // The checked states come from the current filterFlags.
            boolean[] values2 = new boolean[entries.size()];
            for (int i=0; i<entries.size(); i++) {
                if ((filterFlags & values.get(i))!=0) {
                    values2[i]=true;
                } else {
                    values2[i]=false;
                }
            }

            final CharSequence[] vs = new CharSequence[entries.size()];
            entries.toArray(vs);

            builder.setMultiChoiceItems(vs, values2, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // allDictsMask has a bit for every dictionary, such as 0x70000 for three.
                    int allDictsMask = 0;
                    for (int i=0; i<settingsManager.dictNames.length; i++) {
                        allDictsMask |= 1 << (16+i);
                    }

                    // every filter group must keep at least one option switched on
                    int flags2 = filterFlags ^ values.get(which);
                    // Only unchecking can empty a group, so a refused change is undone by
                    // re-checking the row. Example: if 0x100 is the only note bit set, unchecking
                    // notes leaves the 0x300 group empty and is refused.
                    if ((flags2 & 7) == 0
                            || (flags2 & 0x300) == 0
                            || (flags2 & 0x70) == 0
                            || (flags2 & allDictsMask) == 0) {
                        ((AlertDialog)dialog).getListView().setItemChecked(which, true);
                        Toast.makeText(BookmarkFragment.this.getActivity(), R.string.book_oneoption, Toast.LENGTH_SHORT).show();
                    } else {
                        // Accepted toggles change filterFlags at once, but the list is reloaded
                        // only when Done is pressed.
                        filterFlags ^= values.get(which);
                        updateFilterIcon();
                    }
                }
            });

            builder.setPositiveButton(R.string.book_done, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loadItems();
                }
            });

        } else if (item.getItemId() == R.id.clearall) {
            // Clear-all asks for confirmation. In history mode the whole history is reset;
            // otherwise each item in items is removed, folders together with their whole tree, so
            // items hidden by the filter stay.
            builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.reader_historyclear);
            builder.setMessage(R.string.reader_confirmclearall);
            builder.setPositiveButton(R.string.reader_clearallyes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity mainActivity = (MainActivity)getActivity();
                    DictionaryManager settingsManager = mainActivity.getSettings();
                    if (historyMode) {
                        settingsManager.resetHistory();
                    } else {
                        for (int i = 0; i < items.size(); i++) {
                            String bookmarkId = items.get(i).id;
                            if (!bookmarkId.startsWith("folder")) {
                                settingsManager.removeBookmark(items.get(i).id);
                            } else {
                                settingsManager.removeFolderTree(bookmarkId);
                            }
                        }
                    }
                    loadItems();
                }
            });
            builder.setNegativeButton(R.string.reader_clearallno, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            return false;
        }

        builder.show();

        return false;
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final MainActivity activity = (MainActivity)getActivity();
        final DictionaryManager settingsManager = activity.getSettings();

        // Context actions need an item chosen through onBookmarkSelected: 1 moves a bookmark or
        // folder, 2 deletes, 3 edits the note, and 4 renames a folder.
        if (selectedItem!=null) {
            if (item.getItemId()==1 && !historyMode) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.book_bookmarks);
                // getFolderList supplies the move targets, including a "newFolder" entry and
                // "root"; values and ids stay parallel.
                ArrayList<JSONObject> array = settingsManager.getFolderList();
                final String[] values = new String[array.size()];
                final String[] ids = new String[array.size()];
                for (int i=0; i<array.size(); i++) {
                    JSONObject js = array.get(i);
                    if (js.optString("id").equals("newFolder")) {
                        values[i] = getString(R.string.book_newfolder);
                    } else if (js.optString("id").equals("root")) {
                        values[i] = getString(R.string.book_bookmarks);
                    } else {
                        // Names are indented by two spaces per depth level, and the item's current
                        // parent is starred, so a parent folder "Verbs" at depth 2 shows as "*
                        // Verbs".
                        String s = js.optString("name");
                        int depth = js.optInt("depth");
                        for (int z=0; z<depth; z++) {
                            s = "  "+s;
                        }
                        JSONObject curObj = selectedItem.id.startsWith("folder")?settingsManager.getFolder(selectedItem.id):settingsManager.getBookmark(selectedItem.id);
                        String parentId = curObj.optString("parent");

                        if (js.optString("id").equals(parentId)) {
                            s = "*"+s;
                        }
                        values[i] = s;
                    }
                    ids[i] = js.optString("id");
                }

                builder.setItems(values, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        dialog.dismiss();
                        String id = ids[which];
                        // Choosing new folder creates that folder in the current folder and moves
                        // the item into it.
                        if (id.equals("newFolder")) {
                            showFolderDialog(selectedItem.id, null);
                        } else {
                            settingsManager.moveItem(selectedItem.id, id);
                            loadItems();
                        }
                    }
                });

                builder.show();
            } else if (item.getItemId()==2) {
                // History records, folders and bookmarks each have their own removal call, and a
                // folder is removed together with its contents.
                if (historyMode) {
                    settingsManager.removeHistoryEntry(selectedItem.id);
                } else if (selectedItem.id.startsWith("folder")){
                    settingsManager.removeFolderTree(selectedItem.id);
                } else {
                    settingsManager.removeBookmark(selectedItem.id);
                }
                loadItems();
            } else if (item.getItemId()==3) {
                // After the note is saved, the adapter redraws its rows without reloading, so the
                // note filters are applied at the next loadItems.
                DictEntryFragment.showEditNoteDialog((MainActivity)getActivity(), selectedItem.id, new Runnable(){
                    @Override
                    public void run() {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                });
            } else if (item.getItemId()==4 && selectedItem.id.startsWith("folder")) {
                showFolderDialog(null, selectedItem.id);
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the sort order and filters under the current folder id, as the integer string that
        // onCreateView reads back.
        int order = packSortBits(adapter.getSortOrder(), filterFlags);
        ((MainActivity)getActivity()).getSettings().setFolderSettings(folderId, Integer.toString(order));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume picks up changes made on other screens.
        loadItems();
    }

    @Override
    public void onBookmarkClicked(BookmarkItem bookmark) {
        final MainActivity activity = (MainActivity)getActivity();
        DictionaryManager settingsManager = activity.getSettings();
        // Folders open a new instance of this fragment on the back stack; history items are never
        // treated as folders.
        if (!historyMode && bookmark.id.startsWith("folder")) {
            BookmarkFragment subFragment = BookmarkFragment.newInstance(bookmark.id);
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            trans.replace(R.id.content, subFragment);
            trans.addToBackStack(null);
            trans.commit();
        } else {
            // Entries open in DictEntryFragment, which receives the URI from buildEntryUri.
            Uri.Builder uriBuilder = buildEntryUri(settingsManager, bookmark);

            DictEntryFragment fragment = new DictEntryFragment();
            Bundle arguments = new Bundle();
            fragment.setArguments(arguments);
            fragment.getArguments().putParcelable("uri", uriBuilder.build());

            // In bookmark mode folders are dropped, so the entry view's hit list holds only
            // entries; history items are passed as they are. The list and index are passed only
            // when the clicked item is in that list.
            ArrayList<BookmarkItem> listItems = items;
            if (!historyMode) {
                listItems = new ArrayList<BookmarkItem>();
                for (int i=0; i<items.size(); i++) {
                    if (items.get(i).entryId!=null) {
                        listItems.add(items.get(i));
                    }
                }
            }
            if (listItems.contains(bookmark)) {
                fragment.showHits(listItems, listItems.indexOf(bookmark));
            }

            FragmentTransaction trans = getFragmentManager().beginTransaction();
            trans.replace(R.id.content, fragment);
            trans.addToBackStack(null);
            trans.commit();
        }
    }

    // ResultsListener
    @Override
    public void onEntryBound(ProductInfo entry) {
        // A row's entry details are loaded when the adapter binds that row.
        MainActivity activity = (MainActivity)getActivity();
        activity.getSettings().loadEntryDetails(entry);
    }

    @Override
    public CharSequence getStringAt(int index) {
        // The text for a row index comes from DictionaryManager's form list.
        return ((MainActivity)getActivity()).getSettings().getIFormAt(index);
    }

    @Override
    public void onFulltextToggled() {
    }

    @Override
    public void onBookmarkSelected(BookmarkItem bookmark) {
        // Stored for onContextItemSelected.
        selectedItem = bookmark;
    }

    @Override
    public void onStringClicked(CharSequence value) {
    }

    @Override
    public void onEntryClicked(ArrayList<ProductInfo> hits, int index) {
    }
}
