package hk.com.belvimex.dicts;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DictEntryFragment extends Fragment {

    private WebView webView; // view

    private String currentEntry;
    private String currentDictId;
    private Uri currentUri; // URI for current entry

    private String dictId;
    private String headword;
    private int entryIndex;
    private boolean isVisible;
    private String lastEntryId;
    int entryIndexHint;
    private String addlHighlightSub;
    private boolean fromSearch;
    private String imagePath;
    boolean hasHighlight;
    private boolean loaded;
    private boolean hasPhrasalVerbs;
    private LinearLayout linearLayout;
    private ArrayList<ProductInfo> entries;
    private ArrayList<BookmarkItem> entries2;
    private int entryPosition;
    private boolean skeletonMode;

    // menu items
    private ArrayList<MenuItem> menuItems = new ArrayList<>();
    private MenuItem backMenuItem;
    private MenuItem forwardMenuItem;
    private MenuItem copyMenuItem;
    private MenuItem copyItem;
    private MenuItem listItem;
    private MenuItem menuHistory;
    private MenuItem backMenuItem2;

    private void removeSelf()
    {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The same animation is used for both enter and exit.
        transaction.setCustomAnimations(R.anim.slide_up_rev, R.anim.slide_up_rev);
        transaction.remove(this);
        transaction.commit();
    }

    private void showBookAddedToast() {
        Toast.makeText(getContext(), R.string.dict_bookaddedtoast, Toast.LENGTH_SHORT).show();
    }

    String mapTagForDict(String tag) {
        String dict = dictId;
        // Only oalecd9 renames "x" and "id". Any other tag, or a null dictId, returns the tag
        // unchanged.
        if (dict != null && dict.equals("oalecd9")) {
            if (tag.equals("x")) {
                tag = "x-g-blk";
            } else if (tag.equals("id")) {
                tag = "idm";
            }
        }

        return tag;
    }

    public boolean isSkeletonMode() {
        return skeletonMode;
    }

    // handle a ref (open another entry)
    public void openReference(String dict, String refhw, String refsub, String pos) {

        DictionaryManager dm = ((MainActivity) getActivity()).getSettings();
        if (dm == null)
            return;

        DictInfo dictInfo = new DictInfo();
        dictInfo.title = dict;
        dictInfo.name = refhw;
        dictInfo.hasChildren = true;
        dictInfo.isExpanded = true;

        ArrayList<ResultsBlock> resultsList = null;
        String useDict = null;

        if (dictId.equals("obedec")) {
            // first check for match using current dict
            useDict = "obedec";
            resultsList = dm.search(dictId, dictInfo, null);
            // The obedec match is kept only if the first block is a head block whose first entry
            // has width >= 0; otherwise useDict is reset and the lookup falls back on pos below.
            if ((resultsList != null) && (resultsList.size() > 0) &&
                    (resultsList.get(0).type == ResultsBlock.ResultsBlockType.ResultsBlockTypeHead) &&
                    (resultsList.get(0).entries != null) && (resultsList.get(0).entries.size() > 0) &&
                    (resultsList.get(0).entries.get(0).width >= 0))
            {
                // results found
            }
            else {
                // no results
                useDict = null;
            }
        }

        if (useDict == null)
        {
            // pos must not be null; switching on a null String throws NullPointerException. For
            // "d" and "x" the order of preference is: the current oad, then the current one of
            // oalecd8/oalecd9 when both are installed, then oalecd9, oalecd8, and finally the
            // current dict.
            switch (pos) {
                case "d":
                case "x":
                    // d for def, x for excerpt
                    // if oad is the current dict and installed, use that for lookup
                    if (dictId.equals("oad") && dm.hasKey("oad"))
                        useDict = "oad";
                        // otherwise if both oalecd9 and oalecd8 installed, use current/last
                    else if (dm.hasKey("oalecd9") && dm.hasKey("oalecd8")) {
                        if (dictId.equals("oalecd8"))
                            useDict = "oalecd8";
                        else
                            useDict = "oalecd9";
                    }
                    // oalecd9...
                    else if (dm.hasKey("oalecd9"))
                        useDict = "oalecd9";
                        // oalecd8...
                    else if (dm.hasKey("oalecd8"))
                        useDict = "oalecd8";
                    else
                        useDict = dictId;
                    break;
                default:
                    // use current dict as default for lookup
                    useDict = dictId;
                    break;
            }
        }

        // lookup entry
        resultsList = dm.search(useDict, dictInfo, null);
        if ((resultsList == null) || (resultsList.size() == 0))
            return;

        ResultsBlock resultsBlock = resultsList.get(0);
        if (resultsBlock.entries.size() == 0)
            return;

        int entryIdx = 0;

        if (refsub != null)
        {
            // if we've been given an index that use that
            entryIdx = Integer.valueOf(refsub);
            // refsub is 1-based, so "2" selects index 1. A value of 0 or past the end falls back
            // to the first entry. A non-numeric refsub makes Integer.valueOf throw
            // NumberFormatException.
            entryIdx--;
            if ((entryIdx < 0) || (entryIdx >= resultsBlock.entries.size()))
                entryIdx = 0;
        }
        else if (pos.equals("xrnote") || pos.equals("unboxxr"))
        {
            // otherwise if we've been given a pos of xrnote or unboxxr then look for the first one whose body contains "unref" (or "unboxlink" for colloc)
            for (int i=0; i<resultsBlock.entries.size(); i++) {
                // Details are loaded before the body is read. If no body matches, entryIdx stays
                // 0.
                dm.loadEntryDetails(resultsBlock.entries.get(i));
                String[] data = dm.getEntryBody(useDict, resultsBlock.entries.get(i).width);
                if (data != null && data.length > 0 && (data[0].contains("unref") || (useDict.equals("colloc") && data[0].contains("unboxlink")))) {
                    entryIdx = i;
                    break;
                }
            }
        }

        ProductInfo entry = resultsBlock.entries.get(entryIdx);
        // use the cleaned up label for display head
        Uri.Builder builder = buildEntryUri(entry);
        // Superscript digits one to five are removed from the label, so "bank²" displays as
        // "bank".
        builder.appendQueryParameter("display_head", entry.label.toString().replace("\u00B9", "")
                .replace("\u00B2", "")
                .replace("\u00B3", "")
                .replace("\u2074", "")
                .replace("\u2075", ""));

        // && binds tighter than ||, so this branch runs when the current URI's host is "e" or when
        // the fragment was not opened from search; only otherwise is a separate cross-reference
        // fragment pushed.
        if (currentUri.getHost() != null && currentUri.getHost().equals("e") || !fromSearch) {
            builder.appendQueryParameter("add_to_history", "1");
            listPosition = 0;
            // When nested in another entry fragment, this one is removed and the parent loads the
            // reference, so the entry shows in the parent.
            if (getParentFragment() instanceof DictEntryFragment) {
                removeSelf();
                ((DictEntryFragment) getParentFragment()).loadUri(builder.build());
            }
            else
                loadUri(builder.build());
        }
        else {
            // otherwise open the reference in a new fragment marked as a separate cross-reference
            Fragment fragment = DictEntryFragment.newInstance(builder.build());
            // The flag is added to the arguments that newInstance set on the fragment.
            fragment.getArguments().putBoolean("sepxref", true);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }


    private Handler handler = new Handler();
    public void showJumpMenu()
    {
        if (dictId == null)
            return;

        ArrayList<String> menuList = new ArrayList<>();
        final ArrayList<Runnable> actionsList = new ArrayList<>();
        menuList.add(getString(R.string.dict_jumptop));
        actionsList.add(new Runnable() { public void run() {scrollToTag("entry", 0);} });

        final DictionaryManager dictionaryManager = ((MainActivity) getActivity()).getSettings();

        if (dictId.equals("colloc"))
        {
            Pattern pattern = Pattern.compile("<ill ref=\"([^\"]*)\" */>");
            Matcher matcher = pattern.matcher(lastAnchor);
            while (matcher.find()) {
                if (matcher.groupCount() > 0) {

                    String ref = matcher.group(1);
                    String jumpTitle = getSectionTitle("colloctopic", skeletonMode, dictionaryManager);
                    // Spaces in the ill ref become underscores to form the "otherref:" URL, e.g.
                    // "red wine" gives "otherref:red_wine".
                    final String finalRef = ref.replace(" ", "_");
                    menuList.add(jumpTitle);
                    actionsList.add(new Runnable() { public void run() { webViewClient.shouldOverrideUrlLoading(webView, "otherref:" + finalRef); } });
                }
            }

            // Without DOTALL, "." does not match line terminators, so each matched block must sit
            // on one line of lastAnchor.
            Pattern pattern2 = Pattern.compile("<sl-g-list>.*?</sl-g-list>");
            Matcher matcher2 = pattern2.matcher(lastAnchor);
            if (matcher2.find()) {

                String ref = matcher2.group();

                Pattern pattern3 = Pattern.compile("<xhtml:a href=\"([^\"]*)\">(.*?)</xhtml:a>");
                Matcher matcher3 = pattern3.matcher(ref);
                while (matcher3.find()) {
                    if (matcher3.groupCount() > 1) {
                        String jumpUrl = matcher3.group(1);
                        String jumpTitle = matcher3.group(2);
                        jumpTitle = jumpTitle.replaceAll("<[^>]*>", "");
                        final String finalJumpUrl = jumpUrl;
                        menuList.add(jumpTitle);
                        actionsList.add(new Runnable() { public void run() { webViewClient.shouldOverrideUrlLoading(webView, finalJumpUrl); } });
                    }
                }
            }

            Pattern pattern4 = Pattern.compile("<pvs-g eid=\"([^\"]*)\">.*?<pv[^>]*>(.*?)</pv>");
            Matcher matcher4 = pattern4.matcher(lastAnchor);
            while (matcher4.find()) {
                if (matcher4.groupCount() > 1) {

                    String eid = matcher4.group(1);
                    String title = matcher4.group(2);
                    title = title.replaceAll("<[^>]*>", "");
                    // Markup and U+25CF bullet characters are removed from the phrasal verb title.
                    title = title.replaceAll("\u25CF", "");
                    final String finalEid = eid;
                    menuList.add(title);
                    actionsList.add(new Runnable() { public void run() { scrollToPvs(finalEid); } });
                }
            }
        }
        else if (dictId.equals("olect"))
        {
            Pattern pattern2 = Pattern.compile("<syn-g>.*?</syn-g>");
            Matcher matcher2 = pattern2.matcher(lastAnchor);
            if (matcher2.find()) {

                String ref = matcher2.group();

                Pattern pattern3 = Pattern.compile("<xhtml:a href=\"(sh:[^\"]*)\">(.*?)</xhtml:a>");
                Matcher matcher3 = pattern3.matcher(ref);
                while (matcher3.find()) {
                    if (matcher3.groupCount() > 1) {
                        String jumpUrl = matcher3.group(1);
                        String jumpTitle = matcher3.group(2);
                        final String finalJumpUrl = jumpUrl;
                        menuList.add(jumpTitle);
                        actionsList.add(new Runnable() {
                            public void run() {
                                DictionaryManager dictionaryManager2 = ((MainActivity)getActivity()).getSettings();
                                webViewClient.shouldOverrideUrlLoading(webView, finalJumpUrl);
                            }
                        });
                    }
                }
            }

        }
        else if (dictId.equals("opvd"))
        {
            Pattern pattern2 = Pattern.compile("<pv-g-preview><xhtml:a href=\"(pv:[^\"]*)\">(.*?)</xhtml:a></pv-g-preview>");
            Matcher matcher2 = pattern2.matcher(lastAnchor);
            while (matcher2.find()) {

                if (matcher2.groupCount() > 1) {
                    String jumpUrl = matcher2.group(1);
                    String jumpTitle = matcher2.group(2);
                    final String finalJumpUrl = jumpUrl;
                    menuList.add(jumpTitle);
                    actionsList.add(new Runnable() {
                        public void run() {
                            DictionaryManager dictionaryManager2 = ((MainActivity)getActivity()).getSettings();
                            webViewClient.shouldOverrideUrlLoading(webView, finalJumpUrl);
                        }
                    });
                }
            }

        }
        else if (dictId.equals("oid"))
        {
            Pattern pattern2 = Pattern.compile("<id-g-preview><xhtml:a href=\"(id:[^\"]*)\">(.*?)</xhtml:a></id-g-preview>");
            Matcher matcher2 = pattern2.matcher(lastAnchor);
            while (matcher2.find()) {

                if (matcher2.groupCount() > 1) {
                    String jumpUrl = matcher2.group(1);
                    String jumpTitle = matcher2.group(2);
                    final String finalJumpUrl = jumpUrl;
                    menuList.add(jumpTitle);
                    actionsList.add(new Runnable() {
                        public void run() {
                            DictionaryManager dictionaryManager2 = ((MainActivity)getActivity()).getSettings();
                            webViewClient.shouldOverrideUrlLoading(webView, finalJumpUrl);
                        }
                    });
                }
            }
        }

        if (!dictId.equals("opvd"))
        {
            for (int i = 0; i < boxTypes.size(); i++) {
                String boxType = boxTypes.get(i);
                String jumpTitle = getSectionTitle(boxType, skeletonMode, dictionaryManager);
                // linkUris is indexed in step with boxTypes and must hold at least as many items.
                final Uri uri = linkUris.get(i);
                final int position = i;
                menuList.add(jumpTitle);
                actionsList.add(new Runnable() {
                    public void run() {
                        DictionaryManager dictionaryManager2 = ((MainActivity)getActivity()).getSettings();
                        openModal(uri, DictEntryFragment.getSectionTitle(boxTypes.get(position), skeletonMode, dictionaryManager2));
                    }
                });
            }
        }
        for (int i = 0; i < sectionTags.size(); i++) {
            menuList.add(sectionTags.get(i));
            final int position = i;
            actionsList.add(new Runnable() {
                public void run() {
                    // currentDictId is read when the item is tapped: oalecd9 sections are "shcut"
                    // elements and all others are "sd-g", taken by the same index.
                    if (currentDictId.equals("oalecd9"))
                        scrollToTag("shcut", position);
                    else
                        scrollToTag("sd-g", position);
                }
            });
        }


        if (loaded && !dictId.equals("opvd") && !dictId.equals("oid")) {
            menuList.add(getString(R.string.dict_ids));
            actionsList.add(new Runnable() {
                public void run() {
                    if (currentDictId.equals("oalecd9"))
                        scrollToTag("idm-gs-blk", 0);
                    else {
                        // scrollToTag does nothing when no element has the tag, so the later call
                        // wins when both exist; otherwise the view stays at the boxblock.
                        scrollToTag("boxblock", 0);
                        scrollToTag("id-g-blk", 0);
                    }
                }
            });
        }

        if (hasPhrasalVerbs && !dictId.equals("opvd") && !dictId.equals("oid"))
        {
            menuList.add(getString(R.string.dict_pvs));
            actionsList.add(new Runnable() {
                public void run() {
                    if (currentDictId.equals("oalecd9"))
                        scrollToTag("pv-gs-blk", 0);
                    else {
                        scrollToTag("pvp-g-blk", 0);
                        scrollToTag("pv-g-blk", 0);
                    }
                }
            });
        }

        if (imagePath != null)
        {
            menuList.add(getString(R.string.dict_picture));
            actionsList.add(new Runnable() {
                public void run() {
                    String path = imagePath;
                    // For oalecd8 a non-.htm image path is changed to its .htm page, e.g.
                    // "pic/cat.jpg" gives "pic/cat.htm" and "cat" gives "cat.htm".
                    if (!path.endsWith(".htm") && dictId.equals("oalecd8"))
                    {
                        if (path.contains("."))
                            path = path.substring(0, path.lastIndexOf("."));
                        path += ".htm";
                    }

                    loadImage(path);
                }
            });
        }

        menuList.add(getString(R.string.defn_cancel));
        actionsList.add(new Runnable() {
            public void run() {
            }
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        String[] menuArray = new String[menuList.size()];
        menuList.toArray(menuArray);
        alertDialogBuilder.setItems(menuArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // menuList and actionsList are filled in step, so the tapped index picks the
                // matching action. The closing cancel entry maps to a no-op.
                if (which < actionsList.size()) {
                    // Posting lets the action run after the dialog's dismissal has been handled
                    // rather than inside the click callback.
                    handler.post(actionsList.get(which));
                }
            }
        });
        alertDialogBuilder.show();
    }

    // scroll to the specified element and set its highlight attribute
    public void highlightElement(String eid, boolean highlight)
    {
        final String finalEid = eid;
        // The boolean is formatted as "true" or "false". Elements whose tagName is 'content' are
        // neither scrolled nor marked.
        String script = String.format("{\n" +
                "var element = document.getElementById(\"%s\");\n" +
                "if (element.tagName !== 'content') {\n" +
                "element.scrollIntoView(true);\n" +
                "element.setAttribute(\"highlight\", \"%s\");\n" +
                "}};", finalEid, highlight);

        webView.evaluateJavascript(script, null);
    }

    // scroll to specified tag instance
    public void scrollToTag(String tag, int position)
    {
        final String finalTag = tag;
        final int finalPosition = position;
        String script = String.format("{var highlights = document.getElementsByTagName(\"%s\");\n" +
                "                           if (highlights.length > 0) {\n" +
                "                               var highlight = highlights[%d];\n" +
                "                               highlight.scrollIntoView(true);\n" +
                "                           };\n" +
                "                          };", finalTag, finalPosition);

        // Any exception from the call, including one from a null webView, is printed and ignored.
        try {
            webView.evaluateJavascript(script, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void scrollToPvs(String eid)
    {
        final String finalTag = eid;
        String script = String.format("{\n" +
                "                            var highlights = document.getElementsByTagName(\"pvs-g\");\n" +
                "                            for (var i = 0; i < highlights.length; i++) {\n" +
                "                            if(highlights[i].getAttribute('eid') === '%s'){\n" +
                "                                highlights[i].scrollIntoView(true);\n" +
                "                                break;\n" +
                "                            }\n" +
                "                            }}", finalTag);

        webView.evaluateJavascript(script, null);
    }

    // if immediate, set visibility now, otherwise post the update to the handler
    void updateMenuVisibility(boolean immediate)
    {
        // Menu visibility is left untouched until these items exist and a URI has been loaded.
        if (listItem == null || backMenuItem2 == null || menuHistory == null)
            return;

        if (currentUri == null)
            return;

        final boolean isEntry = currentUri != null && currentUri.getHost() != null && currentUri.getHost().equals("e");

        if (immediate)
        {
            // set menu visibility immediately

            listItem.setVisible(isEntry);
            backMenuItem2.setVisible(isEntry);
            menuHistory.setVisible(isEntry);

            for (int i=0; i<menuItems.size(); i++) {
                if (menuItems.get(i).getItemId() != R.id.cancel)
                    menuItems.get(i).setVisible(isEntry);
            }
            if (copyItem != null && forwardMenuItem != null) {
                forwardMenuItem.setVisible(!isEntry);
                if (hasHighlight)
                    copyItem.setVisible(false);
                else
                    copyItem.setVisible(!isEntry);
            }
        }
        else {
            // isEntry is fixed at call time, but hasHighlight and the menu items are read when the
            // posted runnable runs.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    listItem.setVisible(isEntry);
                    backMenuItem2.setVisible(isEntry);
                    menuHistory.setVisible(isEntry);

                    for (int i = 0; i < menuItems.size(); i++) {
                        if (menuItems.get(i).getItemId() != R.id.cancel)
                            menuItems.get(i).setVisible(isEntry);
                    }
                    // On an entry page the forward and copy items are hidden. Elsewhere they are
                    // shown, except that copy stays hidden while hasHighlight is set.
                    if (copyItem != null && forwardMenuItem != null) {
                        forwardMenuItem.setVisible(!isEntry);
                        if (hasHighlight)
                            copyItem.setVisible(false);
                        else
                            copyItem.setVisible(!isEntry);
                    }
                }
            });
        }
    }

    public void setMenuEditMode(boolean isEditMode)
    {
        // Any exception here, such as from a menu item not yet created, is ignored and leaves the
        // remaining items as they were.
        try {
            if (isEditMode) {
                backMenuItem.setVisible(false);
                copyMenuItem.setVisible(false);
                listItem.setVisible(false);
                backMenuItem2.setVisible(false);
            } else {
                // Leaving edit mode restores back/forward state through updateNavButtons before
                // the list and back items are shown again.
                updateNavButtons();
                listItem.setVisible(true);
                backMenuItem2.setVisible(true);
            }
            menuHistory.setVisible(!isEditMode);
        }
        catch (Exception e)
        {
        }
    }

    private int listPosition = 0;

    public void showEntries(ArrayList<ProductInfo> entryList, int position, boolean showShare)
    {
        // Exactly one of entries and entries2 is set: showEntries sets entries, showHits sets
        // entries2.
        entries2 = null;
        entries = entryList;
        entryPosition = position;
        updateNavButtons();
    }

    public void showHits(ArrayList<BookmarkItem> hitList, int position)
    {
        entries = null;
        entries2 = hitList;
        entryPosition = position;
        updateNavButtons();
    }

    private ArrayList<Uri> linkUris = new ArrayList<>();
    private ArrayList<String> boxTypes = new ArrayList<>();
    private ArrayList<String> sectionTags = new ArrayList<>();
    private String lastAnchor = null;

    PopupWindow helpPopup;

    public void openFileReference(String file, String anchor) {

        // An open help popup is dismissed before the modal opens, so the two are never shown
        // together.
        if (helpPopup != null)
        {
            helpPopup.dismiss();
            helpPopup = null;
        }

        // E.g. file "a.htm" with anchor "s2" gives path /reference/a.htm and fragment s2. A null
        // anchor adds no fragment.
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("file");
        uriBuilder.path("/reference/" + file);
        if (anchor != null)
            uriBuilder.fragment(anchor);

        openModal(uriBuilder.build(), null);
    }

    public void toggleSkeletonMode() {

        if (currentUri == null)
            return;

        skeletonMode = !skeletonMode;

        final DictionaryManager dictionaryManager = ((MainActivity) getActivity()).getSettings();
        // The new mode is persisted before the reload so it survives as the last-used setting.
        dictionaryManager.setBoolPref("lastSkeletonMode", skeletonMode);

        // show an alert the first time we're shown this mode, referring to the settings...
        if (skeletonMode && (!dictionaryManager.hasPref("skelAlertShown") || !dictionaryManager.getBoolPref("skelAlertShown"))) {

            // The flag is set before the dialog shows, so the alert appears only once however it
            // is closed.
            dictionaryManager.setBoolPref("skelAlertShown", true);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.defn_myviewtitle);
            builder.setMessage(R.string.defn_myviewalert);
            builder.setPositiveButton(R.string.defn_myviewsettings, new DialogInterface.OnClickListener() {
                @Override
                // handle go to settings button
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    ((MainActivity) getActivity()).showSettings();
                    dictionaryManager.setBoolPref("skelAlertShown", true);
                }
            });
            builder.setNegativeButton(R.string.defn_myviewok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    dictionaryManager.setBoolPref("skelAlertShown", true);
                }
            });
            builder.show();
        }

        // reload uri with new skeleton param
        String uriString = currentUri.toString().replaceAll(".skeleton_mode=[a-z]+", "");
        uriString += "&skeleton_mode=" + (skeletonMode ? "true" : "false");
        // Removal comes after the append so the reload URI never carries add_to_history, whatever
        // its position was.
        uriString = uriString.replaceAll("&add_to_history=[a-z0-9]+", "");
        // add_to_history may be the first parameter, so "?add_to_history=1&id=5" becomes "?id=5"
        // while keeping the "?".
        uriString = uriString.replaceAll("\\?add_to_history=[a-z0-9]+&", "?");
        loadUri(Uri.parse(uriString));
    }

    public void refreshAllTagStates()
    {
        refreshTagState("x");
        refreshTagState("pv");
        refreshTagState("id");
        refreshTagState("dr-g");
        refreshTagState("sh");
    }

    public void refreshTagState(String tag)
    {
        final String finalTag = tag;
        webView.evaluateJavascript(String.format("GetAllTagItemEIDs(\"%s\");", mapTagForDict(tag)), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String eids) {

                if (getActivity() == null)
                    return;

                DictionaryManager dictionaryManager = ((MainActivity) getActivity()).getSettings();
                String normalEids = "";
                String bmEids = "";
                // ignore brackets at start and end
                if (eids.length() > 2)
                    eids = eids.substring(1, eids.length() - 1);
                String[] eidArray = eids.split(",");

                for (int i=0; i<eidArray.length; i++) {
                    String eid = eidArray[i];
                    if (eid.length() == 0)
                        continue;

                    String bmId = null;
                    if (finalTag.equals("x")) {
                        bmId = dictionaryManager.makeExampleId(eid, headword);
                    }
                    else if (finalTag.equals("pv")) {
                        bmId = dictionaryManager.makePvId(eid, headword);
                    }
                    else if (finalTag.equals("id")) {
                        bmId = dictionaryManager.makeIdiomId(eid, headword);
                    }
                    else if (finalTag.equals("dr-g")) {
                        bmId = dictionaryManager.makeDrId(eid, headword);
                    }
                    else if (finalTag.equals("sh")) {
                        bmId = dictionaryManager.makeShId(eid, headword);
                    }
                    else {
                        // Only the five tags of refreshAllTagStates have an id maker; any other
                        // tag returns at its first non-empty eid, so SetTagItemEIDStates is never
                        // called for it.
                        return;
                    }

                    if (bmId != null) {
                        String gubbins = dictionaryManager.findBookmarkId(bmId, currentDictId);
                        if (gubbins != null) {
                            JSONObject info = dictionaryManager.getBookmark(gubbins);
                            if (info != null) {
                                // Bookmarks with a "note" key go to the second list, all others to
                                // the first. Both are comma-joined eids, e.g. "e1,e4", and an
                                // unbookmarked eid goes in neither.
                                if (!info.has("note")) {
                                    if (normalEids.length() > 0)
                                        normalEids += ",";
                                    normalEids += eid;
                                }
                                else {
                                    if (bmEids.length() > 0)
                                        bmEids += ",";
                                    bmEids += eid;
                                }
                            }
                        }
                    }
                }

                String tag = finalTag;

                // The same mapping is used for the GetAllTagItemEIDs query above. For oalecd9, "x"
                // becomes "x-g-blk", which already ends in -blk, and "id" becomes "idm", then
                // "idm-blk". For other dicts "pv" becomes "pv-blk" and "dr-g" stays as is.
                tag = mapTagForDict(tag);

                // override for sh, otherwise append -blk unless dr-g or already present
                if (tag.equals("sh"))
                    tag = "sh-container";
                else if (tag.equals("dr-g") || tag.endsWith("-blk"))
                    {} // do nothing
                else
                    tag += "-blk";

                String script = String.format("SetTagItemEIDStates(\"%s\", \"%s\", \"%s\");", tag, normalEids, bmEids);
                webView.evaluateJavascript(script, null);
            }
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item 1 searches lastEntryId in the app and item 2 starts a web search for it. Every item
        // is reported as handled.
        if (item.getItemId() == 1) {
            ((MainActivity) getActivity()).searchWord(lastEntryId, false);
        }
        else if (item.getItemId() == 2){
            Intent i = new Intent(Intent.ACTION_WEB_SEARCH);
            i.putExtra(SearchManager.QUERY, lastEntryId);
            startActivity(i);
        }
        return true;
    }
}
