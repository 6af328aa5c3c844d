package hk.com.belvimex.dicts;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import java.util.ArrayList;

/**
 * Shows one dictionary entry in a WebView and steps through either a list of ProductInfo or a list
 * of BookmarkItem, whichever is set.
 */
public class DictEntryFragment extends Fragment {

    private WebView webView;
    private String dictId;
    private boolean loaded = false;
    private Uri currentUri;

    private Handler handler = new Handler();

    private ArrayList<ProductInfo> entries;
    private ArrayList<BookmarkItem> entries2;

    private int entryIndex;
    private int listPosition = 0;
    private MenuItem backMenuItem2;
    private MenuItem forwardMenuItem;

    private LinearLayout azBar;
    private String lastAnchor = null;

    private ArrayList<String> stringList = new ArrayList<>();

    private String buildFontSizeCss(DictionaryManager settings) {
        int fontSize = settings.getIntPref("fontSize");
        // Exactly 100 returns null, so callers must treat null as "no zoom stylesheet".
        if (fontSize != 100) {
            if (fontSize < 40) {
                fontSize = 40;
            } else if (fontSize > 300) {
                fontSize = 300;
            }
            // Clamped to 40..300, so the zoom factor stays within 0.4..3.0 and is written with one
            // decimal, e.g. 150 gives "1.5".
            double factor = (float) fontSize / 100.0;
            String css = String.format("%s%.1f%s",
                    "data:text/css;charset=UTF-8,entry%2C%20unbox%0A%7B%0A%09zoom%3A",
                    factor,
                    "%3B%0A%7D%0A");
            return css;
        } else {
            return null;
        }
    }

    private void loadImage(String filename) {
        MainActivity activity = (MainActivity)getActivity();
        DictionaryManager settings = activity.getSettings();

        // Builds a file: uri for the image and shows it in a modal rather than in the main page.
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("file");

        String imagePath;

        if (dictId.equals("oalecd9")) {
            imagePath = "/images/oa9";
            if (settings.getBoolPref("simpChars"))
                imagePath += "simp";
            else
                imagePath += "orth";
        } else if (dictId.equals("oad")) {
            String oadPath = "/images/oad";
            if (settings.getBoolPref("simpChars"))
                oadPath += "simp";
            else
                oadPath += "orth";

            // Falls back to the oa9 image folder when the oad file cannot be opened, using the
            // same simp/orth choice.
            if (settings.openResource(oadPath + "/" + filename) != null) {
                imagePath = oadPath;
            } else {
                imagePath = "/images/oa9";
                if (settings.getBoolPref("simpChars"))
                    imagePath += "simp";
                else
                    imagePath += "orth";
            }
        } else {
            imagePath = "/images/";
            if (settings.getBoolPref("simpChars"))
                imagePath += "simp";
            else
                imagePath += "orth";
        }
        imagePath += "/" + filename;

        // Drop the trailing 'l' so that ".html" becomes ".htm"
        if (imagePath.endsWith("html")) {
            imagePath = imagePath.substring(0, imagePath.length() - 1);
        }
        uriBuilder.path(imagePath);
        openModal(uriBuilder.build(), null);
    }

    /**
     * The presence test is a plain substring search, but replaceFirst reads the same pattern as a
     * regular expression and reads $ and backslash in the replacement specially. Only the first
     * pattern found is used, and only its first occurrence. When before is true the sequence lands
     * after the matched text, otherwise ahead of it: patterns {"</head>"}, seq "X", before false
     * gives "X</head>".
     */
    private String insertSequence(String html, String[] patterns, CharSequence seq,
                                boolean before) {
        for (int i = 0; i < patterns.length; i++) {
            if (html.indexOf(patterns[i]) >= 0) {
                html = html.replaceFirst(patterns[i],
                        before? (patterns[i] + seq) : (seq + patterns[i]));
                break;
            }
        }
        return html;
    }

    private String getTagScript() {
        // The oalecd9 script matches elements by either an eid or an e_id attribute and strips
        // extra tags for "x-g-blk". The other script matches eid only and strips g, r and s inside
        // "x". A null dictId gets the second script.
        return dictId != null && dictId.equals("oalecd9")?
                "function GetTextContentExceptChn(element) {\n" +
                "    var text= [];\n" +
                "    for (var i= 0, n= element.childNodes.length; i<n; i++) {\n" +
                "        var child= element.childNodes[i];\n" +
                "        if (child.nodeType===1 && child.tagName.toLowerCase()!=='chn')\n" +
                "            text.push(GetTextContentExceptChn(child));\n" +
                "        else if (child.nodeType===3)\n" +
                "            text.push(child.data);\n" +
                "    }\n" +
                "    return text.join('');\n" +
                "};\n" +
                "\n" +
                "function GetTextContentExceptChnOrTags(element) {\n" +
                "    var text= [];\n" +
                "    for (var i= 0, n= element.childNodes.length; i<n; i++) {\n" +
                "        var child= element.childNodes[i];\n" +
                "        if (child.nodeType===1 && child.tagName.toLowerCase()!=='chn' &&\n" +
                "            child.tagName.toLowerCase()!=='geo' && child.tagName.toLowerCase()!=='reg' && child.tagName.toLowerCase()!=='subj' && child.tagName.toLowerCase()!=='cf-blk')\n" +
                "            text.push(GetTextContentExceptChnOrTags(child));\n" +
                "        else if (child.nodeType===3)\n" +
                "            text.push(child.data);\n" +
                "    }\n" +
                "    return text.join('');\n" +
                "};\n" +
                "\n" +
                "//x\n" +
                "function GetTagItemText(tag, eid) {\n" +
                "    var examples = document.getElementsByTagName(tag);\n" +
                "    for (i = 0; i < examples.length; i++) {\n" +
                "        if (examples[i].getAttribute(\"eid\") == eid || examples[i].getAttribute(\"e_id\") == eid) {\n" +
                "            if (tag == \"dr-g\") {\n" +
                "                var drs = examples[i].getElementsByTagName(\"dr\");\n" +
                "                if (drs.length > 0) {\n" +
                "                    return GetTextContentExceptChn(drs[0]);\n" +
                "                }\n" +
                "                drs = examples[i].getElementsByTagName(\"dre\");\n" +
                "                if (drs.length > 0) {\n" +
                "                    return GetTextContentExceptChn(drs[0]);\n" +
                "                }\n" +
                "                drs = examples[i].getElementsByTagName(\"zd\");\n" +
                "                if (drs.length > 0) {\n" +
                "                    return GetTextContentExceptChn(drs[0]);\n" +
                "                }\n" +
                "            } else if (tag == \"x-g-blk\") {\n" +
                "                return GetTextContentExceptChnOrTags(examples[i]);\n" +
                "            } else {\n" +
                "                return GetTextContentExceptChn(examples[i]);\n" +
                "            }\n" +
                "        }\n" +
                "    }\n" +
                "};\n" +
                "\n" +
                "//x\n" +
                "function GetAllTagItemEIDs(tag) {\n" +
                "    var eids = [];\n" +
                "    var examples = document.getElementsByTagName(tag);\n" +
                "    for (i = 0; i < examples.length; i++) {\n" +
                "        if (examples[i].getAttribute(\"eid\")) eids.push(examples[i].getAttribute(\"eid\"));\n" +
                "        if (examples[i].getAttribute(\"e_id\")) eids.push(examples[i].getAttribute(\"e_id\"));\n" +
                "    }\n" +
                "    return eids.join(\",\");\n" +
                "};\n" +
                "\n" +
                "//x-blk\n" +
                "function SetTagItemEIDStates(tag, noNotes, withNotes) {\n" +
                "    var nonote = noNotes.split(\",\");\n" +
                "    var withnote = withNotes.split(\",\");\n" +
                "    var examples = document.getElementsByTagName(tag);\n" +
                "    for (i = 0; i < examples.length; i++) {\n" +
                "        var eid = examples[i].getAttribute(\"eid\");\n" +
                "        var e_id = examples[i].getAttribute(\"e_id\");\n" +
                "        if (eid.length == 0 && e_id.length == 0) continue;\n" +
                "        \n" +
                "        if (eid.length > 0 && nonote.indexOf(eid) > -1) {\n" +
                "            examples[i].setAttribute(\"status\", \"nonote\");\n" +
                "        } else if (e_id.length > 0 && nonote.indexOf(e_id) > -1) {\n" +
                "            examples[i].setAttribute(\"status\", \"nonote\");\n" +
                "        } else if (eid.length > 0 &&withnote.indexOf(eid) > -1) {\n" +
                "            examples[i].setAttribute(\"status\", \"withnote\");\n" +
                "        } else if (e_id.length > 0 && withnote.indexOf(e_id) > -1) {\n" +
                "            examples[i].setAttribute(\"status\", \"withnote\");\n" +
                "        } else  {\n" +
                "            examples[i].removeAttribute(\"status\");\n" +
                "        }\n" +
                "    }\n" +
                "};\n" :
                "function GetTextContentExceptChn(element) {\n" +
                "    var text= [];\n" +
                "    for (var i= 0, n= element.childNodes.length; i<n; i++) {\n" +
                "        var child= element.childNodes[i];\n" +
                "        if (child.nodeType===1 && child.tagName.toLowerCase()!=='chn')\n" +
                "            text.push(GetTextContentExceptChn(child));\n" +
                "        else if (child.nodeType===3)\n" +
                "            text.push(child.data);\n" +
                "    }\n" +
                "    return text.join('');\n" +
                "};\n" +
                "\n" +
                "function GetTextContentExceptChnOrTags(element) {\n" +
                "    var text= [];\n" +
                "    for (var i= 0, n= element.childNodes.length; i<n; i++) {\n" +
                "        var child= element.childNodes[i];\n" +
                "        if (child.nodeType===1 && child.tagName.toLowerCase()!=='chn' && child.tagName.toLowerCase()!=='g' && " +
                "child.tagName.toLowerCase() !=='r' && child.tagName.toLowerCase()!=='s')\n" +
                "            text.push(GetTextContentExceptChnOrTags(child));\n" +
                "        else if (child.nodeType===3)\n" +
                "            text.push(child.data);\n" +
                "    }\n" +
                "    return text.join('');\n" +
                "};\n" +
                "\n" +
                "function GetTagItemText(tag, eid) {\n" +
                "    var examples = document.getElementsByTagName(tag);\n" +
                "    for (i = 0; i < examples.length; i++) {\n" +
                "        if (examples[i].getAttribute(\"eid\") == eid) {\n" +
                "            if (tag == \"dr-g\") {\n" +
                "                var drs = examples[i].getElementsByTagName(\"dr\");\n" +
                "                if (drs.length > 0) {\n" +
                "                    return GetTextContentExceptChn(drs[0]);\n" +
                "                }\n" +
                "                drs = examples[i].getElementsByTagName(\"dre\");\n" +
                "                if (drs.length > 0) {\n" +
                "                    return GetTextContentExceptChn(drs[0]);\n" +
                "                }\n" +
                "                drs = examples[i].getElementsByTagName(\"zd\");\n" +
                "                if (drs.length > 0) {\n" +
                "                    return GetTextContentExceptChn(drs[0]);\n" +
                "                }\n" +
                "            } else if (tag == \"x\") {\n" +
                "                return GetTextContentExceptChnOrTags(examples[i]);\n" +
                "            } else {\n" +
                "                return GetTextContentExceptChn(examples[i]);\n" +
                "            }\n" +
                "        }\n" +
                "    }\n" +
                "};\n" +
                "\n" +
                "function GetAllTagItemEIDs(tag) {\n" +
                "    var eids = [];\n" +
                "    var examples = document.getElementsByTagName(tag);\n" +
                "    for (i = 0; i < examples.length; i++) {\n" +
                "        eids.push(examples[i].getAttribute(\"eid\"));\n" +
                "    }\n" +
                "    return eids.join(\",\");\n" +
                "};\n" +
                "\n" +
                "function SetTagItemEIDStates(tag, noNotes, withNotes) {\n" +
                "    var nonote = noNotes.split(\",\");\n" +
                "    var withnote = withNotes.split(\",\");\n" +
                "    var examples = document.getElementsByTagName(tag);\n" +
                "    for (i = 0; i < examples.length; i++) {\n" +
                "        var eid = examples[i].getAttribute(\"eid\");\n" +
                "        if (eid.length == 0) continue;\n" +
                "        \n" +
                "        if (nonote.indexOf(eid) > -1) {\n" +
                "            examples[i].setAttribute(\"status\", \"nonote\");\n" +
                "        } else if (withnote.indexOf(eid) > -1) {\n" +
                "            examples[i].setAttribute(\"status\", \"withnote\");\n" +
                "        } else  {\n" +
                "            examples[i].removeAttribute(\"status\");\n" +
                "        }\n" +
                "    }\n" +
                "};\n";
    }

    private void openEntry(ProductInfo info, boolean addToHistory) {
        MainActivity activity = (MainActivity)getActivity();
        DictionaryManager settings = activity.getSettings();
        // Subscriber-only entries open the subscriber dialog instead of loading.
        if (settings.isSubsOnlyEntry(info)) {
            SearchFragment.showSubscriberDialog(getContext());
        } else {
            Uri.Builder uriBuilder = buildEntryUri(info);
            if (addToHistory) {
                // Marks the request so the entry is recorded in history; without it the entry
                // loads without that flag.
                uriBuilder.appendQueryParameter("add_to_history", "1");
            }
            Uri uri = uriBuilder.build();
            loadUri(uri);
        }
    }

    private void openHeadword(BookmarkItem headword) {
        MainActivity activity = (MainActivity)getActivity();
        DictionaryManager settings = activity.getSettings();
        if (settings.isSubsOnly(headword.dictId, headword.entryId)) {
            SearchFragment.showSubscriberDialog(getContext());
        } else {
            Uri uri = BookmarkFragment.buildEntryUri(settings, headword).build();
            loadUri(uri);
        }
    }

    /**
     * entries takes precedence over entries2. An out-of-range position changes nothing, including
     * entryIndex and the nav buttons.
     */
    private void selectItem(int position) {
        if (entries != null) {
            if (position < 0 || position >= entries.size()) return;
            openEntry(entries.get(position), true);
        } else if (entries2 != null) {
            if (position < 0 || position >= entries2.size()) return;
            openHeadword(entries2.get(position));
        } else return;

        // Reached even when the entry was subscriber-only and the dialog was shown instead of
        // loading, so the index still moves.
        entryIndex = position;
        updateNavButtons();
    }

    private void loadUri(Uri uri) {
        if (uri == null) return;

        // Only xid links are checked for subscriber status here, with the scheme-specific part as
        // the entry id in the current dictId; other schemes load unchecked.
        if (uri.getScheme().equals("xid")) {
            MainActivity activity = (MainActivity)getActivity();
            DictionaryManager settings = activity.getSettings();
            String part = uri.getSchemeSpecificPart();
            if (settings.isSubsOnly(dictId, part)) {
                SearchFragment.showSubscriberDialog(getContext());
                return;
            }
        }
        // The load runs later on the handler's looper rather than inside this call, so webView is
        // read when the runnable runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(uri.toString());
            }
        });
    }

    /**
     * Reloads currentUri from the top; with a null currentUri nothing is loaded.
     */
    private void resetToStart() {
        listPosition = 0;
        loadUri(currentUri);
    }

    private void buildLetterIndex() {
        // Builds the A-Z side bar but does not attach it to any parent; the caller places it in a
        // FrameLayout, which these layout params expect.
        azBar = new LinearLayout(getContext());
        azBar.setOrientation(LinearLayout.VERTICAL);
        azBar.setBackgroundResource(R.drawable.az_background);
        for (char c = 'A'; c <= 'Z'; c++) {
            LinearLayout.LayoutParams params
                    = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            params.weight = 1.f;
            params.gravity = Gravity.CENTER;
            TextView t = new TextView(getContext());
            t.setLayoutParams(params);
            t.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            t.setTextColor(0xff000000);
            t.setGravity(Gravity.CENTER);
            t.setText(new char[] { c }, 0, 1);
            t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            azBar.addView(t);
        }

        azBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float y = event.getY();
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                        || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    for (int i = 0; i < azBar.getChildCount(); i++) {
                        View child = azBar.getChildAt(i);
                        // y is relative to the bar, so the letter whose vertical span contains the
                        // touch is chosen, e.g. "C" targets "anchor_c".
                        if (child.getTop() <= y && child.getBottom() > y) {
                            String anchor = "anchor_" + ((TextView) child).getText().toString().toLowerCase();
                            highlightElement(anchor, false);
                        }
                    }
                }
                // Consuming ACTION_DOWN is what keeps ACTION_MOVE events arriving, so dragging
                // along the bar keeps jumping between letters.
                return true;
            }
        });

        FrameLayout.LayoutParams params
                = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(
                        R.dimen.az_width), FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.RIGHT;
        // Margins derive from az_width: with 40 px the bar gets 20 px top and bottom and 10 px on
        // the right.
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.az_width) / 2;
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.az_width) / 2;
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.az_width) / 4;
        azBar.setLayoutParams(params);
    }

    /**
     * The entry uri travels in the arguments bundle under "uri", so it is restored when the
     * fragment is recreated.
     */
    public static DictEntryFragment newInstance(Uri entryUri) {
        DictEntryFragment fragment = new DictEntryFragment();
        Bundle args = new Bundle();
        args.putParcelable("uri", entryUri);
        fragment.setArguments(args);
        return fragment;
    }
}
