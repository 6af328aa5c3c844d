/*
 * Shows dictionary entries and unboxed sections in a WebView as XML pages built on the fly, and
 * turns clicks on their custom link schemes into navigation, popups, audio and bookmarks. loadUri
 * posts a URL to the WebView, and shouldInterceptRequest answers it. That method first calls
 * parseArguments to set dictId, the highlight fields and the view mode from the query, then
 * buildEntryXml or buildPageXml to add highlights, box links, an embedded hiding stylesheet and
 * CSS references; asset paths are read from DictionaryManager. After loading, onPageFinished
 * injects the getTagScript helpers, restores the scroll, marks bookmarked elements and scrolls to
 * the highlight. Link clicks reach shouldOverrideUrlLoading, which dispatches on the scheme.
 * linkUris, boxTypes and shortcutLabels are filled by each page build and read by later clicks and
 * the jump menu, so they describe the page built last.
 */
package hk.com.belvimex.dicts;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.icu.text.Normalizer2;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Shows one dictionary entry in a WebView. Pages and assets are served from DictionaryManager by
 * the client below, and in-page link schemes are turned into app navigation.
 * It steps through either a list of ProductInfo or a list of BookmarkItem, whichever is set,
 * builds the XML page with its stylesheets and keeps the navigation, bookmark and theme menu
 * icons in step with its state.
 */
public class DictEntryFragment extends Fragment
{
    /**
     * Entry XML after the dictionary-specific rewrites in buildEntryXml, but before highlights,
     * box lists and stylesheets are added. showJumpMenu scans this copy for illustrations, sense
     * lists and preview links.
     */
    private String entrySourceXml = null;
    /**
     * Set by buildEntryXml when the source contains <id-g or <idm-g. Together with hasPhrasalVerbs
     * it decides whether showJumpMenu offers the idiom and phrasal-verb items.
     */
    private boolean hasIdioms;
    /**
     * Read from the audioAutoPlay preference in parseArguments, and 0 when that read throws. At 0
     * buildEntryXml plays nothing; at 1 it skips clip names containing _us_, and at any other
     * positive value it skips names containing _gb_.
     */
    private int audioAutoPlay;
    /**
     * List browsed with the in-page preventry:/nextentry: links; showEntries sets it and clears
     * hitEntries. A cross-reference that reuses this view sets both lists to null, which switches
     * the neighbour links to the dictionary-order form.
     */
    private ArrayList<ProductInfo> entries;
    /**
     * List browsed with the prev/next menu items; showHits sets it and clears entries.
     * updateNavButtons shows those items only while this list is non-null.
     */
    private ArrayList<BookmarkItem> hitEntries;
    /**
     * Position in whichever of entries or hitEntries is set. selectItem changes it only after the
     * new position passes the range check.
     */
    private int entryIndex;
    /**
     * From the no_done argument. While it is true, updateMenuVisibility keeps the done item hidden
     * on pages that are not entries.
     */
    boolean noDone;
    private WebView webView;
    /**
     * Created in onCreate only for non-modal fragments without no_swipe. It stays null otherwise,
     * and the touch listener then skips it.
     */
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * From the modal argument. A modal fragment inflates the modal menu, whose done item removes
     * it, and gets no fling detector.
     */
    private boolean isModal;
    /**
     * Parsed in onCreate from the show_az query parameter of the starting URI; onCreateView then
     * attaches the A–Z bar.
     */
    private boolean showAzBar;
    /**
     * Path of the entry's first expandimg link, or else of its first converted ill image, as found
     * by buildEntryXml. While it is null the jump menu has no picture item.
     */
    private String imagePath;
    private LinearLayout azBar;
    /**
     * The help bubble on screen, if any. A new bubble dismisses the old one first, and
     * openFileReference dismisses it and sets it back to null.
     */
    PopupWindow helpPopup;
    /**
     * Coordinates of the last ACTION_DOWN inside the WebView, in WebView pixels. The help bubble
     * is centred on touchX and placed below touchY.
     */
    int touchX;
    int touchY;
    private MenuItem prevMenuItem;
    /**
     * Target of the long-pressed link with everything up to its first colon removed, so xr:cat
     * becomes cat. The context menu items search for this text.
     */
    private String contextLinkText;
    private MenuItem forwardMenuItem;
    private MenuItem listMenuItem;
    private MenuItem starMenuItem;
    private MenuItem myViewMenuItem;
    private MenuItem doneMenuItem;
    private MenuItem nextMenuItem;
    /**
     * URI of the page being shown. It starts as the uri argument, and parseArguments replaces it
     * on every intercepted entry or unbox request. Reloads, skeleton toggles and neighbour lookups
     * read its query parameters.
     */
    private Uri currentUri;
    private boolean hasPhrasalVerbs;
    private boolean noSwipe;
    /**
     * Vertical scroll to restore after the next page load. onDestroyView and the saved state fill
     * it; onPageFinished applies a positive value once and then sets it back to 0.
     */
    private int scrollOffset;
    /**
     * From the force_title argument. While it is set, onResume shows it as the action bar title
     * and onPause hides the title again.
     */
    private String forceTitle;
    /**
     * Headword text stored with history entries and bookmarks. parseArguments takes it from
     * display_head or looks up the form from the entry uid.
     */
    private String displayHead;
    /**
     * Entry and dictionary of the page last built by shouldInterceptRequest. Both are null after
     * an unbox page, so bookmark lookups and tag states then find nothing.
     */
    private String currentEntryId;
    private String currentDictId;
    /**
     * From the sepxref argument. When it is false, or when the current page is an entry page,
     * cross-references load into this fragment; otherwise they push a new fragment.
     */
    private boolean sepXref;
    private String dictId;
    /**
     * highlight_type and highlight_id of the current URI, null when absent. buildEntryXml marks
     * the matching elements, and onPageFinished scrolls to the first <highlight> marker or, for
     * plaintext, to a numbered match.
     */
    private String highlightType;
    private String highlightId;
    /**
     * Element name and comma-separated values for a second highlight. parseArguments overwrites
     * them only when the URI has addlhighlight, so otherwise they keep the values of an earlier
     * load.
     */
    private String addlHighlight;
    private String addlHighlightSub;
    /**
     * entryuid of the current URI, or -1 when it is missing or not a number. Neighbour links and
     * internal prev/next fall back on entryidstring when it is negative.
     */
    private int entryUid;
    /**
     * Zero-based index of the fthzmark element to scroll to for plaintext highlights, or -1 when
     * the URI has no fthz_jump_index.
     */
    private int fthzJumpIndex;
    /**
     * Whether the reduced view is on. It comes from skeleton_mode in the URI, or else from the
     * lastSkeletonMode preference, and selects which hide rules and section titles apply.
     */
    private boolean skeletonMode;

    /**
     * Menu items that already existed before this fragment inflated its own menu. On entry pages
     * all of them except the cancel item are shown; elsewhere they are hidden.
     */
    private ArrayList<MenuItem> menuItems = new ArrayList<>();

    /**
     * Queues work coming from WebView callbacks. shouldInterceptRequest runs off the UI thread, so
     * the page loads and menu updates it triggers go through this handler, which runs on the
     * looper of the thread that created the fragment.
     */
    private Handler handler = new Handler();

    /**
     * False until the first onResume after a view is created. onDestroyView clears it, so the
     * recreated WebView loads currentUri again.
     */
    boolean initialLoadDone = false;
    /**
     * Index into the history list of the item a swipe loaded last. Link navigation resets it to 0,
     * and buildEntryXml adds neighbour links only at 0.
     */
    private int historyPosition = 0;
    /**
     * From no_scrollheads. When true, the previous/next entry links at the top of the page are not
     * built.
     */
    private boolean noScrollHeads = false;

    /**
     * Parallel lists rebuilt by every buildEntryXml. Index k of linkUris opens the box whose type
     * is at index k of boxTypes, and oupshowbox:k links and the jump-menu box items refer to that
     * same index.
     */
    private ArrayList<Uri> linkUris = new ArrayList<>();
    private ArrayList<String> boxTypes = new ArrayList<>();
    /**
     * Contents of the see-also cross-references, collected by buildEntryXml before they are
     * regrouped into one collapsible list.
     */
    private ArrayList<String> seeAlsoRefs = new ArrayList<>();

    /**
     * Serves every request of the WebView from DictionaryManager or from generated text, and turns
     * link clicks into app navigation.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        // Scrolls to the id-blk whose eid equals eid. It sets highlight to y on that element and
        // to n on every other id-blk, which clears earlier marks. With several matches each one is
        // scrolled to in turn, leaving the last in view.
        public void scrollToIdBlock(String eid) {

            String script = String.format("{\n" +
                    "                            var highlights = document.getElementsByTagName(\"id-blk\");\n" +
                    "                            for (var i = 0; i < highlights.length; i++) {\n" +
                    "                               if(highlights[i].getAttribute('eid') === '%s'){\n" +
                    "                                   highlights[i].scrollIntoView(true);\n" +
                    "                                   highlights[i].setAttribute('highlight', 'y');\n" +
                    "                               } else {\n" +
                    "                                   highlights[i].setAttribute('highlight', 'n');\n" +
                    "                               }\n" +
                    "                            }\n" +
                    "                            }", eid);
            webView.evaluateJavascript(script, null);
        }

        // Same as scrollToIdBlock, for pv-blk elements.
        public void scrollToPvBlock(String eid) {
            String script = String.format("{\n" +
                    "                            var highlights = document.getElementsByTagName(\"pv-blk\");\n" +
                    "                            for (var i = 0; i < highlights.length; i++) {\n" +
                    "                               if(highlights[i].getAttribute('eid') === '%s'){\n" +
                    "                                   highlights[i].scrollIntoView(true);\n" +
                    "                                   highlights[i].setAttribute('highlight', 'y');\n" +
                    "                               } else {\n" +
                    "                                   highlights[i].setAttribute('highlight', 'n');\n" +
                    "                               }\n" +
                    "                            }\n" +
                    "                            }", eid);

            webView.evaluateJavascript(script, null);
        }

        // Scrolls to the first sl-g-blk whose sl attribute matches and leaves highlight attributes
        // unchanged.
        public void scrollToSlBlock(String sl) {
            String script = String.format("{\n" +
                    "                            var highlights = document.getElementsByTagName(\"sl-g-blk\");\n" +
                    "                            for (var i = 0; i < highlights.length; i++) {\n" +
                    "                            if(highlights[i].getAttribute('sl') === '%s'){\n" +
                    "                                highlights[i].scrollIntoView(true);\n" +
                    "                                break;\n" +
                    "                            }\n" +
                    "                            }}", sl);
            webView.evaluateJavascript(script, null);
        }


        // Scrolls to the first sh element with the given id attribute; sh: links use it.
        public void scrollToShBlock(String id) {
            String script = String.format("{\n" +
                    "                            var highlights = document.getElementsByTagName(\"sh\");\n" +
                    "                            for (var i = 0; i < highlights.length; i++) {\n" +
                    "                            if(highlights[i].getAttribute('id') === '%s'){\n" +
                    "                            highlights[i].scrollIntoView(true);\n" +
                    "                            break;\n" +
                    "                            }\n" +
                    "                            }}", id);
            webView.evaluateJavascript(script, null);
        }

        // Empty HTML page returned whenever a request cannot be answered, so the WebView shows a
        // blank page and not an error page.
        WebResourceResponse blankResponse() {
            byte[] err = "<html><body></body></html>".getBytes();
            ByteArrayInputStream bis = new ByteArrayInputStream(err);
            return new WebResourceResponse("text/html", "utf-8", bis);
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            // The work is posted, so it runs after the current callback has returned and in order
            // with other queued page work.
            handler.post(new Runnable() {
                @Override
                public void run() {


                    // Injects the helper functions that refreshAllTagStates and fetchTagText call;
                    // they must exist before refreshTagState runs a few lines below. The returned
                    // value is ignored.
                    final String js = getTagScript();
                    view.evaluateJavascript(js, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {

                        }
                    });
                    // Restores once the scroll saved across view recreation, then clears it so
                    // later pages start at the top.
                    if (scrollOffset > 0) {
                        view.scrollTo(0, scrollOffset);
                        scrollOffset = 0;
                    }
                    updateNoteIcon();
                    refreshAllTagStates();
                    updateThemeIcon();

                    // Plaintext highlights with a jump index scroll to that fthzmark. Other
                    // highlights scroll to the first <highlight> element inserted by
                    // buildEntryXml, which plaintext highlights also produce. Without a highlight,
                    // obedec pages scroll to the additional highlight.
                    if (highlightType != null && highlightId != null) {
                        if (highlightType.equals("plaintext") && fthzJumpIndex >= 0)
                            scrollToTag("fthzmark", fthzJumpIndex);
                        else {
                            scrollToTag("highlight", 0);
                        }
                    } else if (addlHighlight != null && dictId.equals("obedec")) {
                        scrollToTag("addlhighlight", 0);
                    }

                }
            });
        }

        // Answers every WebView request. Entry pages (host e, path /) and unbox pages (host ub,
        // path /) are built here, and a fixed set of paths gets generated CSS or script. Other
        // paths are read from dictionary resources. A missing activity, a missing settings object
        // or a null path gives blankResponse.
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (getActivity() == null) {
                return blankResponse();
            }

            DictionaryManager dictionaryManager = ((MainActivity) getActivity()).getSettings();
            if (dictionaryManager == null) {
                return blankResponse();
            }

            Uri requestUri = request.getUrl();
            String path = requestUri.getPath();
            // With no active dictionary, requests to the entry host fall back on the bundled
            // reference pages: the root path loads the welcome page, and /intro.htm becomes
            // /reference/intro.htm.
            if (requestUri.getHost() != null && requestUri.getHost().equals("e") && dictionaryManager.activeDicts.length == 0) {
                if (path.length() <= 1) {
                    requestUri = Uri.parse(getString(R.string.welcome_path));
                    path = requestUri.getPath();
                } else {
                    path = "/reference" + path;
                }
            }
            // Favicon requests get an image response with no data stream, so nothing is read.
            if (path != null && path.endsWith("/favicon.ico")) {
                try {
                    return new WebResourceResponse("image/png", null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            if (requestUri.getHost() != null && requestUri.getHost().equals("e") && path.equals("/")) {
                // parseArguments runs first because buildEntryXml reads the dictId, highlight and
                // mode fields it sets from this request.
                parseArguments(request.getUrl());
                try {
                    String dictid = request.getUrl().getQueryParameter("dictid");
                    String entryBody;
                    int uid;
                    // The uid comes from entryuid, or else from entryidstring. For oalecd9, an id
                    // that is not itself an entry is mapped through getEid and looked up again. A
                    // request with neither parameter, or whose body is missing, gets an empty text
                    // page.
                    if (request.getUrl().getQueryParameter("entryuid") != null) {
                        uid = Integer.parseInt(request.getUrl().getQueryParameter("entryuid"));
                    } else if (request.getUrl().getQueryParameter("entryidstring") != null) {
                        uid = dictionaryManager.getUidOfEntry(dictid, request.getUrl().getQueryParameter("entryidstring"));
                        if (uid < 0 && dictid.equals("oalecd9")) {
                            String eid = dictionaryManager.getEid(dictid, request.getUrl().getQueryParameter("entryidstring"));
                            if (eid != null) {
                                uid = dictionaryManager.getUidOfEntry(dictid, eid);
                            }

                        }
                    } else {
                        ByteArrayInputStream bis = new ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8.name()));
                        return new WebResourceResponse("text/plain", "utf-8", bis);
                    }
                    String entryXml[] = dictionaryManager.getEntryBody(dictid, uid);
                    if (entryXml == null) {
                        ByteArrayInputStream bis = new ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8.name()));
                        return new WebResourceResponse("text/plain", "utf-8", bis);
                    }
                    // getEntryBody returns the body at [0] and the entry id at [1].
                    entryBody = entryXml[0];
                    currentEntryId = entryXml[1];
                    currentDictId = dictid;
                    // Called after currentEntryId is set, because buildEntryXml checks it for the
                    // obedec illustration removal. A null result makes getBytes below throw, which
                    // ends in blankResponse.
                    final String body = buildEntryXml(entryBody);


                    // History is only recorded when the link asked for it, and only once a
                    // entry id and its display head are known.
                    if (request.getUrl().getQueryParameter("add_to_history") != null) {
                        if (currentEntryId != null && displayHead != null) {
                            dictionaryManager.addHistory(dictId, currentEntryId, displayHead);
                        }
                    }

                    ByteArrayInputStream bis = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8.name()));
                    return new WebResourceResponse("application/xml", "utf-8", bis);
                } catch (Exception e) {

                    e.printStackTrace();
                    return blankResponse();
                }
            }
            // Unbox pages. unboxoffset picks among repeated boxes with the same id and defaults to
            // 0. Any failure, including a box that does not exist, gives blankResponse.
            if (requestUri.getHost() != null && requestUri.getHost().equals("ub") && path.equals("/")) {
                parseArguments(request.getUrl());
                try {
                    String unboxId = request.getUrl().getQueryParameter("unboxid");
                    int unboxOffset = 0;
                    if (request.getUrl().getQueryParameter("unboxoffset") != null) {
                        unboxOffset = Integer.parseInt(request.getUrl().getQueryParameter("unboxoffset"));
                    }
                    DictionaryManager.UnboxedEntry unboxedEntry = dictionaryManager.getUnboxed(dictId, unboxId, unboxOffset);
                    final String body = buildPageXml(dictId, unboxedEntry.text);
                    // An unbox page has no bookmarkable entry, so the ids are cleared;
                    // updateNoteIcon and the tag states then find no bookmark.
                    currentEntryId = null;
                    currentDictId = null;
                    ByteArrayInputStream bis = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8.name()));
                    return new WebResourceResponse("application/xml", "utf-8", bis);
                } catch (Exception e) {

                    return blankResponse();
                }
            }
            if (path != null) {
                if (path.equals("/fontface1.css") || path.equals("/fontface2.css") || path.equals("/oadict.js") || path.equals("/refabbroverride1.css") || path.equals("/refabbroverride2.css") || path.endsWith("bgcolor.css")) {

                    // fontface2.css stays empty. fontface1.css and refabbroverride1.css declare
                    // the OALECD8 font and pick the file without simplified glyphs unless
                    // simpChars is on. bgcolor.css colours content and boxtag only for
                    // backgroundColor 1 and is empty otherwise. oadict.js and refabbroverride2.css
                    // receive the tag script.
                    String body = "";
                    if (!path.equals("/fontface2.css")) {
                        if (path.equals("/fontface1.css") || path.equals("/refabbroverride1.css")) {
                            if (!dictionaryManager.getBoolPref("simpChars"))
                                body = "@font-face{font-family: \"OALECD8\";" + "src: url('OALECD8-no-simp.ttf');};";
                            else
                                body = "@font-face{font-family: \"OALECD8\";" + "src: url('OALECD8.ttf');};";
                        } else if (path.endsWith("bgcolor.css")) {
                            if (dictionaryManager.getIntPref("backgroundColor") == 1) {
                                body = "content\n" + "{\n" + "    background-color: #f5efdc;\n" + "}\n" + "\n" + "boxtag\n" + "{\n" + "    color:#f5efdc;\n" + "}\n";
                            }
                        } else {
                            body = getTagScript();
                        }
                    }
                    final byte[] cachedWebResource = body.getBytes();
                    ByteArrayInputStream bis = new ByteArrayInputStream(cachedWebResource);
                    String mimeType;
                    // The type follows the extension, so bgcolor.css is served as text/css and
                    // oadict.js as application/octet-stream.
                    if (path.endsWith(".htm") || path.endsWith(("html"))) {
                        mimeType = "text/html";
                    } else if (path.endsWith(".css")) {
                        mimeType = "text/css";
                    } else if (path.endsWith(".xml")) {
                        mimeType = "application/xml";
                    } else if (path.endsWith(".png")) {
                        mimeType = "image/png";
                    } else if (path.endsWith(".svg")) {
                        mimeType = "image/svg+xml";
                    } else if (path.endsWith(".jpg")) {
                        mimeType = "image/jpeg";
                    } else if (path.endsWith(".ttf")) {
                        mimeType = "application/font-sfnt";
                    } else {
                        mimeType = "application/octet-stream";
                    }
                    WebResourceResponse response = new WebResourceResponse(mimeType, "utf-8", bis);
                    if (path.endsWith(".ttf")) {
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Access-Control-Allow-Origin", "*");
                        response.setResponseHeaders(headers);
                    }
                    return response;

                }
                // With simplified characters on, both chinese.css files swap the chn_tc and chn_sc
                // class names through a temporary name, so the rules written for one script apply
                // to the other: chn_tc{a} chn_sc{b} becomes chn_sc{a} chn_tc{b}. A read error
                // keeps the lines read so far.
                if ((path.equals("/reference/css/chinese.css") || path.equals("/anmanual/css/chinese.css")) && dictionaryManager.getBoolPref("simpChars")) {
                    final byte[] cachedWebResource;
                    InputStream fis = dictionaryManager.openResource(path);
                    BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    try {
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                            sb.append('\n');
                        }
                        br.close();
                    } catch (Exception e) {

                    }
                    String content = sb.toString();
                    content = content.replaceAll("chn_tc", "chn_tc_temp");
                    content = content.replaceAll("chn_sc", "chn_tc");
                    content = content.replaceAll("chn_tc_temp", "chn_sc");
                    cachedWebResource = content.getBytes();
                    ByteArrayInputStream bis = new ByteArrayInputStream(cachedWebResource);
                    String mimeType;
                    mimeType = "text/css";
                    WebResourceResponse response = new WebResourceResponse(mimeType, "utf-8", bis);
                    if (path.endsWith(".ttf")) {
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Access-Control-Allow-Origin", "*");
                        response.setResponseHeaders(headers);
                    }
                    return response;
                } else {
                    // Fonts referenced from /reference/css are stored at the root, and SVGs under
                    // /cssfiles: /reference/css/a.ttf becomes /a.ttf, and /b.svg becomes
                    // /cssfiles/b.svg.
                    InputStream fis;
                    if (path.endsWith(".ttf") && path.startsWith("/reference/css"))
                        path = path.replace("/reference/css", "");
                    else if (path.endsWith(".svg") && !path.startsWith("/cssfiles"))
                        path = "/cssfiles" + path;
                    fis = dictionaryManager.openResource(path);
                    // A missing resource is answered with an empty HTML body, still labelled with
                    // the type its extension implies.
                    if (fis == null) {
                        final byte[] cachedWebResource = "<html><body></body></html>".getBytes();
                        fis = new ByteArrayInputStream(cachedWebResource);
                    }
                    String mimeType;
                    if (path.endsWith(".htm") || path.endsWith(("html"))) {
                        mimeType = "text/html";
                    } else if (path.endsWith(".css")) {
                        mimeType = "text/css";
                    } else if (path.endsWith(".xml")) {
                        mimeType = "application/xml";
                    } else if (path.endsWith(".png")) {
                        mimeType = "image/png";
                    } else if (path.endsWith(".svg")) {
                        mimeType = "image/svg+xml";
                    } else if (path.endsWith(".jpg")) {
                        mimeType = "image/jpeg";
                    } else if (path.endsWith(".ttf")) {
                        mimeType = "application/font-sfnt";
                    } else {
                        mimeType = "application/octet-stream";
                    }
                    WebResourceResponse response = new WebResourceResponse(mimeType, "utf-8", fis);
                    // Fonts loaded through @font-face are cross-origin requests, so they carry a
                    // wildcard Access-Control-Allow-Origin header.
                    if (path.endsWith(".ttf")) {
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Access-Control-Allow-Origin", "*");
                        response.setResponseHeaders(headers);
                    }
                    return response;
                }
            }


            return blankResponse();
        }


        // Returns false only for file URLs containing anmanual/, which the WebView then loads
        // itself; every other URL is consumed here. http and https links open in an external app.
        // Other schemes are dispatched below, and unknown ones are dropped.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlue) {
            if (getActivity() == null) {
                return true;
            }
            DictionaryManager dictionaryManager = ((MainActivity) getActivity()).getSettings();
            if (dictionaryManager == null) {
                return true;
            }

            Uri uri;
            try {
                uri = Uri.parse(urlue);
            } catch (Exception e) {
                return true;
            }

            String scheme = uri.getScheme();
            if (!scheme.equals("http") && !scheme.equals("https")) {

                // mailto opens the support mail and then falls through the scheme checks; none of
                // them match, so the click is consumed.
                if (scheme.equals("mailto")) {
                    SettingsFragment.sendSupportEmail(getActivity());
                }
                if (scheme.equals("file")) {
                    if (urlue.contains("anmanual/")) {
                        return false;
                    }
                    String xid = "xid:" + urlue.replaceAll(".*/", "");
                    try {
                        uri = Uri.parse(xid);
                        scheme = "xid";

                    } catch (Exception e) {
                        return true;
                    }
                }
                // Three fixed link targets are rewritten before dispatch. Two become help lookups,
                // and the last pair opens the irregular-verbs reference file directly.
                if (uri.getScheme().equals("xp") && uri.toString().equals("xp:%E2%87%94%EF%B8%8E")) {
                    String help = "help:pvarr";
                    uri = Uri.parse(help);
                    scheme = "help";

                } else if (uri.toString().equals("d:%E2%84%A2")) {
                    String help = "help:trade";
                    uri = Uri.parse(help);
                    scheme = "help";
                } else if (uri.toString().equals("h:u4cdebea65f7df6b4.22e47478.145999ea278.172b") || uri.toString().equals("h:oad_show_irregular_verbs")) {

                    openFileReference("Irregular_verbs_bedohave.xml", null);
                    return true;
                }

                if (scheme.equals("addons")) {
                    ((MainActivity) getActivity()).showAddons();
                } else if (scheme.equals("a")) {
                    if (dictId.equals("oalecd9")) {
                        dictionaryManager.playAudio(dictId, uri.toString().substring(2));
                    } else {
                        dictionaryManager.playAudio(dictId, uri.getSchemeSpecificPart());
                    }
                    return true;
                } else if (scheme.startsWith("help") || scheme.equals("otherref")) {
                    if (!dictionaryManager.getBoolPref("yesHelpPopup")) {
                        return true;
                    }

                    int index = dictionaryManager.findHelpIndex(uri.toString());
                    if (index >= 0) {
                        final String helpRef = dictionaryManager.getRef(index);
                        final String helpAnchor = dictionaryManager.getAnchor(index);
                        if (dictionaryManager.getBubbleText(index) != null) {
                            TextView popupTextView = new TextView(getActivity());
                            popupTextView.setText(dictionaryManager.getBubbleText(index));
                            int margin = getResources().getDimensionPixelSize(R.dimen.bubble_margin);
                            popupTextView.setPadding(margin, margin, margin, margin);
                            // Colours follow the page theme: backgroundColor 2 gives light text on
                            // dark grey, and other values give dark text on light grey.
                            if (dictionaryManager.getIntPref("backgroundColor") == 2) {
                                popupTextView.setTextColor(Color.WHITE);
                                popupTextView.setBackgroundColor(0xFF333333);
                            } else {
                                popupTextView.setBackgroundColor(Color.LTGRAY);
                                popupTextView.setTextColor(Color.BLACK);
                            }
                            if (helpRef != null) {
                                popupTextView.setPaintFlags(popupTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                popupTextView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        openFileReference(helpRef, helpAnchor);
                                    }
                                });

                            }

                            // The popup width is measured first so it can be centred horizontally
                            // on touchX.
                            popupTextView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            int popupWidth = popupTextView.getMeasuredWidth();
                            // At most one bubble is shown; the previous one is closed before the
                            // new one replaces it in helpPopup.
                            if (helpPopup != null) {
                                helpPopup.dismiss();
                            }
                            helpPopup = new PopupWindow(popupTextView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                            helpPopup.setOutsideTouchable(true);
                            TypedValue tv = new TypedValue();
                            int actionBarHeight = 0;
                            // touchY is relative to the WebView, so the action bar height is added
                            // to bring the bubble near the touch point. With touchX 300 and a
                            // bubble 200 pixels wide, the left edge lands at 200.
                            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                            helpPopup.showAtLocation(webView, Gravity.NO_GRAVITY, touchX - popupWidth / 2, touchY + actionBarHeight);
                        } else if (helpRef != null) {
                            openFileReference(helpRef, helpAnchor);
                        }
                    }
                    return true;
                } else if (scheme.equals("expandimg") || scheme.equals("img")) {
                    String imageName = uri.getSchemeSpecificPart();
                    loadImage(scheme.equals("img") ? imageName + ".png" : imageName);
                } else if (scheme.equals("oupshowbox")) {
                    int index = Integer.parseInt(uri.getSchemeSpecificPart());
                    if (index >= 0 && index < linkUris.size()) {
                        if (boxTypes.get(index).equals("mlt")) {

                            ((MainActivity) getActivity()).showWordList(linkUris.get(index).getSchemeSpecificPart());
                        } else {
                            openModal(linkUris.get(index), getSectionTitle(boxTypes.get(index), skeletonMode, dictionaryManager));
                        }

                    }
                }
                else if (scheme.equals("preventry")) {
                    selectItem(entryIndex - 1);
                } else if (scheme.equals("nextentry")) {
                    selectItem(entryIndex + 1);
                }
                else if (scheme.equals("preventryint") || scheme.equals("nextentryint")) {
                    // Shadows the entryIndex field. It is a uid taken from entryUid, or
                    // looked up from the current URI when entryUid is 0 or less. If the
                    // lookup fails, the value is left as it was.
                    int entryIndex = entryUid;

                    if (entryIndex <= 0) {
                        try {
                            entryIndex = dictionaryManager.getUidOfEntry(dictId, currentUri.getQueryParameter("entryidstring"));
                        } catch (Exception e) {
                        }
                    }
                    // The neighbour is found by stepping one place in offset-free numbering and
                    // converting back, not by adding one to the uid. Any failure, such as no entry
                    // at that place, is ignored and the click is still consumed.
                    entryIndex = dictionaryManager.subtractOffset(dictId, entryIndex);
                    int nextIndex = entryIndex;
                    if (scheme.equals("preventryint")) {
                        nextIndex--;
                    } else {
                        nextIndex++;
                    }
                    nextIndex = dictionaryManager.addOffset(dictId, nextIndex);
                    try {
                        ProductInfo nextEntry = dictionaryManager.buildEntry(dictId, nextIndex);

                        // A subscriber-only neighbour shows the subscription dialog and does not
                        // load.
                        if (dictionaryManager.isSubsOnly(dictId, dictionaryManager.getEntryId(dictId, nextEntry.uid))) {
                            SearchFragment.showSubscriberDialog(getContext());
                            return true;
                        }
                        Uri.Builder nextBuilder = buildEntryUri(nextEntry);
                        // Recorded in history, and swipe navigation restarts from index 0.
                        nextBuilder.appendQueryParameter("add_to_history", "1");
                        historyPosition = 0;
                        loadUri(nextBuilder.build());
                    } catch (Exception e) {
                    }
                    return true;
                } else if (scheme.equals("x") || scheme.equals("h") || scheme.equals("hp") ||
                        scheme.equals("f") || scheme.equals("xi") || scheme.equals("xp") || scheme.equals("d")
                        || scheme.equals("xr") || scheme.equals("xrl") || scheme.equals("xrnote") || scheme.equals("unboxxr")) {
                    // Cross-references by headword. With yesJump off the link is consumed without
                    // any action.
                    if (!dictionaryManager.getBoolPref("yesJump")) {
                        return true;
                    }
                    // Text after # becomes the anchor, which openReference treats as a 1-based
                    // result number: foo#2 gives url foo and anchor 2. A trailing # with nothing
                    // after it stays in the url.
                    String url = uri.getSchemeSpecificPart();
                    String anchor = null;
                    int i = url.indexOf("#");
                    if (i >= 0) {
                        i++;
                        if (i < url.length()) {
                            anchor = url.substring(i);
                            url = url.substring(0, i - 1);
                        }
                    }
                    url = url.trim();
                    // For oalecd9, a target that is an eid or an entry id is reopened as an xid
                    // link, which resolves by id and skips the headword search.
                    if (dictId.equals("oalecd9")) {
                        if (dictionaryManager.getEid(dictId, url) != null) {
                            return shouldOverrideUrlLoading(view, String.format("%s:%s", "xid", url));
                        } else if (dictionaryManager.getUidOfEntry(dictId, url) > 0) {
                            return shouldOverrideUrlLoading(view, String.format("%s:%s", "xid", url));
                        }
                    }
                    // The NFD form goes to openReference as the exact headword. The search word
                    // keeps only ASCII letters, digits, - and _, so café becomes cafe; if nothing
                    // is left, the untouched url is used. Before API level N no normalisation is
                    // done.
                    String key;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        key = Normalizer2.getNFDInstance().normalize(url);
                    } else {
                        key = url;
                    }
                    StringBuilder sb = new StringBuilder();
                    for (i = 0; i < key.length(); i++) {
                        char c = key.charAt(i);
                        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '-' || c == '_' || (c >= '0' && c <= '9')) {
                            sb.append(c);
                        }
                    }
                    url = sb.length() > 0 ? sb.toString() : url;
                    openReference(url, key, anchor, scheme);
                    return true;
                } else if (scheme.equals("xid") || scheme.equals("xrv")) {

                    String id = uri.getSchemeSpecificPart();
                    Uri.Builder builder = new Uri.Builder();
                    builder.scheme("https");

                    // An id that resolves to an unboxed section is opened in a modal instead
                    int idNegative = 0;
                    // Only oalecd9 and oad check whether the id names an unbox section. Ids
                    // containing _un_ are treated as unbox ids in every dictionary.
                    if (dictId.equals("oalecd9") || dictId.equals("oad")) {
                        DictionaryManager.UnboxedEntry unboxedEntry = dictionaryManager.getUnboxed(dictId, id, 0);
                        if (unboxedEntry != null) {
                            idNegative = 1;
                        }
                    }

                    // xrv ids lose their hyphens and get the _e suffix when that names an entry,
                    // and _pos_v otherwise: a-b becomes ab_e or ab_pos_v. Only non-xrv links get
                    // add_to_history at this point.
                    if (scheme.equals("xrv")) {
                        String forward_eid = id;
                        forward_eid = forward_eid.replaceAll("-", "");
                        int _e_hasMapped = dictionaryManager.getUidOfEntry(dictId, forward_eid + "_e");

                        if (_e_hasMapped >= 0) {
                            forward_eid += "_e";
                        } else {
                            forward_eid += "_pos_v";
                        }
                        id = forward_eid;

                    } else {
                        builder.appendQueryParameter("add_to_history", "1");
                    }
                    // Unbox ids open in a modal titled as an unbox section, so the page behind
                    // stays in place.
                    if (id.contains("_un_") || idNegative == 1) {
                        builder.authority("ub");
                        builder.path("/");
                        builder.appendQueryParameter("dictid", dictId);
                        builder.appendQueryParameter("unboxid", id);
                        openModal(builder.build(), getSectionTitle("unbox", skeletonMode, dictionaryManager));
                        return true;
                    } else if (dictionaryManager.isSubsOnly(dictId, id)) {
                        SearchFragment.showSubscriberDialog(getContext());
                        return true;
                    } else {
                        String entryIdString = id;
                        String subHeadwordEntryId[] = null;
                        boolean foundNegative = false;
                        // An oalecd9 id that maps to an entry eid opens that entry and highlights
                        // the element whose e_id is the original id. The subentry handling below
                        // is then skipped.
                        if (dictId.equals("oalecd9")) {
                            String eid = dictionaryManager.getEid(dictId, id);
                            if (eid != null) {
                                builder.appendQueryParameter("highlight_type", "e_id");
                                builder.appendQueryParameter("highlight_id", id);
                                foundNegative = true;
                                entryIdString = eid;
                            }
                        }

                        if (!foundNegative) {
                            int entryId = dictionaryManager.getUidOfEntry(dictId, entryIdString);
                            // getSubentry gives the parent entry id at [0] and the subentry
                            // element type at [1], or null when the id is not a subentry.
                            subHeadwordEntryId = dictionaryManager.getSubentry(dictId, entryIdString);

                            // oid ids ending in _e that are not subentries switch to the _1 form:
                            // abc_e becomes abc_1. In the other dictionaries an unknown _e id is
                            // retried without the suffix, and the click is dropped if that also
                            // fails.
                            if (dictId.equals("oid") && subHeadwordEntryId == null && id.endsWith("_e")) {
                                int nQForwardEID = entryIdString.length() - "_e".length();
                                String resultString = entryIdString.substring(0, nQForwardEID);
                                entryIdString = resultString + "_1";
                            } else if (subHeadwordEntryId == null && entryId < 0 && id.endsWith("_e")) {
                                int nQForwardEID = entryIdString.length() - "_e".length();
                                String resultString = entryIdString.substring(0, nQForwardEID);
                                entryIdString = resultString;
                                entryId = dictionaryManager.getUidOfEntry(dictId, resultString);
                                if (entryId < 0) {
                                    return true;
                                }
                            }


                            // obedec entries without a body are retried with a leading underscore:
                            // abc becomes _abc. That id is used when it has a body; otherwise it
                            // is resolved as a subentry.
                            if (dictId.equals("obedec")) {
                                if (subHeadwordEntryId == null && dictionaryManager.getEntryBody(dictId, entryId) == null) {

                                    String item = "_" + entryIdString;
                                    entryId = dictionaryManager.getUidOfEntry(dictId, item);
                                    if (dictionaryManager.getEntryBody(dictId, entryId) != null) {
                                        entryIdString = item;
                                    } else {
                                        subHeadwordEntryId = dictionaryManager.getSubentry(dictId, item);
                                        if (subHeadwordEntryId != null) {
                                            entryIdString = subHeadwordEntryId[0];
                                        }
                                    }
                                }
                            }
                        }

                        builder.authority("e");
                        builder.path("/");
                        builder.appendQueryParameter("dictid", dictId);
                        // Subentries open their parent entry with the subentry highlighted. For
                        // some dictionaries the element type is shortened to the highlight type
                        // buildEntryXml understands: id-blk to id, dr-g to dr, pv-blk to pv.
                        if (subHeadwordEntryId != null) {
                            String item = subHeadwordEntryId[1];
                            if ((dictId.equals("oid") || dictId.equals("opvd") || dictId.equals("oad")) && item.equals("id-blk")) {
                                item = "id";
                            } else if ((dictId.equals("opvd") || dictId.equals("oad")) && item.equals("dr-g")) {
                                item = "dr";
                            } else if ((dictId.equals("opvd") || dictId.equals("oad")) && item.equals("pv-blk")) {
                                item = "pv";
                            }
                            builder.appendQueryParameter("highlight_type", item);
                            builder.appendQueryParameter("highlight_id", entryIdString);
                            entryIdString = subHeadwordEntryId[0];
                        }

                        builder.appendQueryParameter("entryidstring", entryIdString);

                        // Evaluated as (host is e and the host check passes) or not sepXref. In
                        // that case the current view is reused and the entry lists are dropped.
                        // Otherwise a new fragment is pushed on the back stack.
                        if (currentUri.getHost() != null && currentUri.getHost().equals("e") || !sepXref) {
                            // shouldInterceptRequest only checks that add_to_history is present,
                            // so the value true works as well as 1.
                            builder.appendQueryParameter("add_to_history", "true");
                            historyPosition = 0;
                            entries = null;
                            hitEntries = null;
                            DictEntryFragment target;

                            // A modal child removes itself and lets the parent DictEntryFragment
                            // load the target, so the entry replaces the page behind the modal.
                            if (getParentFragment() instanceof DictEntryFragment) {
                                removeSelf();
                                target = (DictEntryFragment) getParentFragment();
                            } else {
                                target = DictEntryFragment.this;
                            }

                            target.loadUri(builder.build());

                            return true;
                        } else {
                            // The new fragment is marked sepxref and added to the back stack, so
                            // Back returns to this page.
                            Fragment newChild = newInstance(builder.build());
                            newChild.getArguments().putBoolean("sepxref", true);
                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.replace(R.id.content, newChild);
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                            return true;
                        }
                    }

                } else if (scheme.equals("addexample")) {
                    fetchTagText(uri.getSchemeSpecificPart(), "x", false);
                    return true;
                } else if (scheme.equals("addpv")) {
                    fetchTagText(uri.getSchemeSpecificPart(), "pv", false);
                    return true;
                } else if (scheme.equals("addid")) {
                    fetchTagText(uri.getSchemeSpecificPart(), "id", false);
                    return true;
                } else if (scheme.equals("adddr")) {
                    fetchTagText(uri.getSchemeSpecificPart(), "dr-g", false);
                    return true;
                } else if (scheme.equals("addsh")) {
                    fetchTagText(uri.getSchemeSpecificPart(), "sh", false);
                    return true;
                } else if (scheme.equals("sl")) {
                    // Jumps that only scroll the current page.
                    String sl_id = uri.getSchemeSpecificPart();
                    scrollToSlBlock(sl_id);
                    return true;
                } else if (scheme.equals("sh")) {
                    String sl_id = uri.getSchemeSpecificPart();
                    scrollToShBlock(sl_id);
                    return true;
                } else if (scheme.equals("morecolloc")) {
                    // Opens a modal search for more collocations of the current entry's form.
                    // Picking a result loads it in this fragment and records it in history.
                    SearchResultsFragment srf = new SearchResultsFragment();
                    Bundle args = new Bundle();
                    args.putBoolean("modal", true);
                    args.putString("child_colloc_dict", dictId);
                    args.putString("child_colloc_word", dictionaryManager.getIForm(dictId, entryUid));
                    srf.setArguments(args);
                    SearchResultsFragment.EntryListener entryListener = new SearchResultsFragment.EntryListener() {
                        @Override
                        public void selectFromSuggestion(ProductInfo prod, ArrayList<ProductInfo> entries, int index) {
                            showEntry(prod);
                        }

                        @Override
                        public void clearSelection() {
                        }

                        @Override
                        public void showEntryInList(ProductInfo prod, ArrayList<ProductInfo> entries, int index) {
                            showEntry(prod);
                        }

                        @Override
                        public void showEntry(ProductInfo prod) {
                            Uri.Builder builder = buildEntryUri(prod);
                            builder.appendQueryParameter("add_to_history", "true");
                            historyPosition = 0;
                            loadUri(builder.build());
                        }

                        @Override
                        public void clearResults() {
                        }
                    };
                    srf.setListener(entryListener);
                    showChildFragment(srf);
                    return true;
                } else if (scheme.equals("id")) {
                    // id: and pv: links scroll only in oid and opvd. In other dictionaries they
                    // fall through and are consumed without any action.
                    if (dictId.equals("oid")) {
                        String sl_id = uri.getSchemeSpecificPart();
                        scrollToIdBlock(sl_id);
                        return true;
                    }
                } else if (scheme.equals("pv")) {
                    if (dictId.equals("opvd")) {
                        String sl_id = uri.getSchemeSpecificPart();
                        scrollToPvBlock(sl_id);
                        return true;
                    }
                }
            } else {

                // Web links open in an external app through ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(urlue));
                startActivity(intent);

                return true;
            }
            return true;
        }
    };

    /**
     * Returns a percent-encoded data: stylesheet with the zoom factor fontSize/100, or null at
     * exactly 100. Sizes are clamped to 40..300, so 150 gives 1.5 and 500 gives 3.0. Locale.US
     * keeps the decimal point a dot whatever the device locale.
     */
    private String buildFontSizeCss(DictionaryManager settings) {
        int fontSize = settings.getIntPref("fontSize");
        if (fontSize != 100) {
            if (fontSize < 40) {
                fontSize = 40;
            } else if (fontSize > 300) {
                fontSize = 300;
            }
            double factor = (float) fontSize / 100.0;
            String css = String.format(Locale.US, "%s%.1f%s",
                    "data:text/css;charset=UTF-8,entry%2C%20unbox%0A%7B%0A%09zoom%3A",
                    factor,
                    "%3B%0A%7D%0A");
            return css;
        } else {
            return null;
        }
    }

    /**
     * Picks the image folder by dictionary and character setting and opens the image in a modal as
     * a file: URI. oalecd9 uses /images/oa9simp or /images/oa9orth. oad uses its own oadsimp or
     * oadorth folder when the file exists there, and the oa9 folder otherwise. Other dictionaries
     * use /images/simp or /images/orth. oalecd9 with simpChars on and cat.png gives
     * /images/oa9simp/cat.png.
     */
    private void loadImage(String filename) {
        MainActivity activity = (MainActivity)getActivity();
        DictionaryManager settings = activity.getSettings();

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("file");

        // Local variable; the imagePath field is not changed here.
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

            // The image is opened once here only to test whether it exists in the oad folder.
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
     * pattern found is used, and only its first occurrence. When after is true the sequence lands
     * after the matched text, otherwise ahead of it: patterns {"</head>"}, seq "X", after false
     * gives "X</head>".
     */
    private String insertSequence(String html, String[] patterns, CharSequence seq,
                                boolean after) {
        for (int i = 0; i < patterns.length; i++) {
            if (html.indexOf(patterns[i]) >= 0) {
                html = html.replaceFirst(patterns[i],
                        after? (patterns[i] + seq) : (seq + patterns[i]));
                break;
            }
        }
        return html;
    }

    /**
     * Helper script injected after each page load and also served as oadict.js. GetTagItemText
     * returns an element's text without its chn parts, GetAllTagItemEIDs returns the eids of all
     * elements of a tag joined by commas, and SetTagItemEIDStates sets status nonote or withnote
     * from two comma lists. The oalecd9 variant also accepts e_id attributes and strips geo, reg,
     * subj and cf-blk from x-g-blk text; the other variant strips g, r and s from x text.
     */
    private String getTagScript() {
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
                "        var eid = examples[i].getAttribute(\"eid\") || \"\";\n" +
                "        var e_id = examples[i].getAttribute(\"e_id\") || \"\";\n" +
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
                "        var eid = examples[i].getAttribute(\"eid\") || \"\";\n" +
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

    /**
     * Loads a list entry, unless it is subscriber-only; then the subscription dialog is shown and
     * nothing loads.
     */
    private void openEntry(ProductInfo info, boolean addToHistory) {
        MainActivity activity = (MainActivity)getActivity();
        DictionaryManager settings = activity.getSettings();
        if (settings.isSubsOnlyEntry(info)) {
            SearchFragment.showSubscriberDialog(getContext());
        } else {
            Uri.Builder uriBuilder = buildEntryUri(info);
            if (addToHistory) {
                uriBuilder.appendQueryParameter("add_to_history", "1");
            }
            Uri uri = uriBuilder.build();
            loadUri(uri);
        }
    }

    /**
     * Same as openEntry for a bookmark or history item; the URI comes from BookmarkFragment.
     */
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
     * entries takes precedence over hitEntries. An out-of-range position changes nothing, including
     * entryIndex and the nav buttons.
     */
    private void selectItem(int position) {
        if (entries != null) {
            if (position < 0 || position >= entries.size()) return;
            openEntry(entries.get(position), true);
        } else if (hitEntries != null) {
            if (position < 0 || position >= hitEntries.size()) return;
            openHeadword(hitEntries.get(position));
        } else return;

        entryIndex = position;
        updateNavButtons();
    }

    /**
     * The load is posted so that loadUrl never runs inside a WebView callback and always runs on
     * the handler's thread. xid URIs for subscriber-only ids show the subscription dialog and load
     * nothing.
     */
    private void loadUri(Uri uri) {
        if (uri == null) return;

        if (uri.getScheme().equals("xid")) {
            MainActivity activity = (MainActivity)getActivity();
            DictionaryManager settings = activity.getSettings();
            String part = uri.getSchemeSpecificPart();
            if (settings.isSubsOnly(dictId, part)) {
                SearchFragment.showSubscriberDialog(getContext());
                return;
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(uri.toString());
            }
        });
    }

    /**
     * Reloads the current page and sets the swipe history position back to 0.
     */
    private void resetToStart() {
        historyPosition = 0;
        loadUri(currentUri);
    }

    /**
     * Builds a vertical A–Z strip of 26 letters of equal height at the right edge. Touching or
     * dragging over a letter scrolls to the element whose id is anchor_ followed by the lowercase
     * letter. The strip is az_width wide, with half of that as top and bottom margin and a quarter
     * as right margin: 40 pixels gives 20, 20 and 10.
     */
    private void buildLetterIndex() {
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
            t.setTextColor(Color.BLACK);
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
                        // The touched letter is the child whose vertical span contains y.
                        if (child.getTop() <= y && child.getBottom() > y) {
                            String anchor = "anchor_" + ((TextView) child).getText().toString().toLowerCase();
                            // false ends up as the highlight attribute value, so the anchor is
                            // scrolled to without being marked.
                            highlightElement(anchor, false);
                        }
                    }
                }
                return true;
            }
        });

        FrameLayout.LayoutParams params
                = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(
                        R.dimen.az_width), FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.RIGHT;
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.az_width) / 2;
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.az_width) / 2;
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.az_width) / 4;
        azBar.setLayoutParams(params);
    }

    /**
     * Only the uri argument is set here. Callers add modal, sepxref and other flags to
     * getArguments afterwards, before the fragment starts.
     */
    public static DictEntryFragment newInstance(Uri entryUri) {
        DictEntryFragment fragment = new DictEntryFragment();
        Bundle args = new Bundle();
        args.putParcelable("uri", entryUri);
        fragment.setArguments(args);
        return fragment;
    }

	/**
	 * Jump-menu labels for sense shortcuts, in page order. scrollToTag uses the same index to find
	 * the shcut or sd-g element.
	 */
	private ArrayList<String> shortcutLabels = new ArrayList<String>();

	// Builds the entry XML: it applies highlights, adds the stylesheets and the unbox and
	// navigation links.
	private String buildEntryXml(String xml) {
		MainActivity act = (MainActivity)getActivity();
		DictionaryManager settings = act.getSettings();
		// A null result makes the caller's getBytes throw, which shouldInterceptRequest turns into
		// blankResponse.
		if( settings == null )
			return null;
		String cssFolder = settings.getCssFolder();
		String dictImagePath = settings.getDictImagePath(dictId);
		String dictThumbImagePath = settings.getThumbPath(dictId);

		// Cleared for each page, so box indexes in oupshowbox links start from 0.
		linkUris.clear();
		boxTypes.clear();
		seeAlsoRefs.clear();
		shortcutLabels.clear();

		// drop the illustrations of a few BEDEC entries
		if (dictId.equals("obedec") && currentEntryId != null
				&& (currentEntryId.equals("_file_5") || currentEntryId.equals("_store_7") || currentEntryId.equals("_transport_6"))) {
			// Without DOTALL, .*? removes only ill elements that sit on one line.
			xml = xml.replaceAll("<ill>.*?</ill>", "");
		}

		// OID illustrations become images
		if (dictId.equals("oid")) {
			// OUP_IMAGE_PATH is a placeholder, replaced with the dictionary image folder further
			// down in this method.
			xml = xml.replaceAll("<ill [^>]*?ref=\"([^\"]*)\"[^>]*>", "<xhtml:img class=\"ill\" src=\"OUP_IMAGE_PATH/oid/$1\"/>");
		}

		// OAD: map private-use characters and fix an image name
		if (dictId.equals("oad")) {
			xml = xml.replaceAll("\uEEC3", new String(Character.toChars(0x247E5)));
			xml = xml.replaceAll("\uEEA3", new String(Character.toChars(0x25ED7)));
			if (settings.getBoolPref("simpChars")) {
				String mapChar = "魟";
				xml = xml.replaceAll(mapChar, "<xhtml:span style=\"font-face:OALECD8;\">魟</xhtml:span>");
			}
			xml = xml.replaceAll("fire hydrant.jpg", "fire_hydrant.jpg");
		}

		// Saved before the highlight and link rewriting, for showJumpMenu.
		entrySourceXml = xml;
		hasIdioms = xml.contains("<id-g") || xml.contains("<idm-g");
		hasPhrasalVerbs = xml.contains("<pv-g");

		imagePath = null;
		// The first expandimg link wins; the first converted ill image is used only when there is
		// no such link.
		Pattern imgPattern = Pattern.compile("<xhtml:a href=\"expandimg:([^\"]*)");
		Matcher imgMatcher = imgPattern.matcher(xml);
		if (imgMatcher.find() && imgMatcher.groupCount() > 0)
			imagePath = imgMatcher.group(1);
		else {
			imgPattern = Pattern.compile("<xhtml:img class=\"ill\" src=\"OUP_IMAGE_PATH/([^\"]*)");
			imgMatcher = imgPattern.matcher(xml);
			if (imgMatcher.find() && imgMatcher.groupCount() > 0) {
				imagePath = imgMatcher.group(1);
			}
		}

		if (dictId.equals("obedec")) {
			// These obedec chart images are shown at 50% width with a 50% minimum, instead of 80%.
			xml = xml.replaceAll(
					"(bar_graph1|flow_chart9|gatefold5|histogram1|kitemark13|line_graph1|pictogram1|pie_chart1|scatter_daigram1).png\" width=\"80%\"",
					"$1.png\" style=\"min-width: 50%;\" width=\"50%\"");
		}

		if (dictId.equals("oalecd9")) {
			// Shortcut labels are the tag-free text of each shcut for oalecd9, and the text
			// attribute of each sd-g elsewhere.
			Pattern r = Pattern.compile("<shcut>(.*?)</shcut>");
			Matcher m = r.matcher(xml);
			while (m.find() && m.groupCount() > 0) {
				String a1 = m.group(1).replaceAll("<[^>]*>", "");
				shortcutLabels.add(a1);
			}
		}
		else {
			Pattern r = Pattern.compile("<sd-g [^>]*idx=\"([^\"]*)\" text=\"([^\"]*)\"");
			Matcher m = r.matcher(xml);
			while (m.find() && m.groupCount() > 1) {
				shortcutLabels.add(m.group(2));
			}
		}

		// mark the element named by the highlight type and id
		String queryAttr = null;
		// The pattern is <elemName ... queryAttr="id" ...>. The match gets highlight="y" and is
		// preceded by an empty <highlight/> element that serves as scroll target: type x with id
		// a1 turns <x eid="a1"> into <highlight/><x eid="a1" highlight="y">. elemName defaults to
		// the highlight type, and queryAttr stays null when no branch sets it.
		if (highlightType != null && highlightId != null) {
			String elemName = highlightType;
			String attrValue = highlightId;
			Matcher m;
			// For oalecd9, every type except plaintext is rewritten to e_id on the field itself,
			// so onPageFinished and later rebuilds see e_id. Only the e_id branch below then marks
			// anything.
			if (dictId.equals("oalecd9") && !highlightType.equals("plaintext")) {
				highlightType = "e_id";
			}
			else if (highlightType.equals("x") || highlightType.equals("pv") || highlightType.equals("pv-g") || highlightType.equals("id")) {
				queryAttr = "eid";
			}
			else if (highlightType.equals("shid") || highlightType.equals("shv")) {
				queryAttr = "id";
				elemName = "sh";
			}
			else if (highlightType.equals("drid")) {
				queryAttr = "eid";
				elemName = "dr-g";
			}
			else if (highlightType.equals("dr") || highlightType.equals("dre")) {
				queryAttr = "eid";
				// dr[-ge]* matches dr, dre, dr-g and similar names.
				elemName = "dr[-ge]*";
			}
			else if (highlightType.equals("dv")) {
				// a variant inside a derivative highlights the whole derivative
				String tmpAttrName = "id";
				String tmpAttrValue = highlightId;
				String tmpElemName = "vs?";
				// Finds the v or vs element with the id, then the last <dr-g eid=" before it. 11
				// is the length of that key, so the eid is read from there up to the next quote.
				// If either search fails, the v or vs element itself is highlighted.
				Pattern p = Pattern.compile(String.format("(<%s [^>]*%s=\"%s\"[^>]*)(>)", tmpElemName, tmpAttrName, tmpAttrValue), Pattern.CASE_INSENSITIVE);
				m = p.matcher(xml);
				String revName = "dr-g";
				String revSearchKey = "<dr-g eid=\"";
				int revSearchKeyLength = 11;
				if (m.find()) {
					int pos1 = xml.substring(0, m.start()).lastIndexOf(revSearchKey);
					if (pos1 >= 0) {
						tmpAttrName = "eid";
						tmpElemName = revName;
						pos1 += revSearchKeyLength;
						int pos2;
						for (pos2 = pos1; pos2 < xml.length() && xml.charAt(pos2) != '"'; pos2++) {
						}
						tmpAttrValue = xml.substring(pos1, pos2);
					}
				}
				queryAttr = tmpAttrName;
				attrValue = tmpAttrValue;
				elemName = tmpElemName;
			}
			else if (highlightType.equals("n-g")) {
				queryAttr = "eid";
			}
			else if (highlightType.equals("n")) {
				queryAttr = "n";
				elemName = "n-g";
			}
			else if (highlightType.equals("sh")) {
				queryAttr = "id";
			}
			else if (highlightType.equals("s")) {
				queryAttr = "s";
			}
			else if (highlightType.equals("plaintexten")) {
				// Case-insensitive whole-word match of highlightId inside element text, between a
				// > and the next tag, wrapped in <highlight> elements. The pass is repeated ten
				// times over the whole text. highlightId is used as a regular expression.
				Pattern r = Pattern.compile(String.format("(>([^<]*[^a-z])?)(%s)([^a-z])", highlightId),
						Pattern.CASE_INSENSITIVE);
				for (int k = 0; k < 10; k++)
					xml = r.matcher(xml).replaceAll("$1<highlight>$3</highlight>$4");
			}
			else if (highlightType.equals("plaintext")) {
				// The same without the word-boundary checks, so occurrences inside longer words
				// are wrapped as well.
				Pattern r = Pattern.compile(String.format("(>[^<]*)(%s)", highlightId), Pattern.CASE_INSENSITIVE);
				for (int k = 0; k < 10; k++)
					xml = r.matcher(xml).replaceAll("$1<highlight>$2</highlight>");
			}
			// Marks every element whose e_id matches, whatever its name.
			if (highlightType.equals("e_id")) {
				xml = xml.replaceAll(String.format("(<[^>]* e_id=\"%s\"[^>]*)(>)", attrValue), "<highlight/>$1 highlight=\"y\"$2");
			}
			if (queryAttr != null) {
				// obedec example ids given without _x_ match an eid that ends in _x_ plus the id:
				// 3 matches eid="abc_x_3".
				if (dictId.equals("obedec") && highlightType.equals("x") && !attrValue.contains("_x_")) {
					m = Pattern.compile(String.format("(<%s [^>]*%s=\"[^\"]*_x_%s\"[^>]*)(>)", elemName, queryAttr, attrValue), Pattern.CASE_INSENSITIVE).matcher(xml);
					xml = m.replaceAll("<highlight/>$1 highlight=\"y\"$2");
				}
				else {
					// Comma-separated ids mark several elements: a1,a2 highlights both.
					for (String id : attrValue.split(",")) {
						m = Pattern.compile(String.format("(<%s [^>]*%s=\"%s\"[^>]*)(>)", elemName, queryAttr, id), Pattern.CASE_INSENSITIVE).matcher(xml);
						xml = m.replaceAll("<highlight/>$1 highlight=\"y\"$2");
					}
				}
			}
		}

		// When the marked tag was self-closing, [^>]* captured its slash and the attribute landed
		// after it. This moves the slash back: <x eid="a"/ highlight="y"> becomes <x eid="a"
		// highlight="y"/>.
		xml = xml.replaceAll("/ highlight=\"y\">", " highlight=\"y\"/>");

		// The element named by addlHighlight is matched on an attribute of the same name:
		// addlHighlight sn with sub 2,3 marks <sn sn="2"> and <sn sn="3">. The next replace drops
		// a doubled attribute, which XML does not allow.
		if (addlHighlight != null && addlHighlightSub != null) {
			for (String id : addlHighlightSub.split(",")) {
				Pattern p = Pattern.compile(String.format("(<%s [^>]*%s=\"%s\")([^>]*>)", addlHighlight, addlHighlight, id));
				Matcher m = p.matcher(xml);
				xml = m.replaceAll("<addlhighlight/>$1 highlight=\"y\"$2");
			}
			xml = xml.replaceAll("highlight=\"y\" highlight=\"y\"", "highlight=\"y\"");
		}

		// collect the unbox links of the entry
		Pattern r;
		// Group 4 holds the box ids of each link tag. The attribute names differ per dictionary,
		// and only the default pattern has a fifth group for trailing attributes.
		if (dictId != null && (dictId.equals("colloc")|| dictId.equals("opvd"))) {
			r = Pattern.compile("(<(unref|unboxlink) [^>]*(eid|href|name)=\"([^\"]*)\"[^>]*/>)");
		}
		else if (dictId != null && dictId.equals("oalecd9")) {
			r = Pattern.compile("(<(unref|unboxlink) [^>]*(e_id|e_targeteltid)=\"([^\"]*)\"[^>]*/>)");
		}
		else if (dictId != null && dictId.equals("obedec")) {
			r = Pattern.compile("(<(ill) [^>]*(ref)=\"(un[^\"]*)\"[^>]*/>)");
		}
		else {
			r = Pattern.compile("(<(unref) [^>]*(eid|href)=\"([^\"]*)\"([^>]*)/>)");
		}
		Matcher m = r.matcher(xml);
		// m reads the text as it was before any edits, so insertPos carries the total length
		// change made so far: replacing a 30-character tag with 120 characters adds 90 to every
		// later offset.
		int insertPos = 0;
		while (m.find()) {
			if (m.groupCount() > 3) {
				// A tag can list several ids separated by "; ".
				String[] ids = m.group(4).split("; ");
				// oad irregular-verb boxes become a fixed link that opens the irregular-verbs file
				// through the h: branch of shouldOverrideUrlLoading; the tag then moves on without
				// lookups.
				if (dictId.equals("oad")) {
					if (ids[0].startsWith("oad_irregular_verb")) {
						String substituteType = "oad_iv";
						String attrs = String.format(
								"<unbox-list-item type=\"%s\" unleft=\"leftmost\" untop=\"ipdh\"%s%s>" +
										"<xhtml:a href=\"h:oad_show_irregular_verbs\" class=\"xref\">&#x2002;<arrow>&#x27a1;</arrow>&#x2002;%s</xhtml:a></unbox-list-item>",
								substituteType, "", "", "verb forms");
						xml = xml.substring(0, m.start() + insertPos) + attrs + xml.substring(m.end() + insertPos);
						insertPos += attrs.length() - (m.end() - m.start());
						continue;
					}
				}
				String attrs = "";
				// opvd keeps the ng attribute of the link on the list item.
				if (dictId.equals("opvd") && xml.substring(m.start() + insertPos, m.end() + insertPos).contains("ng=\"ng\"")) {
					attrs = " ng=\"ng\"";
				}
				// once set, the flag stays set for the remaining ids of this link
				boolean found = false;
				// the first item replaces the link tag; each later one goes in after the items before it
				int tagLength = m.end() - m.start();
				for (int k = 0; k < ids.length; k++) {
					String id1 = ids[k];
					// occurence counts the earlier equal ids in this tag and selects among
					// repeated boxes: ids a; a look up a at offsets 0 and 1. The count compares
					// untrimmed ids.
					int occurence = 0;
					for (int i = 0; i < k; i++)
						if (ids[i].equals(id1))
							occurence++;
					id1 = id1.trim();
					DictionaryManager.UnboxedEntry unboxed = settings.getUnboxed(dictId, id1, occurence);
					// oalecd9 ids with this fixed prefix that are not unbox sections become
					// word-list boxes when the list query returns items.
					if (unboxed == null && dictId.equals("oalecd9") && id1.startsWith("u4cdebea65f7df6b4")) {
						ArrayList<BookmarkItem> mltEntries = settings.queryListItems(dictId, "mlt", id1, null, false);
						if (mltEntries != null && mltEntries.size() > 0) {
							found = true;
							// The untrimmed id is stored as the scheme-specific part, which the
							// oupshowbox branch later hands to showWordList.
							linkUris.add(Uri.fromParts("mlt", ids[k], null));
							boxTypes.add("mlt");
						}
					}
					if (unboxed != null) {
						Uri.Builder builder = new Uri.Builder();
						builder.scheme("https");
						builder.authority("ub");
						builder.path("/");
						builder.appendQueryParameter("dictid", dictId);
						builder.appendQueryParameter("unboxid", id1);
						// The offset goes into the URI, so shouldInterceptRequest fetches the same
						// repeated box.
						builder.appendQueryParameter("unboxoffset", Integer.toString(occurence));
						Uri uri = builder.build();
						// A box already listed with the same id and offset is not added again.
						boolean found2 = false;
						for (Uri uri2 : linkUris)
							if (uri2.equals(uri)) {
								found2 = true;
								break;
							}
						if (!found2) {
							found = true;
							linkUris.add(uri);
							boxTypes.add(unboxed.type);
						}
					}
					// For these three dictionaries each box becomes a list item in place. The
					// first item replaces the link tag; tagLength is then 0, so later items go in
					// right after the earlier ones. Each item's oupshowbox index is that of the
					// last box added.
					if (found && (dictId.equals("oalecd9") || dictId.equals("opvd") || dictId.equals("oad"))) {
						String boxType = boxTypes.get(boxTypes.size() - 1);
						String title = getSectionTitle(boxType, skeletonMode, settings);
						// Only the default pattern has group 5, so only oad copies trailing link
						// attributes; the others get an empty string.
						String otherAttrs = m.groupCount() > 4 ? m.group(5) : "";
						String entry1 = String.format("<unbox-list-item type=\"%s\"%s%s><xhtml:a href=\"oupshowbox:%d\" class=\"xref\">&#x2002;<arrow>&#x27a1;</arrow>&#x2002;%s</xhtml:a></unbox-list-item>",
								boxType, attrs, otherAttrs, boxTypes.size() - 1, title);
						xml = xml.substring(0, m.end() + insertPos - tagLength) + entry1 + xml.substring(m.end() + insertPos);
						insertPos += entry1.length() - tagLength;
						tagLength = 0;
					}
				}
			}
		}

		Matcher illMatcher = null;
		// illMatcher is kept only when at least one illustration reference exists.
		if (dictId.equals("colloc")) {
			Pattern illPattern = Pattern.compile("<ill ref=\"([^\"]*)\" */>");
			illMatcher = illPattern.matcher(xml);
			if (illMatcher.find()) {
				// find() advanced past the first match, so reset rewinds it and the list loop
				// below sees every illustration reference. illMatcher keeps reading the text
				// from before the link tags were removed.
				illMatcher.reset();
			}
			else {
				illMatcher = null;
			}
		}
		// Other dictionaries drop every link tag. m.replaceAll works on the text m was created
		// with, which their loop left unchanged.
		if ( !dictId.endsWith("oalecd9") && !dictId.endsWith("opvd") && !dictId.endsWith("oad") ) {
			xml = m.replaceAll("");
		}

		// These dictionaries get a single list of all boxes, plus colloc illustration topics,
		// unless notes are hidden in the reduced view.
		if ((illMatcher != null || boxTypes.size() > 0)
				&& !(skeletonMode && settings.getBoolPref("defaultHideNote"))
				&& !dictId.equals("oalecd9") && !dictId.equals("opvd") && !dictId.equals("oad") ) {
			StringBuilder bob = new StringBuilder();
			bob.append("<unbox-list>");
			for (int k = 0; k < boxTypes.size(); k++) {
				String type1 = boxTypes.get(k);
				String title = getSectionTitle(type1, skeletonMode, settings);
				bob.append(String.format("<unbox-list-item type=\"%s\"><xhtml:a href=\"oupshowbox:%d\" class=\"xref\">&#x2002;<arrow>&#x27a1;</arrow>&#x2002;%s</xhtml:a></unbox-list-item>",
						boxTypes.get(k), k, title));
			}
			if (illMatcher != null) {
				while (illMatcher.find() && illMatcher.groupCount() > 0) {
					String illRef = illMatcher.group(1);
					String title = getSectionTitle("colloctopic", skeletonMode, settings);
					// Topic items link through otherref, with spaces in the reference turned into
					// underscores.
					bob.append(String.format("<unbox-list-item type=\"illref\"><xhtml:a href=\"otherref:%s\" class=\"xref\">&#x2002;<arrow>&#x27a1;</arrow>&#x2002;%s</xhtml:a></unbox-list-item>",
							illRef.replace(" ", "_"), title));
				}
			}
			bob.append("</unbox-list>");
			// colloc puts the list before the sense list when there is one, and otherwise after
			// the first of </n-num>, </p-blk> or </h> found. Other dictionaries put it after
			// </hm>, </top-g> or </h>. Without any of these markers the list is not inserted.
			if (dictId.equals("colloc")) {
				if (xml.contains("<sl-g-list")) {
					xml = insertSequence(xml, new String[] { "<sl-g-list" }, bob, false);
				}
				else {
					xml = insertSequence(xml, new String[] { "</n-num>", "</p-blk>", "</h>" }, bob, true);
				}
			}
			else {
				xml = insertSequence(xml, new String[] { "</hm>", "</top-g>", "</h>" }, bob, true);
			}
		}

		// collapsible verb forms
		if (dictId.equals("oalecd9") && xml.contains("<vp-gs")) {
			Pattern r1 = Pattern.compile("<vp-gs.*?</vp-gs>");
			m = r1.matcher(xml);
			int[] starts = new int[100];
			int[] ends = new int[100];
			int count = 0;
			while (m.find()) {
				starts[count] = m.start();
				ends[count] = m.end();
				count++;
			}
			for (int counter = count - 1; counter >= 0; counter--) {
				boolean shouldExpand = false;
				if (highlightId != null) {
					String substring = xml.substring(starts[counter], ends[counter]);
					if (substring.contains(String.format("\"%s\"", highlightId))) {
						shouldExpand = true;
					}
				}
				String expansionState = shouldExpand ? "block" : "none";
				String symbol = shouldExpand ? "▼" : "►";
				String header = "VERB FORMS";
				String s = String.format(
						"<cl-header><xhtml:a onclick=\"var el = document.querySelector('.clgcontents%d');"
								+ "el.style.display = (el.style.display != 'block' ? 'block' : 'none' );"
								+ "var head = document.querySelector('.clgheadtri%d');head.innerHTML = (el.style.display != 'block' ? '►' : '▼');\">"
								+ "<xhtml:span class='clgheadtri%d'>%s</xhtml:span> %s</xhtml:a></cl-header>",
						counter, counter, counter, symbol, header);
				// The closing tag gains </xhtml:span>, and the opening tag is preceded by the
				// header and the span's start, so each block ends up as header, then span around
				// the block.
				String q = xml.substring(starts[counter], ends[counter]).replaceAll("</vp-gs>", "</vp-gs></xhtml:span>")
						.replaceAll("(<vp-gs[^>]*>)",
								String.format("%s<xhtml:span class='clgcontents%d' style='display:%s'>$1", s, counter, expansionState));
				xml = xml.substring(0, starts[counter]) + q + xml.substring(ends[counter]);
			}
		}

		if (dictId.equals("olect")) {
			boolean b = false;
			// olect: the cl-g group opens expanded only when it starts after position 0 and
			// contains the quoted highlightId. The ars-g contents always start collapsed.
			if (highlightId != null) {
				int idx1 = xml.indexOf("<cl-g>");
				int idx2 = xml.indexOf("</cl-g>");
				if (idx1 > 0 && idx2 > idx1) {
					String substring = xml.substring(idx1, idx2);
					if (substring.contains("\"" + highlightId + "\"")) {
						b = true;
					}
				}
			}
			String s = b ? "block" : "none";
			String q = "<cl-header><xhtml:a href=\"#\" onclick=\"var el = document.querySelector('.clgcontents');el.style.display = (el.style.display != 'block' ? 'block' : 'none' );var head = document.querySelector('.clgheadtri');head.innerHTML = (el.style.display != 'block' ? '►' : '▼');\"><xhtml:span class='clgheadtri'>"
					+ (b ? "▼" : "►") + "</xhtml:span> ";
			xml = xml.replaceAll(Pattern.quote("<cl-header>"), Matcher.quoteReplacement(q));
			xml = xml.replaceAll(Pattern.quote("</cl-header>"), Matcher.quoteReplacement("</xhtml:a></cl-header>"));
			xml = xml.replaceAll(Pattern.quote("<cl-g>"), Matcher.quoteReplacement("<xhtml:span class='clgcontents' style='display:" + s + "'><cl-g>"));
			xml = xml.replaceAll(Pattern.quote("</cl-g>"), Matcher.quoteReplacement("</cl-g></xhtml:span>"));

			q = "<xhtml:a href=\"#\" onclick=\"var el = document.querySelector('.arsgcontents');el.style.display = (el.style.display != 'block' ? 'block' : 'none' );var head = document.querySelector('.arsgheadtri');head.innerHTML = (el.style.display != 'block' ? '►' : '▼');\"><xhtml:span class='arsgheadtri'>►</xhtml:span> ";
			xml = xml.replaceAll(Pattern.quote("<ars-g-header>"), Matcher.quoteReplacement("<ars-g-header>" + q));
			xml = xml.replaceAll(Pattern.quote("</ars-g-header>"), Matcher.quoteReplacement("</xhtml:a></ars-g-header>"));
			xml = xml.replaceAll(Pattern.quote("<scale>"), Matcher.quoteReplacement("<xhtml:span class='arsgcontents' style='display:none'><scale>"));
			xml = xml.replaceAll(Pattern.quote("</ars-g-blk>"), Matcher.quoteReplacement("</ars-g-blk></xhtml:span>"));
		}

		// The first replace puts a SEE ALL header in front of <pv-g-list>. The second then finds
		// the <pv-g-list> inside that replacement and wraps the list in a collapsed span, giving
		// header, span, list. In the reverse order the header would land inside the span.
		if (dictId.equals("opvd")) {
			String s = "none";
			String q = "<pv-g-head><xhtml:a onclick=\"var el = document.querySelector('.pvicontents');el.style.display = (el.style.display != 'block' ? 'block' : 'none' );var head = document.querySelector('.pviheadtri');head.innerHTML = (el.style.display != 'block' ? '►' : '▼');\"><xhtml:span class='pviheadtri'>"
					+ (s.equals("block") ? "▼" : "►") + "</xhtml:span> SEE ALL</xhtml:a></pv-g-head><pv-g-list>";
			xml = xml.replaceAll(Pattern.quote("<pv-g-list>"), Matcher.quoteReplacement(q));
			xml = xml.replaceAll(Pattern.quote("<pv-g-list>"), Matcher.quoteReplacement("<xhtml:span class='pvicontents' style='display:" + s + "'><pv-g-list>"));
			xml = xml.replaceAll(Pattern.quote("</pv-g-list>"), Matcher.quoteReplacement("</pv-g-list></xhtml:span>"));
		}

		// Same construction for oid idiom lists, with the same pvicontents class names.
		if (dictId.equals("oid")) {
			String s = "none";
			String q = "<id-g-head><xhtml:a onclick=\"var el = document.querySelector('.pvicontents');el.style.display = (el.style.display != 'block' ? 'block' : 'none' );var head = document.querySelector('.pviheadtri');head.innerHTML = (el.style.display != 'block' ? '►' : '▼');\"><xhtml:span class='pviheadtri'>"
					+ (s.equals("block") ? "▼" : "►") + "</xhtml:span> SEE ALL</xhtml:a></id-g-head><id-g-list>";
			xml = xml.replaceAll(Pattern.quote("<id-g-list>"), Matcher.quoteReplacement(q));
			xml = xml.replaceAll(Pattern.quote("<id-g-list>"), Matcher.quoteReplacement("<xhtml:span class='pvicontents' style='display:" + s + "'><id-g-list>"));
			xml = xml.replaceAll(Pattern.quote("</id-g-list>"), Matcher.quoteReplacement("</id-g-list></xhtml:span>"));
		}

		// gather the "see also" references into one collapsible list
		Pattern xr = Pattern.compile("(<xr xt=\"see.c\">(.*?)</xr>)");
		Matcher m4 = xr.matcher(xml);
		while (m4.find() && m4.groupCount() > 1) {
			String a1 = m4.group(2);
			seeAlsoRefs.add(a1);
		}
		xml = m4.replaceAll("");

		if (seeAlsoRefs.size() > 0 && !(skeletonMode && settings.getBoolPref("defaultHideXref"))) {
			StringBuilder seeCtitle = new StringBuilder();
			seeCtitle.append("<xr-list><xr-title><xhtml:a onclick=\"var el = document.querySelector('.xritems');el.style.display = (el.style.display != 'block' ? 'block' : 'none' );var head = document.querySelector('.seecheadtri');head.innerHTML = (el.style.display != 'block' ? '►' : '▼');\"><xhtml:span class='seecheadtri'>►</xhtml:span> SEE ALSO</xhtml:a></xr-title>");
			seeCtitle.append("<xhtml:span class='xritems'>");
			for (int k = 0; k < seeAlsoRefs.size(); k++) {
				String title1 = seeAlsoRefs.get(k);
				seeCtitle.append(String.format("<xr-item><xr xt=\"see.c\">%s</xr></xr-item>", title1));
			}
			seeCtitle.append("</xhtml:span></xr-list>");
			// Insertion point: before the first <d> when it comes before both the first <s> and
			// the first note group. For obedec that <d> may also be <d , or an id-g-blk or
			// pv-g-blk that comes earlier. Otherwise the list goes before the note group when
			// there is no <s> or the group comes no later, and else before <s>. With no note
			// group, <s> or <d>, the references are left out.
			int idx = dictId.equals("obedec") ? xml.indexOf("<n-blk") : xml.indexOf("<n-g");
			int idx2 = xml.indexOf("<s>");
			int idx3 = xml.indexOf("<d>");
			if (idx3 < 0 && dictId.equals("obedec")) {
				idx3 = xml.indexOf("<d ");
			}
			if (idx3 >= 0 && dictId.equals("obedec")) {
				int idx4 = xml.indexOf("<id-g-blk>");
				int idx5 = xml.indexOf("<pv-g-blk>");
				if (idx4 >= 0 && idx3 > idx4) {
					idx3 = idx4;
				}
				else if (idx5 > 0 && idx3 > idx5) {
					idx3 = idx5;
				}
			}
			if (idx3 >= 0 && (idx2 < 0 || idx2 > idx3) && (idx < 0 || idx > idx3)) {
				xml = xml.substring(0, idx3) + seeCtitle + xml.substring(idx3);
			}
			else if (idx2 < 0 || (idx >= 0 && idx <= idx2)) {
				if (idx >= 0) {
					xml = xml.substring(0, idx) + seeCtitle + xml.substring(idx);
				}
			}
			else {
				xml = xml.substring(0, idx2) + seeCtitle + xml.substring(idx2);
			}
		}

		// an embedded XSL stylesheet hides the parts switched off in the settings
		boolean hidesParts = skeletonMode || shouldHideEnglish(skeletonMode, settings) || shouldHideChinese(skeletonMode, settings)
				|| settings.getBoolPref("audioHideBrEHead") || settings.getBoolPref("audioHideBrESent")
				|| settings.getBoolPref("audioHideNAmEHead") || settings.getBoolPref("audioHideNAmESent");
		// Image path placeholders are filled in, and ↔ is replaced by ⇔, whether or not parts are
		// hidden.
		xml = xml.replaceAll("OUP_IMAGE_PATH", dictImagePath);
		xml = xml.replaceAll("OUP_THUMB_IMAGE_PATH", dictThumbImagePath);
		xml = xml.replaceAll("↔", "⇔");
		if (hidesParts) {
			StringBuilder set1 = new StringBuilder();
			// The stylesheet starts with an identity template that copies every node and
			// attribute; each rule added below is an empty or rewriting template for what must be
			// hidden. It is prepended to the entry and referenced as #hides, which the DOCTYPE
			// added near the end makes resolvable by declaring its id attribute an ID.
			set1.append("<xsl:stylesheet id=\"hides\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xhtml=\"http://www.w3.org/1999/xhtml\" version=\"1.0\" hidden=\"y\">");
			String ut = "<xsl:template match=\"node()|@*\"><xsl:copy><xsl:apply-templates select=\"node()|@*\"/></xsl:copy></xsl:template>";
			set1.append(ut);
			String set2 = set1.toString();
			// Hiding English and hiding Chinese exclude each other here; when both are set, only
			// English is hidden.
			if (shouldHideEnglish(skeletonMode, settings)) {
				StringBuilder build1 = new StringBuilder(set2);
				String build2;
				if (dictId.equals("obedec")) {
					build1.append("<xsl:template match=\"chn\" priority=\"2\"><chn><xsl:apply-templates/></chn></xsl:template>");
					build1.append("<xsl:template match=\"savepunct\" priority=\"2\"><savepunct><xsl:apply-templates/></savepunct></xsl:template>");
					build1.append("<xsl:template match=\"spunc\" priority=\"2\"><spunc><xsl:apply-templates/></spunc></xsl:template>");
					build1.append("<xsl:template match=\"sd/text()|d/text()|ud/text()|dc/text()|ds/text()|s//text()[not(ancestor::chn) and not(ancestor::spunc)]|help//text()[not(ancestor::chn) and not(ancestor::x) and not(ancestor::x-blk) and not(ancestor::help-head)]|help//xhtml:br|etym/text()|althead/text()|sd//*|d//*|ud//*|dc//*|ds//*|etym//*|xrex|und//*|althead//*\"/>");
					build1.append("<xsl:template match=\"subhead[descendant::chn]/text()|cm[descendant::chn]/text()|subhead[descendant::chn]//*|cm[descendant::chn]//*|u[descendant::chn]//text()\"/>");
					// Chinese text outside cl and x drops one leading space, since the English
					// before it is gone.
					build1.append("<xsl:template match=\"chn[not(ancestor::cl) and not(ancestor::x)]//text()\" priority=\"3\"><xsl:choose><xsl:when test=\"substring(., 1, 1) = ' '\"><xsl:copy-of select=\"substring(., 2)\"/></xsl:when><xsl:otherwise><xsl:copy-of select=\".\"/></xsl:otherwise></xsl:choose></xsl:template>");
					build2 = build1.toString();
				} else {
					if (dictId.equals("olect")) {
						// olect headings keep only their Chinese part, so SYNONYM SCALE 詞義標尺
						// becomes 詞義標尺.
						xml = xml.replaceAll("SYNONYM SCALE 詞義標尺", "詞義標尺");
						xml = xml.replaceAll("SYNONYM SCALE 词义标尺", "词义标尺");
						xml = xml.replaceAll("PATTERNS AND COLLOCATIONS 句型和搭配", "句型和搭配");
						build1.append("<xsl:template match=\"xr-blk//text()[not(ancestor::chn or ancestor::help[@type='note'] or ancestor::xr-blk[@xt='seea'] or ancestor::xr-blk[@xt='opp'] or ancestor-or-self::arrow)]\"/>");
						build1.append("<xsl:template match=\"help//text()[not(ancestor::chn or ancestor::x-blk or ancestor::hh or ancestor::wx-blk or ancestor::help-head or ancestor::xr-blk[@xt='seea'] or ancestor-or-self::arrow)]\"/>");
					} else {
						build1.append("<xsl:template match=\"help//text()[not(ancestor::chn or ancestor::x-blk)]\"/>");
					}
					build1.append("<xsl:template match=\"chn\" priority=\"2\"><chn><xsl:apply-templates/></chn></xsl:template>");
					build1.append("<xsl:template match=\"chn/HK\" priority=\"2\"><HK><xsl:apply-templates/></HK></xsl:template>");
					build1.append("<xsl:template match=\"chn/TW\" priority=\"2\"><TW><xsl:apply-templates/></TW></xsl:template>");
					if (dictId.equals("oad")) {
						build1.append("<xsl:template match=\"un[@type='help']/eng\" priority=\"2\"/>");
					} else {
						// Outside oad, each boxtag is rebuilt with its type and followed by one
						// space.
						build1.append("<xsl:template match=\"boxtag\" priority=\"2\"><boxtag type=\"{@type}\"><xsl:value-of select=\".\"/></boxtag><xsl:text> </xsl:text></xsl:template>");
					}
					if (dictId.equals("opvd")) {
						build1.append("<xsl:template match=\"boxtag[@syn='Y']\" priority=\"3\"><boxtag syn='Y'><xsl:apply-templates/></boxtag></xsl:template>");
						build1.append("<xsl:template match=\"id-g-blk//boxtag\" priority=\"3\"><boxtag><xsl:apply-templates/></boxtag></xsl:template>");
					}
					build1.append("<xsl:template match=\"savepunct\" priority=\"2\"><savepunct><xsl:apply-templates/></savepunct></xsl:template>");
					build1.append("<xsl:template match=\"sd/text()|d[@neh='n']/text()|ud/text()|dc/text()|ds/text()|u/text()|s//text()[not(ancestor::chn)]|etym/text()|und/text()|althead/text()|sd//*|d[@neh='n']//*|ud//*|dc//*|ds//*|u//*|etym//*|und//*|althead//*\"/>");
					if (dictId.equals("oalecd9")) {
						build1.append("<xsl:template match=\"def//text()[not(ancestor::chn)]|shcut//text()[not(ancestor::chn)]|dtxt//text()[not(ancestor::chn)]|subj//text()[not(ancestor::chn)]|un//text()[not(ancestor::chn) and not(ancestor::x) and not(ancestor::wx) and not(ancestor::xsymb)]|use//text()[not(ancestor::chn)]|un//pron-gs\"/>");
					}
					if (dictId.equals("oid")) {
						build1.append("<xsl:template match=\"note//text()[not(ancestor::chn or ancestor::x-blk)]\"/>");
					} else if (dictId.equals("opvd")) {
						build1.append("<xsl:template match=\"ud//text()[not(ancestor::chn)]|uid//text()[not(ancestor::chn)]\"/>");
					}
					String chnComments = "<xsl:template match=\"subhead[descendant::chn]/text()|cm[descendant::chn]/text()|subhead[descendant::chn]//*|cm[descendant::chn]//*\"/>";
					build1.append(chnComments);
					build2 = build1.toString();
				}
				set2 = build2;
			} else if (shouldHideChinese(skeletonMode, settings)) {
				StringBuilder build1 = new StringBuilder(set2);
				String build2;
				if (dictId.equals("obedec")) {
					build1.append("<xsl:template match=\"chn\"/>");
					// Chinese hidden: chn elements are removed, and text right before a chn loses
					// one trailing space, so "cat " followed by a chn leaves "cat".
					build1.append("<xsl:template match=\"text()[following-sibling::chn]\"><xsl:choose><xsl:when test=\"substring(., string-length(.)) = ' '\"><xsl:copy-of select=\"substring(., 1, string-length(.) - 1)\"/></xsl:when><xsl:otherwise><xsl:copy-of select=\".\"/></xsl:otherwise></xsl:choose></xsl:template>");
					build2 = build1.toString();
				}
				else {
					// Bilingual olect headings keep only their English part.
					xml = xml.replaceAll("SYNONYM SCALE 詞義標尺", "SYNONYM SCALE");
					xml = xml.replaceAll("SYNONYM SCALE 词义标尺", "SYNONYM SCALE");
					xml = xml.replaceAll("PATTERNS AND COLLOCATIONS 句型和搭配", "PATTERNS AND COLLOCATIONS");
					build1.append("<xsl:template match=\"chn\"/>");
					build1.append("<xsl:template match=\"chnsep\"/>");
					// Also covers text whose parent element is followed by a chn or chnsep.
					build1.append("<xsl:template match=\"*/text()[following-sibling::chn or following-sibling::chnsep or parent::*/following-sibling::chn or parent::*/following-sibling::chnsep]\"><xsl:choose><xsl:when test=\"substring(., string-length(.)) = ' '\"><xsl:copy-of select=\"substring(., 1, string-length(.) - 1)\"/></xsl:when><xsl:otherwise><xsl:copy-of select=\".\"/></xsl:otherwise></xsl:choose></xsl:template>");
					build2 = build1.toString();
				}
				set2 = build2;
			}
			// Reduced-view rules follow, each gated by its own defaultHide preference.
			StringBuilder build3 = new StringBuilder(set2);
			if (skeletonMode) {
				if (settings.getBoolPref("defaultHideExample")) {
					if (dictId.equals("oalecd9")) {
						build3.append("<xsl:template match=\"x-g-blk[not(ancestor::un)]\"/>");
					}
					// Examples are removed together with the grammar, label, pattern and cf
					// elements directly in front of them, and x-colon and xsymb in help become ".
					// ".
					build3.append("<xsl:template match=\"x-blk | x-colon\"/>");
					build3.append("<xsl:template match=\"g[following-sibling::*[1][self::x-blk]] | r[following-sibling::*[1][self::x-blk]] | pt[following-sibling::*[1][self::x-blk]] | cf-blk[following-sibling::*[1][self::x-blk]]\"/>");
					build3.append("<xsl:template match=\"x-colon|help//xsymb\" priority=\"2\"><xsl:text>. </xsl:text></xsl:template>");
					if (dictId.equals("olect")) {
						build3.append("<xsl:template match=\"help[@type='note']//wx-blk\"/>");
						build3.append("<xsl:template match=\"help[@type='isym']//wx-blk\"/>");
						build3.append("<xsl:template match=\"cl-g//x-blk\" priority=\"3\"><x-blk><xsl:apply-templates/></x-blk></xsl:template>");
						build3.append("<xsl:template match=\"cl-g//xsymb\" priority=\"3\"><xsymb><xsl:apply-templates/></xsymb></xsl:template>");
					}
					else if (dictId.equals("obedec")) {
						build3.append("<xsl:template match=\"cl-g\" priority=\"3\"/>");
					} else if (dictId.equals("oid")) {
						build3.append("<xsl:template match=\"note//x-blk\" priority=\"3\"><x-blk><xsl:apply-templates/></x-blk></xsl:template>");
					}
				}
				if (settings.getBoolPref("defaultHideIrregular")) {
					if (dictId.equals("oalecd9"))
						build3.append("<xsl:template match=\"if-gs-blk\"/>");
					// Irregular forms are removed; for obedec, the commas between two form groups
					// go too.
					build3.append("<xsl:template match=\"if-g-blk|ifs-g-blk|cm-blk[preceding-sibling::ifs-g-blk]\"/>");
					if (dictId.equals("obedec")) {
						build3.append("<xsl:template match=\"ifs-g|ifs-g-nobrk|cm[(preceding-sibling::ifs-g or preceding-sibling::ifs-g-nobrk) and (following-sibling::ifs-g or following-sibling::ifs-g-nobrk)]\"/>");
					}
				}
				if (settings.getBoolPref("defaultHideIdiom") && !dictId.equals("oid")) {
					if (dictId.equals("oalecd9")) {
						build3.append("<xsl:template match=\"idm-gs//sn-gs|xr-gs[@xt='id']|idm-g//sn-gs\"/>");
					} else {
						build3.append("<xsl:template match=\"id-g/node()[not(name() = 'id-blk')]\"/>");
						build3.append("<xsl:template match=\"id-g\"><id-g skel=\"y\"><xsl:apply-templates/></id-g></xsl:template>");
					}
				}
				if (settings.getBoolPref("defaultHidePV") && !dictId.equals("opvd")) {
					if (dictId.equals("oalecd9")) {
						build3.append("<xsl:template match=\"pv-gs//sn-gs\"/>");
					} else {
						build3.append("<xsl:template match=\"pvp-g-blk\"><pvp-g-blk skel=\"y\"><xsl:apply-templates/></pvp-g-blk></xsl:template>");
						build3.append("<xsl:template match=\"pv-g/node()[not(name() = 'pv-blk')]\"/>");
						build3.append("<xsl:template match=\"pv-g\"><pv-g skel=\"y\"><xsl:apply-templates/></pv-g></xsl:template>");
					}
				}
				if (settings.getBoolPref("defaultHidePhon")) {
					build3.append("<xsl:template match=\"ei-g-blk|ei-g\"/>");
					if (dictId.equals("oalecd9")) {
						build3.append("<xsl:template match=\"pron-gs[not(ancestor::un[@un='help'])]\"/>");
						// With oalecd9 pronunciations gone, a line break keeps the following verb
						// form on its own line.
						xml = xml.replaceAll("</pron-gs></vp-g><vpform", "</pron-gs></vp-g><xhtml:br/><vpform");
					}
					if (dictId.equals("olect") || dictId.equals("obedec") || dictId.equals("oid") || dictId.equals("opvd") || dictId.equals("oad")) {
						build3.append("<xsl:template match=\"i-g-blk|i-g\"/>");
						if (dictId.equals("obedec")) {
							String filter = "<xsl:template match=\"i-g-nobrk|cm[preceding-sibling::*[1][self::i-g or self::i-g-nobrk] and following-sibling::*[1][self::i-g or self::i-g-nobrk]]|igcm[preceding-sibling::*[1][self::i-g or self::i-g-nobrk] and following-sibling::*[1][self::i-g or self::i-g-nobrk]]\"/>";
							build3.append(filter);
						}
					}
				}
				if (settings.getBoolPref("defaultHidePict")) {
					if (dictId.equals("oalecd9")) {
						build3.append("<xsl:template match=\"ill-g\"/>");
					} else if (dictId.equals("oid")) {
						build3.append("<xsl:template match=\"xhtml:img[@class='ill']\"/>");
					}
					build3.append("<xsl:template match=\"ill\"/>");
					build3.append("<xsl:template match=\"xr-blk[@xt='picat']\"/>");
				}
				if (dictId.equals("obedec")) {
					if (settings.getBoolPref("defaultHideSynAnt")) {
						build3.append("<xsl:template match=\"xr[@xt='opp' or @xt='syn']\"/>");
						build3.append("<xsl:template match=\"boxtag[@xt='opp' or @xt='syn']\" priority=\"5\"/>");
					}
					if (settings.getBoolPref("defaultHideXref")) {
						build3.append("<xsl:template match=\"xr[@xt='see' or @xt='see.c' or @xt='cp' or @xt='picat' or @xt='rn' or @xt='useat' or @xt='comp' or @xt='noteat' or @xt='compnoteat' or @xt='id']\"/>");
						build3.append("<xsl:template match=\"seealso[@xt='see' or @xt='see.c' or @xt='cp' or @xt='id' or @xt='picat' or @xt='useat' or @xt='comp' or @xt='rn' or @xt='noteat' or @xt='compnoteat']\"/>");
					}
					if (settings.getBoolPref("defaultHideNote")) {
						build3.append("<xsl:template match=\"help[@type='isym']\"/>");
					}
				} else {
					if (settings.getBoolPref("defaultHideSynAnt")) {
						if (dictId.equals("oalecd9")) {
							build3.append("<xsl:template match=\"xr-gs[@xt='opp' or @xt='syn' or @xt='nsyn']\"/>");
						} else if (dictId.equals("opvd")) {
							build3.append("<xsl:template match=\"opp-container|syn-container\"/>");
							build3.append("<xsl:template match=\"cf-blk[preceding-sibling::opp-container or preceding-sibling::syn-container]\"/>");
						}
						build3.append("<xsl:template match=\"xr-blk[@xth='opp' or @xth='syn' or @xth='nsyn']\" priority=\"4\"/>");
					}
					if (settings.getBoolPref("defaultHideXref")) {
						if (dictId.equals("oalecd9")) {
							build3.append("<xsl:template match=\"xr-gs[@xt='cp' or @xt='see' or @xt='rn']\"/>");
						} else if (dictId.equals("colloc")) {
							build3.append("<xsl:template match=\"note-blk[@nt='afterxr' or @nt='seenote']\"/>");
							build3.append("<xsl:template match=\"xr-blk[@xth='cp' or @xth='rn' or @xth='picat' or @xth='seealso']\"/>");
							// colloc hides page and note references only when the entry has a <cl
							// element, and page references alone when it has a <d  element.
							if (xml.contains("<cl ")) {
								build3.append("<xsl:template match=\"xr-blk[@xth='page' or @xth='note']\"/>");
							}
							else if (xml.contains("<d ")) {
								build3.append("<xsl:template match=\"xr-blk[@xth='page']\"/>");
							}
						} else if (dictId.equals("olect")) {
							build3.append("<xsl:template match=\"xr-seea-blk|xr-seeae-blk\"/>");
						}
						else {
							build3.append("<xsl:template match=\"xr-blk[@xth='see' or @xth='cp' or @xth='rn' or @xth='picat']\"/>");
							if (dictId.equals("opvd")) {
								build3.append("<xsl:template match=\"xr-blk[@xth='useat']\"/>");
							}
							if (dictId.equals("oad")) {
								build3.append("<xsl:template match=\"un[@type='driv']\" priority=\"2\"/>");
								build3.append("<xsl:template match=\"xr-blk[@xt='arrow' and child::xr[@xt='driv']]\" priority=\"2\"/>");
								build3.append("<xsl:template match=\"xr-blk[@xth='lookat']\"/>");
							}
						}
					}
					if (settings.getBoolPref("defaultHideNote")) {
						if (dictId.equals("oalecd9")) {
							build3.append("<xsl:template match=\"un[@un='help']|unboxlink|unbox|wf-g|unbox-list-item\"/>");
							build3.append("<xsl:template match=\"xr-gs[@xt='expressat' or @xt='collocat' or @xt='langbankat']\"/>");
							build3.append("<xsl:template match=\"xr-gs[@xt='sysnoteat' or @xt='useat' or @xt='wordfinder' or @xt='mlt']\"/>");
						}
						build3.append(dictId.equals("oid") ? "<xsl:template match=\"note-blk\"/>"
								: dictId.equals("opvd") ? "<xsl:template match=\"unote-blk|unbox-list-item\"/>" : "<xsl:template match=\"help|unbox-list-item\"/>");
						if (dictId.equals("colloc")) {
							build3.append("<xsl:template match=\"unbox-list\"/>");
						}
					}
				}
				if (settings.getBoolPref("defaultHideOrigin")) {
					if (dictId.equals("oalecd9")) {
						build3.append("<xsl:template match=\"un[@un='etym']\"/>");
					}
					build3.append("<xsl:template match=\"etym-blk\"/>");
				}
				if (settings.getBoolPref("defaultHideWordSep")) {
					String u = "<xhtml:a href=\"help:w\">\u0387</xhtml:a>"; // middle dot
					// oalecd9 and oad remove every middle dot; the other dictionaries remove only
					// dots wrapped in a help:w link, matched literally.
					if (dictId.equals("oalecd9") || dictId.equals("oad")) {
						u = "[\u0387\u00b7]";
					}
					else {
						u = Pattern.quote(u);
					}
					xml = xml.replaceAll(u, "");
				}
			}
			// Audio links are hidden per accent and per place: headword audio lies outside
			// examples, sentence audio inside x or x-blk.
			if (dictId.equals("oalecd9")) {
				if (settings.getBoolPref("audioHideBrEHead")) {
					build3.append("<xsl:template match=\"xhtml:a[descendant::audio-gb and not(ancestor::x)]\"/>");
				}
				if (settings.getBoolPref("audioHideBrESent")) {
					build3.append("<xsl:template match=\"xhtml:a[descendant::audio-gb and ancestor::x]\"/>");
				}
				if (settings.getBoolPref("audioHideNAmEHead")) {
					build3.append("<xsl:template match=\"xhtml:a[descendant::audio-us and not(ancestor::x)]\"/>");
				}
				if (settings.getBoolPref("audioHideNAmESent")) {
					build3.append("<xsl:template match=\"xhtml:a[descendant::audio-us and ancestor::x]\"/>");
				}
			} else {
				if (settings.getBoolPref("audioHideBrEHead")) {
					build3.append("<xsl:template match=\"phon-gb-blk[not(ancestor::x-blk)]//xhtml:a[descendant::audio-gb]\"/>");
					build3.append("<xsl:template match=\"i-g//xhtml:a[descendant::audio-gb]\"/>");
				}
				if (settings.getBoolPref("audioHideBrESent")) {
					build3.append("<xsl:template match=\"phon-gb-blk[ancestor::x-blk]\"/>");
				}
				if (settings.getBoolPref("audioHideNAmEHead")) {
					build3.append("<xsl:template match=\"phon-us-blk[not(ancestor::x-blk)]//xhtml:a[descendant::audio-us]\"/>");
					build3.append("<xsl:template match=\"i-g//xhtml:a[descendant::audio-us]\"/>");
				}
				if (settings.getBoolPref("audioHideNAmESent")) {
					build3.append("<xsl:template match=\"phon-us-blk[ancestor::x-blk]\"/>");
				}
			}
			build3.append("</xsl:stylesheet>");
			// The stylesheet goes in front of the content, inside the entry element built below.
			xml = build3.toString() + xml;
		}

		// links to the previous and next entries
		ProductInfo prevEntry = null, nextEntry = null;
		// Neighbour links are built only at list position 0 and not on back navigation. A negative
		// entryUid makes the lookup use the entryidstring of currentUri, so currentUri must
		// be set then.
		if (historyPosition == 0 && !noScrollHeads) {
			int uid = entryUid;
			if (uid < 0) {
				String idstring = currentUri.getQueryParameter("entryidstring");
				uid = settings.getUidOfEntry(dictId, idstring);
			}
			if (uid >= 0) {
				int position = uid;
				position = settings.subtractOffset(dictId, position);
				// The neighbours are one place before and after in offset-free numbering; their
				// labels are filled in below.
				prevEntry = settings.buildEntry(dictId, settings.addOffset(dictId, position-1));
				nextEntry = settings.buildEntry(dictId, settings.addOffset(dictId, position+1));
			}
		}

		if (prevEntry != null || nextEntry != null) {
			StringBuilder navXml = new StringBuilder();
			String prevLabel = "", nextLabel = "";
			navXml.append("<xhtml:div style=\"padding-bottom:6px; overflow:hidden;\">");
			settings.loadEntryDetails(prevEntry);
			settings.loadEntryDetails(nextEntry);
			// Labels are built unless entries is an empty list, and oid, opvd and oad always get
			// them. olect with a list takes labels from the list. colloc adds the part of speech
			// and the size when it is positive. Others add the homonym number for most
			// dictionaries, the part of speech when the entry has several, and for olect the count
			// of sh groups.
			if ((entries == null || entries.size() > 0) || dictId.equals("oid") || dictId.equals("opvd") || dictId.equals("oad") ) {
				if (dictId.equals("olect") && entries != null) {
					ProductInfo prevItem = null, nextItem = null;
					if (entryIndex > 0 && entryIndex - 1 < entries.size())
						prevItem = entries.get(entryIndex - 1);
					if (entryIndex + 1 < entries.size())
						nextItem = entries.get(entryIndex + 1);
					if (prevItem != null) {
						prevLabel = TextUtils.htmlEncode(prevItem.label.toString());
						if (prevItem.highlightId == null || prevItem.highlightId.length() == 0) {
							String poses = prevItem.entryPos != null ? prevItem.entryPos : prevItem.subtitle;
							prevLabel += String.format(" <p>%s</p>", settings.abbreviatePos(poses));
							int shCount = settings.getShCount(prevItem.dictId, prevItem.uid);
							if (shCount > 0)
								prevLabel += String.format(" %d", shCount);
						}
					}
					if (nextItem != null) {
						nextLabel = TextUtils.htmlEncode(nextItem.label.toString());
						if (nextItem.highlightId == null || nextItem.highlightId.length() == 0) {
							String poses = nextItem.entryPos != null ? nextItem.entryPos : nextItem.subtitle;
							nextLabel += String.format(" <p>%s</p>", settings.abbreviatePos(poses));
							int shCount = settings.getShCount(nextItem.dictId, nextItem.uid);
							if (shCount > 0)
								nextLabel += String.format(" %d", shCount);
						}
					}
				} else if (dictId.equals("colloc")) {
					if (prevEntry != null) {
						prevLabel = TextUtils.htmlEncode(prevEntry.label.toString());
						prevLabel += String.format(" <p>%s</p>", settings.abbreviatePos(prevEntry.subtitle));
						if (prevEntry.size > 0)
							prevLabel += String.format(" %d", prevEntry.size);
					}
					if (nextEntry != null) {
						nextLabel = TextUtils.htmlEncode(nextEntry.label.toString());
						nextLabel += String.format(" <p>%s</p>", settings.abbreviatePos(nextEntry.subtitle));
						if (nextEntry.size > 0)
							nextLabel += String.format(" %d", nextEntry.size);
					}
				} else {
					if (prevEntry != null) {
						prevLabel = TextUtils.htmlEncode(prevEntry.label.toString());
						int homnum = settings.getHomnum(prevEntry.dictId, prevEntry.uid);
						if (homnum > 0) {
							// Homonym numbers appear as <xhm> for every dictionary except oalecd8,
							// oalecd9, oid and oad.
							if (dictId != null && !dictId.equals("oalecd8") && !dictId.equals("oalecd9") && !dictId.equals("oid") && !dictId.equals("oad"))
								prevLabel += String.format("<xhm>%d</xhm>", homnum);
						}
						if (settings.hasMultiPos(prevEntry.dictId, prevEntry.uid))
							prevLabel += String.format(" <p>%s</p>", settings.abbreviatePos(prevEntry.subtitle));
						if (dictId.equals("olect")) {
							int shCount = settings.getShCount(prevEntry.dictId, prevEntry.uid);
							if (shCount > 0)
								prevLabel += String.format(" %d", shCount);
						}
					}
					if (nextEntry != null) {
						nextLabel = TextUtils.htmlEncode(nextEntry.label.toString());
						int homnum = settings.getHomnum(nextEntry.dictId, nextEntry.uid);
						if (homnum > 0) {
							if (dictId != null && !dictId.equals("oalecd8") && !dictId.equals("oalecd9") && !dictId.equals("oid") && !dictId.equals("oad"))
								nextLabel += String.format("<xhm>%d</xhm>", homnum);
						}
						if (settings.hasMultiPos(nextEntry.dictId, nextEntry.uid))
							nextLabel += String.format(" <p>%s</p>", settings.abbreviatePos(nextEntry.subtitle));
						if (dictId.equals("olect")) {
							int shCount = settings.getShCount(nextEntry.dictId, nextEntry.uid);
							if (shCount > 0)
								nextLabel += String.format(" %d", shCount);
						}
					}
				}
			}
			// Without a list, the links use preventryint:/nextentryint:, which step through
			// dictionary order; with a list they step through it. %% prints a literal percent
			// sign.
			String src = entries == null ? "int" : "";
			navXml.append(String.format("<xhtml:div style=\"float: left; font-size: 13pt; width:50%%;\"><xhtml:a href=\"preventry%s:\">%s</xhtml:a></xhtml:div>", src, prevLabel));
			navXml.append(String.format("<xhtml:div style=\"float: right; font-size: 13pt; width:50%%; text-align: right;\"><xhtml:a href=\"nextentry%s:\">%s</xhtml:a></xhtml:div>", src, nextLabel));
			navXml.append("</xhtml:div>");
			xml = navXml + xml;
		}

		// Prepending in reverse order builds this document: XML declaration, font-face sheets,
		// dictionary CSS, background, script font, font size, the #hides reference and DOCTYPE,
		// then <entry><dictId> with the CSS link, navigation, hiding stylesheet and body.
		String css = dictId.equals("oalecd9") ? "dict9.css" : "dict.css";
		xml = "<link rel=\"stylesheet\" type=\"text/css\" href=\"https://dict/" + cssFolder + css + "\"/>" + xml;
		xml = "<entry xmlns:xhtml=\"http://www.w3.org/1999/xhtml\">" + String.format("<%s>", dictId) + xml + String.format("</%s>", dictId);
		// move the AWL tag behind the headword and homonym number
		if (xml.contains("<hawl> <xhtml:a href=\"help:awl\"><boxtag type=\"awl\">AW</boxtag></xhtml:a> </hawl>")) {
			xml = xml.replaceAll(Pattern.quote("<hawl> <xhtml:a href=\"help:awl\"><boxtag type=\"awl\">AW</boxtag></xhtml:a> </hawl>"), "");
			xml = xml.replaceAll("(</h>(<homonym hm=\".\"/><hm>.*?</hm>)?)",
					"$1 " + Matcher.quoteReplacement("<hawl> <xhtml:a href=\"help:awl\"><boxtag type=\"awl\">AW</boxtag></xhtml:a> </hawl>"));
		}
		if (hidesParts)
			xml = "<?xml-stylesheet type=\"text/xsl\" href=\"#hides\"?> <!DOCTYPE entry [<!ATTLIST xsl:stylesheet id    ID    #REQUIRED>]> " + xml;

		String fontSizeSheet = buildFontSizeCss(settings);
		if (fontSizeSheet != null) {
			String link1 = String.format("<?xml-stylesheet type=\"text/css\" href=\"%s\"?>", fontSizeSheet);
			xml = link1 + xml;
		}
		if (settings.getBoolPref("simpChars")) {
			xml = "<?xml-stylesheet type=\"text/css\" href=\"https://dict/" + cssFolder + "font-sc.css\"?>" + xml;
		}
		else {
			xml = "<?xml-stylesheet type=\"text/css\" href=\"https://dict/" + cssFolder + "font-tc.css\"?>" + xml;
		}
		if (settings.getIntPref("backgroundColor") == 0) {
			xml = "<?xml-stylesheet type=\"text/css\" href=\"https://dict/" + cssFolder + "background-white.css\"?>" + xml;
		}
		else if (settings.getIntPref("backgroundColor") == 2) {
			xml = "<?xml-stylesheet type=\"text/css\" href=\"https://dict/" + cssFolder + "background-black.css\"?>" + xml;
		}
		else {
			xml = "<?xml-stylesheet type=\"text/css\" href=\"https://dict/" + cssFolder + "background-brown.css\"?>" + xml;
		}
		xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><?xml-stylesheet type=\"text/css\" href=\"https://dict/fontface1.css\"?><?xml-stylesheet type=\"text/css\" href=\"https://dict/fontface2.css\"?>"
				+ "<?xml-stylesheet type=\"text/css\" href=\"https://dict/" + cssFolder + css + "\"?>" + xml + "</entry>";

		// play the headword audio automatically, one clip every two seconds
		if (audioAutoPlay > 0) {
			String top = xml;
			String contentXml;
			// Audio is searched up to the end of the first top-g, without the side-g and vp-gs
			// parts. When that part holds no audio link, the first pron-gs (oalecd9) or ei-g block
			// of the page is used instead.
			Pattern r1 = Pattern.compile("<top-g.*?</top-g>");
			m = r1.matcher(xml);
			if (m.find() )
				contentXml = xml.substring(0, m.end());
			else
				contentXml = xml;
			contentXml = contentXml.replaceAll("<side-g.*?</side-g>", "").replaceAll("<vp-gs.*?</vp-gs>", "");
			if (!contentXml.contains("<xhtml:a href=\"a:")) {
				String searchNode = dictId.equals("oalecd9") ? "<pron-gs.*?</pron-gs>" : "<ei-g.*?</ei-g>";
				Pattern r2 = Pattern.compile(searchNode);
				m = r2.matcher(top);
				if (m.find())
					contentXml = m.group();
			}
			Pattern r3 = Pattern.compile("<xhtml:a href=\"a:([^\"]*)\"");
			m = r3.matcher(contentXml);
			int count = 0;
			while (m.find() && m.groupCount() >= 1) {
				// Clip names are decoded first. Only clips that pass the accent filter are
				// counted, so three matching clips start at 0, 2000 and 4000 ms; playback begins
				// while the page is still being built.
				String xml2 = Uri.decode(m.group(1));
				if (audioAutoPlay == 1 && xml2.contains("_us_"))
					continue;
				if (audioAutoPlay != 1 && xml2.contains("_gb_"))
					continue;
				if (count == 0)
					settings.playAudio(dictId, xml2);
				else {
					final String s = xml2;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							settings.playAudio(dictId, s);
						}
					}, count * 2000);
				}
				count++;
			}
		}

		return xml;
	}

  private static final String BACKGROUND_COLOR_PREF = "backgroundColor";

  /**
   * The prev/next menu items are shown only for hitEntries. At either end an item is disabled and
   * its icon drawn at half opacity, using a mutated copy so other users of the drawable keep full
   * opacity.
   */
  private void updateNavButtons() {
    if (prevMenuItem == null || nextMenuItem == null)
      return;

    if (hitEntries != null) {
      prevMenuItem.setVisible(true);
      nextMenuItem.setVisible(true);
      prevMenuItem.setEnabled(entryIndex > 0);
      // With three hits, next is enabled at positions 0 and 1, and prev at 1 and 2.
      nextMenuItem.setEnabled(entryIndex < hitEntries.size() - 1);

      if (prevMenuItem.isEnabled()) {
        prevMenuItem.setIcon(R.drawable.ic_arrow_back_white_24dp);
      } else {
        Drawable icon = getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp).mutate();
        icon.setAlpha(128);
        prevMenuItem.setIcon(icon);
      }
      if (nextMenuItem.isEnabled()) {
        nextMenuItem.setIcon(R.drawable.ic_arrow_forward_white_24dp);
      } else {
        Drawable icon = getResources().getDrawable(R.drawable.ic_arrow_forward_white_24dp).mutate();
        icon.setAlpha(128);
        nextMenuItem.setIcon(icon);
      }
    } else {
      prevMenuItem.setVisible(false);
      nextMenuItem.setVisible(false);
    }
  }

  /**
   * Apply stylesheets to the document being loaded
   */
  private String buildPageXml(String scheme, String result) {
    // Wraps an unbox body as <dictId-unbox> with the same CSS sheets as entry pages and, when
    // parts are hidden, a smaller embedded XSL sheet. The only caller passes dictId as scheme.
    String text;
    DictionaryManager dictManager = ((MainActivity) getActivity()).getSettings();
    if (dictManager == null)
      return null;

    // oad bodies are cut down to the <unbox> element. xhtml: prefixes are removed and then
    // restored only on a and br, so <xhtml:span> becomes <span> while <xhtml:a ...> stays as it
    // was.
    if (scheme.equals("oad")) {
      // OAD content needs its markup adjusted
      text = result.replaceAll("^.*?<unbox ", "<unbox ").replaceAll("</unbox>.*$", "</unbox>")
          .replaceAll(Pattern.quote("<xhtml:"), Matcher.quoteReplacement("<")).replaceAll(Pattern.quote("</xhtml:"), Matcher.quoteReplacement("</"))
          .replaceAll(Pattern.quote("<a "), Matcher.quoteReplacement("<xhtml:a ")).replaceAll(Pattern.quote("</a>"), Matcher.quoteReplacement("</xhtml:a>"))
          .replaceAll(Pattern.quote("<br/>"), Matcher.quoteReplacement("<xhtml:br/>"));
    } else {
      text = result;
    }

    /*
     *  Text size stylesheet, if one is set
     */
    String textSizeCSS;
    String textSize;
    textSize = buildFontSizeCss(dictManager);
    textSizeCSS = (textSize != null ? String.format("<?xml-stylesheet type=\"text/css\" href=\"%s\"?>", textSize) : "");

    /*
     *  Assign font stylesheet
     */
    String fontCSS = (dictManager.getBoolPref("simpChars")) ? "<?xml-stylesheet type=\"text/css\" href=\"https://dict/cssfiles/font-sc.css\"?>"
        : "<?xml-stylesheet type=\"text/css\" href=\"https://dict/cssfiles/font-tc.css\"?>";

    /*
     *  Assign background stylesheet
     */
    String backgroundCSS = dictManager.getIntPref(BACKGROUND_COLOR_PREF) == 0 ? "<?xml-stylesheet type=\"text/css\" href=\"https://dict/cssfiles/background-white.css\"?>" :
        dictManager.getIntPref(BACKGROUND_COLOR_PREF) == 2 ? "<?xml-stylesheet type=\"text/css\" href=\"https://dict/cssfiles/background-black.css\"?>" :
            "<?xml-stylesheet type=\"text/css\" href=\"https://dict/cssfiles/background-brown.css\"?>";

    /*
     *  Add the xhtml namespace to the root element
     */
    String unbox = String.format("<%s-unbox>", scheme) + text + String.format("</%s-unbox>", scheme);
    // insertAt is the end of the first wf-g, un or unbox start tag, so the hiding stylesheet
    // becomes the first child of that element. Each such start tag also declares the xhtml
    // namespace.
    int insertAt = 0;
    if (text.startsWith("<wf-g-blk>")) {
      unbox = unbox.replaceAll(Pattern.quote("<wf-g-blk>"), Matcher.quoteReplacement("<wf-g-blk xmlns:xhtml=\"http://www.w3.org/1999/xhtml\">"));
      Matcher m = Pattern.compile("(<wf-g[^>]*>)").matcher(unbox);
      if (m.find())
        insertAt = m.end();
    } else if (text.startsWith("<un ")) {
      unbox = unbox.replaceAll(Pattern.quote("<un "), Matcher.quoteReplacement("<un xmlns:xhtml=\"http://www.w3.org/1999/xhtml\" "));
      Matcher m = Pattern.compile("(<un[^>]*>)").matcher(unbox);
      if (m.find())
        insertAt = m.end();
    } else {
      unbox = unbox.replaceAll(Pattern.quote("<unbox "), Matcher.quoteReplacement("<unbox xmlns:xhtml=\"http://www.w3.org/1999/xhtml\" "));
      Matcher m = Pattern.compile("(<unbox[^>]*>)").matcher(unbox);
      if (m.find())
        insertAt = m.end();
    }
    // Hide content based on user prefs
    if (skeletonMode || shouldHideEnglish(skeletonMode, dictManager) || shouldHideChinese(skeletonMode, dictManager)) {
      String xslt = "<xsl:stylesheet id=\"hides\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xhtml=\"http://www.w3.org/1999/xhtml\" version=\"1.0\">"
          + "<xsl:template match=\"node()|@*\"><xsl:copy><xsl:apply-templates select=\"node()|@*\"/></xsl:copy></xsl:template>";

      // Removes chn and chnsep. Text directly before a chn loses one trailing space; other
      // text is copied unchanged.
      if (shouldHideChinese(skeletonMode, dictManager)) {
        xslt += "<xsl:template match=\"chn\"/>";
        xslt += "<xsl:template match=\"chnsep\"/>";
        xslt += "<xsl:template match=\"*/text()[following-sibling::chn]\"><xsl:choose>"
            + "<xsl:when test=\"substring(., string-length(.)) = ' '\"><xsl:copy-of select=\"substring(., 1, string-length(.) - 1)\"/></xsl:when>"
            + "<xsl:otherwise><xsl:copy-of select=\".\"/></xsl:otherwise></xsl:choose></xsl:template>";
      }

      if (skeletonMode && dictManager.getBoolPref("defaultHideXref")) {
        xslt += "<xsl:template match=\"xr[@xt='see' or @xt='see.c' or @xt='cp' or @xt='picat' or @xt='rn' or @xt='useat']\"/>";
        // idiom references are hidden only when a seealso with xt id comes before them.
        xslt += "<xsl:template match=\"xr[@xt='id' and preceding-sibling::seealso[@xt='id']]\"/>";
        xslt += "<xsl:template match=\"seealso[@xt='see' or @xt='see.c' or @xt='cp' or @xt='id' or @xt='picat' or @xt='useat' or @xt='rn']\"/>";
      }

      // Order: stylesheet reference, DOCTYPE, root and first start tag, the stylesheet, then the
      // rest of the body.
      unbox = "<?xml-stylesheet type=\"text/xsl\" href=\"#hides\"?> <!DOCTYPE entry [<!ATTLIST xsl:stylesheet id    ID    #REQUIRED>]>" + unbox.substring(0, insertAt) + xslt
          + "</xsl:stylesheet>" + unbox.substring(insertAt);
    }

    // The CSS file is chosen by the dictId field, not by the scheme parameter.
    text = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + String.format("<?xml-stylesheet type=\"text/css\" href=\"https://dict/cssfiles/%s\"?>", dictId.equals("oalecd9") ? "dict9.css" : "dict.css") + textSizeCSS + fontCSS + backgroundCSS + unbox;
    return text;
  }

  /**
   * The reduced view uses the skel* preferences and the normal view the perm* ones.
   */
  public static boolean shouldHideChinese(boolean skeletonMode, DictionaryManager dm) {
    return (!skeletonMode && dm.getBoolPref("permHideChinese")) || (skeletonMode && dm.getBoolPref("skelHideChinese"));
  }

  public static boolean shouldHideEnglish(boolean skeletonMode, DictionaryManager dm) {
    return (!skeletonMode && dm.getBoolPref("permHideEnglish")) || (skeletonMode && dm.getBoolPref("skelHideEnglish"));
  }

  /**
   * Replaces the arguments newInstance set, so the uri is put back together with the modal flag,
   * the dictionary and an optional title.
   */
  private void openModal(Uri uri, String title) {
    Fragment frag = newInstance(uri);
    frag.setArguments(new Bundle());
    frag.getArguments().putBoolean("modal", true);
    frag.getArguments().putString("dictid", dictId);
    frag.getArguments().putParcelable("uri", uri);
    if (title != null)
      frag.getArguments().putString("force_title", title);

    showChildFragment(frag);
  }

  /**
   * Modal children live in the R.id.modal container on this fragment's child back stack.
   * invalidateOptionsMenu makes onCreateOptionsMenu run again, and it leaves the menu to the
   * resumed modal.
   */
  private void showChildFragment(Fragment frag) {
    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
    ft.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
    ft.addToBackStack(null);
    ft.replace(R.id.modal, frag);
    ft.commit();
    getActivity().invalidateOptionsMenu();
  }

  /**
   * Shows a bookmark's name and note. optString gives an empty string for a missing note, which
   * counts as no note. Saving an edit or deleting refreshes the star icon and the in-page tag
   * states.
   */
  private void showNoteDialog(final String id) {
    final DictionaryManager dictManager = ((MainActivity) getActivity()).getSettings();
    final JSONObject item = dictManager.getBookmark(id);
    if (item == null) {
      return;
    }

    boolean hasNote = (item.optString("note") != null && item.optString("note").length() > 0);

    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setTitle(item.optString("name"));
    builder.setMessage(item.optString("note"));
    builder.setPositiveButton(hasNote ? R.string.book_editnote : R.string.book_addnote, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        // Show the edit dialog
        showEditNoteDialog((MainActivity) getActivity(), id, new Runnable() {
          @Override
          public void run() {
            updateNoteIcon();
            refreshAllTagStates();
          }
        });
      }
    }).setNeutralButton(hasNote ? R.string.book_deletenote : R.string.book_delete, new DialogInterface.OnClickListener() {
      // With a note, only the note is deleted; without one, the bookmark is.
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (hasNote)
          dictManager.setNote(id, null);
        else
          dictManager.removeBookmark(id);
        updateNoteIcon();
        refreshAllTagStates();
      }
    }).setNegativeButton(R.string.book_cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    });
    builder.show();
  }

  /**
   * Edits the note of bookmark id in a six-line field; nothing is shown when the bookmark does not
   * exist. Save stores the text, even when it is empty, and runs onComplete before the dialog
   * closes.
   */
  public static void showEditNoteDialog(MainActivity activity, final String id, final Runnable onComplete) {
    final DictionaryManager dictManager = activity.getSettings();
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(activity.getString(R.string.book_notes));
    final EditText note = new EditText(activity);
    final JSONObject item = dictManager.getBookmark(id);
    if (item == null) {
      return;
    }
    note.setText(item.optString("note"));
    note.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    note.setLines(6);
    note.setMaxLines(6);
    note.setSingleLine(false);
    note.setGravity(Gravity.TOP | Gravity.LEFT);
    builder.setView(note);

    builder.setPositiveButton(hk.com.belvimex.dicts.R.string.book_save, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dictManager.setNote(id, note.getText().toString());
        onComplete.run();
        dialog.dismiss();
      }
    }).setNegativeButton(hk.com.belvimex.dicts.R.string.book_cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    });
    builder.show();

  }

  /**
   * Note icon when the current entry's bookmark has a non-empty note, filled star when the entry
   * is bookmarked, outline star otherwise.
   */
  private void updateNoteIcon() {
    if (starMenuItem == null || getActivity() == null)
      return; // The menu may not have been created yet
    DictionaryManager dictManager = ((MainActivity) getActivity()).getSettings();
    String id = dictManager.findBookmarkId(currentEntryId, currentDictId);
    String note = null;
    if (id != null) {
      JSONObject item = dictManager.getBookmark(id);
      if (item != null) {
        note = item.optString("note");
      }
    }
    if (note != null && note.length() > 0) {
      starMenuItem.setIcon(R.drawable.ic_note_white_24dp);
    } else {
      starMenuItem.setIcon((id != null ? R.drawable.ic_star_white_24dp : R.drawable.ic_star_border_white_24dp));
    }
  }

  /**
   * Reads the state of a page request into fields. It runs for each intercepted entry or unbox
   * request, before the page is built. The highlight fields are overwritten every time and are
   * null when absent.
   */
  private void parseArguments(Uri uri) {
    currentUri = uri;

    dictId = currentUri.getQueryParameter("dictid");
    highlightId = currentUri.getQueryParameter("highlight_id");
    highlightType = currentUri.getQueryParameter("highlight_type");

    if (currentUri.getQueryParameter("addlhighlight") != null) {
      addlHighlight = currentUri.getQueryParameter("addlhighlight");
      addlHighlightSub = currentUri.getQueryParameter("addlhighlightsub");
    }

    try {
      entryUid = Integer.parseInt(currentUri.getQueryParameter("entryuid"));
    } catch (Exception e) {
      entryUid = -1;
    }

    try {
      fthzJumpIndex = Integer.parseInt(currentUri.getQueryParameter("fthz_jump_index"));
    } catch (Exception e) {
      fthzJumpIndex = -1;
    }

    // skeleton_mode wins when present and non-empty; otherwise the mode used last is restored.
    if (currentUri.getQueryParameter("skeleton_mode") != null && currentUri.getQueryParameter("skeleton_mode").length() > 0) {
      try {
        skeletonMode = Boolean.parseBoolean(currentUri.getQueryParameter("skeleton_mode"));
      } catch (Exception e) {
        skeletonMode = ((MainActivity) getActivity()).getSettings().getBoolPref("lastSkeletonMode");
      }
    } else {
      skeletonMode = ((MainActivity) getActivity()).getSettings().getBoolPref("lastSkeletonMode");
    }

    DictionaryManager dictManager = ((MainActivity) getActivity()).getSettings();

    try {
      audioAutoPlay = dictManager.getIntPref("audioAutoPlay");
    } catch (Exception e) {
      audioAutoPlay = 0;
    }

    displayHead = currentUri.getQueryParameter("display_head");

    // display_head wins. Otherwise the form comes from entryuid, or else from entryidstring when
    // it resolves to a uid of 0 or more. If neither works, displayHead keeps its null or empty
    // value.
    if (displayHead == null || displayHead.length() == 0) {
      if (dictId != null) {
        if (entryUid >= 0)
          displayHead = dictManager.getIForm(dictId, entryUid);
        else if (currentUri.getQueryParameter("entryidstring") != null) {
          String entryid = currentUri.getQueryParameter("entryidstring");
          int uid = dictManager.getUidOfEntry(dictId, entryid);
          if (uid >= 0)
            displayHead = dictManager.getIForm(dictId, uid);
        }
      }
    }

    try {
      // parseBoolean gives false for a missing parameter, so neighbour links are shown unless
      // no_scrollheads is true.
      noScrollHeads = Boolean.parseBoolean(currentUri.getQueryParameter("no_scrollheads"));
    } catch (Exception e) {
      noScrollHeads = false;
    }

    // Posted rather than applied at once, since shouldInterceptRequest, the only caller of this
    // method, runs off the UI thread.
    updateMenuVisibility(false);

  }

  /**
   * Crescent icon in the reduced view and full circle otherwise, both tinted white.
   */
  private void updateThemeIcon() {
    if (myViewMenuItem == null || getActivity() == null)
      return; // The menu may not have been created yet

    boolean inverted = isSkeletonMode();
    Drawable icon = getResources().getDrawable(inverted ? R.drawable.ic_brightness_3_white_24dp : R.drawable.ic_brightness_1_white_24dp);
    icon.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    myViewMenuItem.setIcon(icon);

  }

  /**
   * Bilingual title of a box type. Unknown types fall back on NOTE, and langbank and writing keep
   * LANGUAGE BANK. Hiding Chinese gives only the English part, hiding English only the Chinese
   * part; with both shown, grammar with traditional characters gives GRAMMAR POINT 語法說明. When both
   * are hidden, the English part is returned.
   */
  public static String getSectionTitle(String sectionType, boolean skeletonMode, DictionaryManager dictManager) {

    String sectionName = "用语库";
    String engTitle = "LANGUAGE BANK";
    Boolean isSimpChar = dictManager.getBoolPref("simpChars");
    if (sectionType.equals("british_american")) {
      sectionName = isSimpChar ? "英式/美式英语" : "英式/美式英語";
      engTitle = "BRITISH/AMERICAN";
    } else if (sectionType.equals("grammar")) {
      sectionName = isSimpChar ? "语法说明" : "語法說明";
      engTitle = "GRAMMAR POINT";
    } else if (sectionType.equals("more_about")) {
      sectionName = isSimpChar ? "补充说明" : "補充說明";
      engTitle = "MORE ABOUT...";
    } else if (sectionType.equals("synonyms") || sectionType.equals("synald7")) {
      sectionName = isSimpChar ? "同义词辨析" : "同義詞辨析";
      engTitle = "SYNONYMS";
    } else if (sectionType.equals("vocab")) {
      sectionName = isSimpChar ? "词汇扩充" : "詞彙擴充";
      engTitle = "VOCABULARY BUILDING";
    } else if (sectionType.equals("which_word") || sectionType.equals("whichword")) {
      sectionName = isSimpChar ? "词语辨析" : "詞語辨析";
      engTitle = "WHICH WORD?";
    } else if (sectionType.equals("wordfamily")) {
      sectionName = isSimpChar ? "词族" : "詞族";
      engTitle = "WORD FAMILY";
    } else if (sectionType.equals("langbank")) {
      sectionName = isSimpChar ? "用语库" : "用語庫";
    } else if (sectionType.equals("colloc")) {
      sectionName = isSimpChar ? "词语搭配" : "詞語搭配";
      engTitle = "COLLOCATIONS";
    } else if (sectionType.equals("colloctopic")) {
      sectionName = isSimpChar ? "专题" : "專題";
      engTitle = "TOPIC";
    } else if (sectionType.equals("wordfinder")) {
      sectionName = isSimpChar ? "联想词" : "聯想詞";
      engTitle = "WORDFINDER";
    } else if (sectionType.equals("express")) {
      sectionName = isSimpChar ? "情景表达" : "情景表達";
      engTitle = "EXPRESS YOURSELF";
    } else if (sectionType.equals("mlt")) {
      sectionName = isSimpChar ? "同类词语学习" : "同類詞語學習";
      engTitle = "MORE LIKE THIS";
    } else if (sectionType.equals("awl")) {
      sectionName = isSimpChar ? "学术词搭配" : "學術詞搭配";
      engTitle = "AWL COLLOCATIONS";
    } else if (sectionType.equals("cult")) {
      sectionName = isSimpChar ? "文化资料" : "文化資料";
      engTitle = "CULTURE";
    } else if (sectionType.equals("gram")) {
      sectionName = isSimpChar ? "语法说明" : "語法說明";
      engTitle = "GRAMMAR";
    } else if (sectionType.equals("writing")) {
      sectionName = isSimpChar ? "用语库" : "用語庫";
    } else if (sectionType.equals("style")) {
      sectionName = isSimpChar ? "词语风格" : "詞語風格";
      engTitle = "STYLE";
    } else if (sectionType.equals("thes")) {
      sectionName = isSimpChar ? "同义词辨析" : "同義詞辨析";
      engTitle = "THESAURUS";
    } else if (sectionType.equals("coll")) {
      sectionName = isSimpChar ? "主题词搭配" : "主題詞搭配";
      engTitle = "TOPIC COLLOCATIONS";
    } else if (sectionType.equals("wordbuilding")) {
      sectionName = isSimpChar ? "词汇扩充" : "詞彙擴充";
      engTitle = "WORD BUILDING";
    } else {
      sectionName = isSimpChar ? "用法说明" : "用法說明";
      engTitle = "NOTE";
    }

    if (shouldHideChinese(skeletonMode, dictManager))
      return engTitle;

    if (shouldHideEnglish(skeletonMode, dictManager))
      return sectionName;

    return engTitle + " " + sectionName;
  }

  // Build an entry uri
  public static Uri.Builder buildEntryUri(ProductInfo product) {
    Uri.Builder uri = new Uri.Builder();
    uri.scheme("https");
    uri.authority("e");
    uri.path("/");
    uri.appendQueryParameter("dictid", product.dictId);
    uri.appendQueryParameter("entryuid", Integer.toString(product.uid));
    if (product.highlightType != null && product.highlightId != null) {
      uri.appendQueryParameter("highlight_type", product.highlightType);
      uri.appendQueryParameter("highlight_id", product.highlightId);
    }

    // A marker of 3 gives fthz_jump_index=2. With a marker of 0 or less the parameter is left out,
    // and parseArguments then uses -1.
    if (product.marker > 0) {
      int index = product.marker - 1;
      uri.appendQueryParameter("fthz_jump_index", Integer.toString(index));
    }

    return uri;
  }

    /**
     * Removes this fragment from the manager that holds it, without a back-stack entry; for a
     * modal that manager is the parent's child manager.
     */
    private void removeSelf()
    {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_up_rev, R.anim.slide_up_rev);
        transaction.remove(this);
        transaction.commit();
    }

    private void showBookAddedToast() {
        Toast.makeText(getContext(), R.string.dict_bookaddedtoast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps generic tag names to the oalecd9 element names, x to x-g-blk and id to idm; other tags
     * and dictionaries are unchanged.
     */
    String mapTagForDict(String tag) {
        String dict = dictId;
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
    public void openReference(String refWord, String refhw, String refsub, String scheme) {

        // Searches refWord and opens the chosen result, either in this view or in a new fragment.
        // refhw is the exact headword, refsub an optional 1-based result number, and scheme
        // decides the dictionary for d and x links.
        DictionaryManager dm = ((MainActivity) getActivity()).getSettings();
        if (dm == null)
            return;

        DictInfo dictInfo = new DictInfo();
        dictInfo.query = refWord;
        dictInfo.exactHeadword = refhw;
        dictInfo.hasChildren = true;
        dictInfo.isExpanded = true;

        ArrayList<ResultsBlock> resultsList = null;
        String useDict = null;

        if (dictId.equals("obedec")) {
            // first check for match using current dict
            useDict = "obedec";
            resultsList = dm.search(dictId, dictInfo, null);
            // The obedec match is kept only if the first block is a head block whose first entry
            // has uid >= 0; otherwise useDict is reset and the lookup falls back on scheme below.
            if ((resultsList != null) && (resultsList.size() > 0) &&
                    (resultsList.get(0).type == ResultsBlock.ResultsBlockType.ResultsBlockTypeHead) &&
                    (resultsList.get(0).entries != null) && (resultsList.get(0).entries.size() > 0) &&
                    (resultsList.get(0).entries.get(0).uid >= 0))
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
            // scheme must not be null; switching on a null String throws NullPointerException. For
            // "d" and "x" the order of preference is: the current oad, then the current one of
            // oalecd8/oalecd9 when both are installed, then oalecd9, oalecd8, and finally the
            // current dict.
            switch (scheme) {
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

        // refsub 2 opens the second result; values outside the result count fall back on the
        // first.
        if (refsub != null)
        {
            // if we've been given an index that use that
            entryIdx = Integer.valueOf(refsub);
            entryIdx--;
            if ((entryIdx < 0) || (entryIdx >= resultsBlock.entries.size()))
                entryIdx = 0;
        }
        else if (scheme.equals("xrnote") || scheme.equals("unboxxr"))
        {
            // otherwise if we've been given a scheme of xrnote or unboxxr then look for the first one whose body contains "unref" (or "unboxlink" for colloc)
            for (int i=0; i<resultsBlock.entries.size(); i++) {
                dm.loadEntryDetails(resultsBlock.entries.get(i));
                String[] data = dm.getEntryBody(useDict, resultsBlock.entries.get(i).uid);
                if (data != null && data.length > 0 && (data[0].contains("unref") || (useDict.equals("colloc") && data[0].contains("unboxlink")))) {
                    entryIdx = i;
                    break;
                }
            }
        }

        ProductInfo entry = resultsBlock.entries.get(entryIdx);
        // use the cleaned up label for display head
        Uri.Builder builder = buildEntryUri(entry);
        // Superscript digits one to five are stripped from the label, so bank² is stored as bank.
        builder.appendQueryParameter("display_head", entry.label.toString().replace("\u00B9", "")
                .replace("\u00B2", "")
                .replace("\u00B3", "")
                .replace("\u2074", "")
                .replace("\u2075", ""));

        // Same reuse-or-push choice as in the xid branch of shouldOverrideUrlLoading.
        if (currentUri.getHost() != null && currentUri.getHost().equals("e") || !sepXref) {
            builder.appendQueryParameter("add_to_history", "1");
            historyPosition = 0;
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
            fragment.getArguments().putBoolean("sepxref", true);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    /**
     * Builds a dialog of jump targets as parallel label and action lists. The order is: top of
     * entry, dictionary-specific items, boxes (not for opvd), sense shortcuts, idioms, phrasal
     * verbs, picture, cancel. A chosen action is posted to the handler.
     */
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
            // colloc illustration references become topic items that open through the otherref
            // help branch.
            Pattern pattern = Pattern.compile("<ill ref=\"([^\"]*)\" */>");
            Matcher matcher = pattern.matcher(entrySourceXml);
            while (matcher.find()) {
                if (matcher.groupCount() > 0) {

                    String ref = matcher.group(1);
                    String jumpTitle = getSectionTitle("colloctopic", skeletonMode, dictionaryManager);
                    final String finalRef = ref.replace(" ", "_");
                    menuList.add(jumpTitle);
                    actionsList.add(new Runnable() { public void run() { webViewClient.shouldOverrideUrlLoading(webView, "otherref:" + finalRef); } });
                }
            }

            // Without DOTALL, "." does not match line terminators, so each matched block must sit
            // on one line of entrySourceXml.
            Pattern pattern2 = Pattern.compile("<sl-g-list>.*?</sl-g-list>");
            Matcher matcher2 = pattern2.matcher(entrySourceXml);
            if (matcher2.find()) {

                String ref = matcher2.group();

                // Links in the sense list become items, with tags stripped from their labels.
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

            // Each pvs-g eid followed by its pv text becomes an item, with tags and ● removed from
            // the label.
            Pattern pattern4 = Pattern.compile("<pvs-g eid=\"([^\"]*)\">.*?<pv[^>]*>(.*?)</pv>");
            Matcher matcher4 = pattern4.matcher(entrySourceXml);
            while (matcher4.find()) {
                if (matcher4.groupCount() > 1) {

                    String eid = matcher4.group(1);
                    String title = matcher4.group(2);
                    title = title.replaceAll("<[^>]*>", "");
                    title = title.replaceAll("\u25CF", "");
                    final String finalEid = eid;
                    menuList.add(title);
                    actionsList.add(new Runnable() { public void run() { scrollToPvs(finalEid); } });
                }
            }
        }
        else if (dictId.equals("olect"))
        {
            // olect items come from the sh: links inside the first syn-g group.
            Pattern pattern2 = Pattern.compile("<syn-g>.*?</syn-g>");
            Matcher matcher2 = pattern2.matcher(entrySourceXml);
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
                                webViewClient.shouldOverrideUrlLoading(webView, finalJumpUrl);
                            }
                        });
                    }
                }
            }

        }
        else if (dictId.equals("opvd"))
        {
            // opvd and oid items come from the preview links of their phrasal-verb and idiom
            // lists.
            Pattern pattern2 = Pattern.compile("<pv-g-preview><xhtml:a href=\"(pv:[^\"]*)\">(.*?)</xhtml:a></pv-g-preview>");
            Matcher matcher2 = pattern2.matcher(entrySourceXml);
            while (matcher2.find()) {

                if (matcher2.groupCount() > 1) {
                    String jumpUrl = matcher2.group(1);
                    String jumpTitle = matcher2.group(2);
                    final String finalJumpUrl = jumpUrl;
                    menuList.add(jumpTitle);
                    actionsList.add(new Runnable() {
                        public void run() {
                            webViewClient.shouldOverrideUrlLoading(webView, finalJumpUrl);
                        }
                    });
                }
            }

        }
        else if (dictId.equals("oid"))
        {
            Pattern pattern2 = Pattern.compile("<id-g-preview><xhtml:a href=\"(id:[^\"]*)\">(.*?)</xhtml:a></id-g-preview>");
            Matcher matcher2 = pattern2.matcher(entrySourceXml);
            while (matcher2.find()) {

                if (matcher2.groupCount() > 1) {
                    String jumpUrl = matcher2.group(1);
                    String jumpTitle = matcher2.group(2);
                    final String finalJumpUrl = jumpUrl;
                    menuList.add(jumpTitle);
                    actionsList.add(new Runnable() {
                        public void run() {
                            webViewClient.shouldOverrideUrlLoading(webView, finalJumpUrl);
                        }
                    });
                }
            }
        }

        if (!dictId.equals("opvd"))
        {
            // Box items open the same URIs as the oupshowbox links on the page.
            for (int i = 0; i < boxTypes.size(); i++) {
                String boxType = boxTypes.get(i);
                String jumpTitle = getSectionTitle(boxType, skeletonMode, dictionaryManager);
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
        // Shortcut k scrolls to the k-th shcut (oalecd9) or sd-g element, the same order in which
        // shortcutLabels was filled.
        for (int i = 0; i < shortcutLabels.size(); i++) {
            menuList.add(shortcutLabels.get(i));
            final int position = i;
            actionsList.add(new Runnable() {
                public void run() {
                    if (currentDictId.equals("oalecd9"))
                        scrollToTag("shcut", position);
                    else
                        scrollToTag("sd-g", position);
                }
            });
        }


        if (hasIdioms && !dictId.equals("opvd") && !dictId.equals("oid")) {
            menuList.add(getString(R.string.dict_ids));
            actionsList.add(new Runnable() {
                public void run() {
                    if (currentDictId.equals("oalecd9"))
                        scrollToTag("idm-gs-blk", 0);
                    else {
                        // The id-g-blk scroll runs second, so when both tags exist the page ends
                        // at the idiom block.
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
                        // Likewise, the page ends at pv-g-blk when both tags exist.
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
                    // oalecd8 pictures open as .htm pages, so cat.png becomes cat.htm.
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
                if (which < actionsList.size()) {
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

        try {
            webView.evaluateJavascript(script, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Scrolls to the first pvs-g whose eid matches; the colloc jump-menu items use it.
     */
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
        // Returns before the menu exists or before any URI is known. Entry pages are those on host
        // e.
        if (listMenuItem == null || myViewMenuItem == null || starMenuItem == null)
            return;

        if (currentUri == null)
            return;

        final boolean isEntry = currentUri != null && currentUri.getHost() != null && currentUri.getHost().equals("e");

        if (immediate)
        {
            // set menu visibility immediately

            listMenuItem.setVisible(isEntry);
            myViewMenuItem.setVisible(isEntry);
            starMenuItem.setVisible(isEntry);

            for (int i=0; i<menuItems.size(); i++) {
                if (menuItems.get(i).getItemId() != R.id.cancel)
                    menuItems.get(i).setVisible(isEntry);
            }
            if (doneMenuItem != null && forwardMenuItem != null) {
                forwardMenuItem.setVisible(!isEntry);
                if (noDone)
                    doneMenuItem.setVisible(false);
                else
                    doneMenuItem.setVisible(!isEntry);
            }
        }
        else {
            // isEntry is fixed at call time, but noDone and the menu items are read when the
            // posted runnable runs.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    listMenuItem.setVisible(isEntry);
                    myViewMenuItem.setVisible(isEntry);
                    starMenuItem.setVisible(isEntry);

                    for (int i = 0; i < menuItems.size(); i++) {
                        if (menuItems.get(i).getItemId() != R.id.cancel)
                            menuItems.get(i).setVisible(isEntry);
                    }
                    // On an entry page the forward and done items are hidden. Elsewhere they are
                    // shown, except that done stays hidden while noDone is set.
                    if (doneMenuItem != null && forwardMenuItem != null) {
                        forwardMenuItem.setVisible(!isEntry);
                        if (noDone)
                            doneMenuItem.setVisible(false);
                        else
                            doneMenuItem.setVisible(!isEntry);
                    }
                }
            });
        }
    }

    /**
     * Edit mode hides the navigation, list, view and star items. Leaving it shows list and view
     * again and lets updateNavButtons decide prev/next. Any exception, such as one from items not
     * yet created, is ignored.
     */
    public void setMenuEditMode(boolean isEditMode)
    {
        try {
            if (isEditMode) {
                prevMenuItem.setVisible(false);
                nextMenuItem.setVisible(false);
                listMenuItem.setVisible(false);
                myViewMenuItem.setVisible(false);
            } else {
                updateNavButtons();
                listMenuItem.setVisible(true);
                myViewMenuItem.setVisible(true);
            }
            starMenuItem.setVisible(!isEditMode);
        }
        catch (Exception e)
        {
        }
    }


    public void showEntries(ArrayList<ProductInfo> entryList, int position, boolean showShare)
    {
        // Exactly one of entries and hitEntries is set: showEntries sets entries, showHits sets
        // hitEntries.
        hitEntries = null;
        entries = entryList;
        entryIndex = position;
        updateNavButtons();
    }

    public void showHits(ArrayList<BookmarkItem> hitList, int position)
    {
        entries = null;
        hitEntries = hitList;
        entryIndex = position;
        updateNavButtons();
    }


    public void openFileReference(String file, String anchor) {

        if (helpPopup != null)
        {
            helpPopup.dismiss();
            helpPopup = null;
        }

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("file");
        uriBuilder.path("/reference/" + file);
        if (anchor != null)
            uriBuilder.fragment(anchor);

        openModal(uriBuilder.build(), null);
    }

    /**
     * Flips the reduced view, stores it as lastSkeletonMode, and reloads the current URI with the
     * new skeleton_mode and without add_to_history. The first switch into the reduced view shows a
     * one-time dialog pointing at the settings.
     */
    public void toggleSkeletonMode() {

        if (currentUri == null)
            return;

        skeletonMode = !skeletonMode;

        final DictionaryManager dictionaryManager = ((MainActivity) getActivity()).getSettings();
        dictionaryManager.setBoolPref("lastSkeletonMode", skeletonMode);

        // show an alert the first time we're shown this mode, referring to the settings...
        if (skeletonMode && (!dictionaryManager.hasPref("skelAlertShown") || !dictionaryManager.getBoolPref("skelAlertShown"))) {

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
        uriString = uriString.replaceAll("&add_to_history=[a-z0-9]+", "");
        uriString = uriString.replaceAll("\\?add_to_history=[a-z0-9]+&", "?");
        loadUri(Uri.parse(uriString));
    }

    /**
     * Re-marks all five bookmarkable tag kinds; the script functions from getTagScript must
     * already be in the page.
     */
    public void refreshAllTagStates()
    {
        refreshTagState("x");
        refreshTagState("pv");
        refreshTagState("id");
        refreshTagState("dr-g");
        refreshTagState("sh");
    }

    /**
     * Asks the page for the eids of the tag, finds which ones are bookmarked and marks them:
     * withnote when the bookmark JSON has a note key, nonote otherwise.
     */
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
                // The script's result arrives JSON-encoded; without its outer quotes, "a1,a2"
                // splits into a1 and a2. Empty pieces are skipped.
                String[] eidArray = eids.split(",");

                for (int i=0; i<eidArray.length; i++) {
                    String eid = eidArray[i];
                    if (eid.length() == 0)
                        continue;

                    // Element ids become bookmark ids the same way as in fetchTagText, so a
                    // bookmark made there is found here.
                    String bmId = null;
                    if (finalTag.equals("x")) {
                        bmId = dictionaryManager.makeExampleId(eid, currentEntryId);
                    }
                    else if (finalTag.equals("pv")) {
                        bmId = dictionaryManager.makePvId(eid, currentEntryId);
                    }
                    else if (finalTag.equals("id")) {
                        bmId = dictionaryManager.makeIdiomId(eid, currentEntryId);
                    }
                    else if (finalTag.equals("dr-g")) {
                        bmId = dictionaryManager.makeDrId(eid, currentEntryId);
                    }
                    else if (finalTag.equals("sh")) {
                        bmId = dictionaryManager.makeShId(eid, currentEntryId);
                    }
                    else {
                        return;
                    }

                    if (bmId != null) {
                        String bookmarkId = dictionaryManager.findBookmarkId(bmId, currentDictId);
                        if (bookmarkId != null) {
                            JSONObject info = dictionaryManager.getBookmark(bookmarkId);
                            if (info != null) {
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

                tag = mapTagForDict(tag);

                // override for sh, otherwise append -blk unless dr-g or already present
                if (tag.equals("sh"))
                    tag = "sh-container";
                else if (tag.equals("dr-g") || tag.endsWith("-blk"))
                    {} // do nothing
                else
                    tag += "-blk";

                // Container names end in -blk except for sh and dr-g: x maps to x-blk, or x-g-blk
                // in oalecd9, and id maps to id-blk, or idm-blk in oalecd9.
                String script = String.format("SetTagItemEIDStates(\"%s\", \"%s\", \"%s\");", tag, normalEids, bmEids);
                webView.evaluateJavascript(script, null);
            }
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item 1 searches contextLinkText in the app and item 2 starts a web search for it. Every item
        // is reported as handled.
        if (item.getItemId() == 1) {
            ((MainActivity) getActivity()).searchWord(contextLinkText, false);
        }
        else if (item.getItemId() == 2){
            Intent i = new Intent(Intent.ACTION_WEB_SEARCH);
            i.putExtra(SearchManager.QUERY, contextLinkText);
            startActivity(i);
        }
        return true;
    }

    private static final String ARG_URI = "uri";
    private static final String ARG_MODAL = "modal";
    private static final String ARG_NO_SWIPE = "no_swipe";
    private static final String ARG_DICT_ID = "dictid";
    private static final String ARG_SEPXREF = "sepxref";
    private static final String ARG_FORCE_TITLE = "force_title";
    private static final String ARG_NO_DONE = "no_done";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the arguments set by newInstance, openModal and the sepxref callers.
        if (getArguments() != null) {
            currentUri = getArguments().getParcelable(ARG_URI);
            isModal = getArguments().getBoolean(ARG_MODAL);
            noSwipe = getArguments().getBoolean(ARG_NO_SWIPE);
            dictId = getArguments().getString(ARG_DICT_ID);
            sepXref = getArguments().getBoolean(ARG_SEPXREF);
            forceTitle = getArguments().getString(ARG_FORCE_TITLE);
            noDone = getArguments().getBoolean(ARG_NO_DONE);

        }
        setHasOptionsMenu(true);
        // Pinch scaling works in every fragment, flings only in full-page fragments that allow
        // swipes.
        if (!isModal && !noSwipe) gestureDetector = new GestureDetector(getActivity(), new FlingListener());
        scaleDetector = new ScaleGestureDetector(getActivity(), new FontScaleListener());
        if (currentUri != null) {
            try {
                showAzBar = Boolean.parseBoolean(currentUri.getQueryParameter("show_az"));
            } catch (Exception e) {
                showAzBar = false;
            }
        }
        // The instance is retained across configuration changes, so fields such as azBar,
        // scrollOffset and historyPosition survive view recreation.
        setRetainInstance(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        WebView.HitTestResult result = ((WebView) v).getHitTestResult();
        // Search items are offered only for long-pressed links. They use group 1 with ids 1 and 2,
        // which onContextItemSelected checks.
        if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            contextLinkText = result.getExtra();
            contextLinkText = contextLinkText.replaceAll("^.*?:", "");
            menu.addSubMenu(1, 1, 1, getString(R.string.defn_searchoecd));
            menu.addSubMenu(1, 2, 2, getString(R.string.defn_searchweb));
        }
    }

    /**
     * While a resumed modal child exists, it owns the menu. A modal fragment hides the items
     * already there and adds a done item. A full page records those items in menuItems, then adds
     * its own and updates icons and visibility at once.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Fragment modalFragment = getChildFragmentManager().findFragmentById(R.id.modal);
        if (modalFragment != null && modalFragment.isResumed()) {
            return;
        }
        if (isModal) {
            for (int index = 0; index < menu.size(); index++) {
                menu.getItem(index).setVisible(false);
            }
            inflater.inflate(R.menu.actionbar_modal_content, menu);
            doneMenuItem = menu.findItem(R.id.done);
        } else {
            menuItems.clear();
            for (int index = 0; index < menu.size(); index++)
                menuItems.add(menu.getItem(index));
            inflater.inflate(R.menu.actionbar_content_view, menu);
            prevMenuItem = menu.findItem(R.id.prev_entry);
            nextMenuItem = menu.findItem(R.id.next_entry);
            listMenuItem = menu.findItem(R.id.main_list);
            myViewMenuItem = menu.findItem(R.id.main_myview);
            starMenuItem = menu.findItem(R.id.main_star);
            updateThemeIcon();
            updateNavButtons();
            updateMenuVisibility(true);
        }
    }

    /**
     * Done in a modal removes the fragment, and the view toggle reloads and returns early; star,
     * list and prev/next act on this page. The result is whatever the superclass reported, except
     * for done and the view toggle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.done && isModal) {
            removeSelf();
            result = true;
        } else if (item.getItemId() == R.id.main_myview) {
            toggleSkeletonMode();
            updateThemeIcon();

            return true;
        } else if (item.getItemId() == R.id.main_star) {
            starHeadword();
        } else if (item.getItemId() == R.id.main_list) {
            showJumpMenu();
        } else if (item.getItemId() == R.id.prev_entry) {
            selectItem(entryIndex - 1);
        } else if (item.getItemId() == R.id.next_entry) {
            selectItem(entryIndex + 1);
        }
        return result;
    }

    /**
     * Pages under /images/ get the WebView's own pinch zoom. Other pages send touches to the fling
     * and scale detectors and record the touch-down point, returning false so the WebView still
     * scrolls and follows links. The A–Z bar is built once and moved to the new view when the view
     * is recreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_content, container, false);
        webView = view.findViewById(R.id.webview);
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        if (currentUri != null && currentUri.getPath() != null && currentUri.getPath().contains("/images/")) {

            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setDisplayZoomControls(false);
        } else {
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (gestureDetector != null)
                        gestureDetector.onTouchEvent(motionEvent);
                    if (scaleDetector != null)
                        scaleDetector.onTouchEvent(motionEvent);
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        touchX = (int) motionEvent.getX();
                        touchY = (int) motionEvent.getY();
                    }
                    return false;
                }
            });
        }
        registerForContextMenu(webView);
        if (savedInstanceState != null) {
            // The scroll saved in the instance state replaces the value onDestroyView left.
            scrollOffset = savedInstanceState.getInt("scroll");
        }
        if (showAzBar) {
            if (azBar == null) buildLetterIndex();
            else if (azBar.getParent() != view)
                ((ViewGroup) azBar.getParent()).removeView(azBar);
            ((ViewGroup) view).addView(azBar);
            ((ViewGroup) view).bringChildToFront(azBar);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // The scroll position is kept on the retained instance. Clearing initialLoadDone makes the
        // next onResume call resetToStart again.
        scrollOffset = webView.getScrollY();
        initialLoadDone = false;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (forceTitle != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume after a view is created loads currentUri.
        if (!initialLoadDone) {
            resetToStart();
            initialLoadDone = true;
        }
        // forceTitle replaces the action bar title while this fragment is resumed.
        if (forceTitle != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(forceTitle);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A NullPointerException from either call is ignored, and no scroll value is saved then.
        try {
            super.onSaveInstanceState(outState);
            outState.putInt("scroll", webView.getScrollY());
        } catch (NullPointerException e) {

        }
    }

    /**
     * Bookmarks the element with this eid; an existing bookmark opens its note dialog instead.
     * Otherwise the element text is fetched from the page with GetTagItemText, cleaned and stored,
     * and the tag states are refreshed. tagName must be one of x, pv, id, dr-g or sh; other names
     * return at once.
     */
    void fetchTagText(String eid, String tagName, final boolean showNote) {
        if (eid == null || eid.length() == 0) return;
        DictionaryManager settings = ((MainActivity) getActivity()).getSettings();
        final String bmId;
        if (tagName.equals("x")) {
            bmId = settings.makeExampleId(eid, currentEntryId);
        } else if (tagName.equals("pv")) {
            bmId = settings.makePvId(eid, currentEntryId);
        } else if (tagName.equals("id")) {
            bmId = settings.makeIdiomId(eid, currentEntryId);
        } else if (tagName.equals("dr-g")) {
            bmId = settings.makeDrId(eid, currentEntryId);
        } else if (tagName.equals("sh")) {
            bmId = settings.makeShId(eid, currentEntryId);
        } else {
            return;
        }
        String entryId = settings.findBookmarkId(bmId, currentDictId);
        String forceParentName = null;
        boolean forcePhrase = false;
        // In olect, examples take the text of the enclosing <sh> group; derived and <sh> blocks
        // are flagged when they are phrases, phrasal verbs or idioms.
        try {
            // Only olect entries are parsed here. For every other dictionary forceParentName stays
            // null and forcePhrase stays false.
            if (dictId.equals("olect") && tagName.equals("x")) {
                int uid = settings.getUidOfEntry(dictId, currentEntryId);
                String entryBody = settings.getEntryBody(dictId, uid)[0];
                int pos = entryBody.indexOf(String.format("eid=\"%s\"", eid));
                String entryHead = entryBody.substring(0, pos);
                // Takes the text of the <sh> heading in the last <sh-g> group before the example.
                // Any missing marker gives an index of -1, so substring throws; the catch below
                // then leaves forceParentName null.
                entryHead = entryHead.substring(entryHead.lastIndexOf("<sh-g"));
                entryHead = entryHead.substring(entryHead.indexOf("<sh "));
                entryHead = entryHead.substring(0, entryHead.indexOf("</sh>"));
                entryHead = entryHead.replaceAll("<[^>]*>", "").replaceAll("[\u02cc\u02c8]", "");
                forceParentName = entryHead;
            } else if (dictId.equals("olect") && tagName.equals("dr-g")) {
                int uid = settings.getUidOfEntry(dictId, currentEntryId);
                String entryBody = settings.getEntryBody(dictId, uid)[0];
                int pos = entryBody.indexOf(String.format("eid=\"%s\"", eid));
                // If eid is not found, pos is -1 and substring throws. The catch below then leaves
                // forcePhrase false.
                entryBody = entryBody.substring(pos);
                entryBody = entryBody.substring(0, entryBody.indexOf("</dr-g-blk>"));
                // A dr-g block counts as a phrase when it links to one of the help keys
                // helpp:phrase, helpp:pv or helpp:id.
                forcePhrase = entryBody.contains("helpp:phrase")
                    || entryBody.contains("helpp:pv")
                    || entryBody.contains("helpp:id");
            } else if (dictId.equals("olect") && tagName.equals("sh")) {
                int uid = settings.getUidOfEntry(dictId, currentEntryId);
                String entryBody = settings.getEntryBody(dictId, uid)[0];
                int pos = entryBody.indexOf(String.format("eid=\"%s\"", eid));
                String entryHead = entryBody.substring(pos);
                entryHead = entryHead.substring(0, entryHead.indexOf("</sh-g>"));
                forcePhrase = entryHead.contains("helpp:phrase")
                    || entryHead.contains("helpp:pv")
                    || entryHead.contains("helpp:id");
            }
        } catch (Exception e) {

        }
        if (entryId == null) {
            // The JavaScript call uses the dictionary's element name, while refreshTagState below
            // takes the generic tag name.
            String jsTag = mapTagForDict(tagName);
            final String lambdaEntryId = bmId;
            final boolean lambdaForcePhrase = forcePhrase;
            final String lambdaForceParentName = forceParentName;
            webView.evaluateJavascript(String.format("GetTagItemText(\"%s\", \"%s\")",
                jsTag, eid), new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    // Cleanup trace: "(informal) take ·off, " loses its quotes, its middle dot,
                    // the trailing comma and the leading bracket, leaving take off. A fixed
                    // symbol, empty brackets and ◆ are removed before that.
                    s = s.replaceAll("\uD83D\uDD0A", "");
                    s = s.replaceAll("\\(\\)", "");
                    s = s.replaceAll("◆", "");
                    if (s.startsWith("\"")) s = s.substring(1);
                    if (s.endsWith("\"")) s = s.substring(0, s.length() - 1);
                    s = s.replaceAll("[\u0387\u00b7]", "");
                    if (s.endsWith(", ")) s = s.substring(0, s.length() - 2);
                    s = s.replaceAll("^ *\\([^\\)]*\\) *", "");
                    s = s.replaceAll("  +", " ");
                    s = s.trim();
                    // opvd phrasal verbs also lose up to three trailing bracketed groups, so take
                    // off (sth) (from sb) becomes take off.
                    if (dictId.equals("opvd") && jsTag.equals("pv")) {
                        s = s.replaceAll(" *\\([^\\)]*\\) *$", "");
                        s = s.replaceAll(" *\\([^\\)]*\\) *$", "");
                        s = s.replaceAll(" *\\([^\\)]*\\) *$", "");
                    }
                    s = s.trim();
                    settings.addBookmark(dictId, lambdaEntryId, s, lambdaForceParentName, "root", lambdaForcePhrase);
                    refreshTagState(tagName);
                    showBookAddedToast();
                    if (showNote) updateNoteIcon();
                }
            });


        } else {
            showNoteDialog(entryId);
        }


    }

    /**
     * Bookmarks the current entry under displayHead, or opens the note dialog when the entry is
     * already bookmarked. olect entries whose part of speech is idiom, phrasal verb or phrase are
     * stored as phrases. Nothing happens on pages without an entry id.
     */
    public void starHeadword() {


        if (currentEntryId == null) return;
        DictionaryManager settings = ((MainActivity) getActivity()).getSettings();
        String entryId = settings.findBookmarkId(currentEntryId, currentDictId);
        if (entryId == null) {

            boolean forcePhrase = false;
            if (dictId.equals("olect")) {
                int uid = settings.getUidOfEntry(dictId, currentEntryId);
                String pos = settings.getPos(dictId, uid);
                if (pos.equals("idiom") || pos.equals("phrasal verb") || pos.equals("phrase"))
                    forcePhrase = true;
            }
            String want = displayHead;
            settings.addBookmark(dictId, currentEntryId, want, null, "root", forcePhrase);

            updateNoteIcon();
            showBookAddedToast();
        } else {
            showNoteDialog(entryId);

        }
    }

    /**
     * A horizontal fling that starts in the left third and moves right by more than an eighth of
     * the width raises historyPosition by one and loads that history item. One that starts in the
     * right third and moves left lowers it by one. With a width of 800, a start below x 266 and a
     * move over 100 pixels count. The event is never consumed.
     */
    private class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent secondEvent, float velocityX, float velocityY) {
            DictionaryManager settings = ((MainActivity) getActivity()).getSettings();
            if (!settings.getBoolPref("enableSwipe")) return false;
            float deltaY = secondEvent.getY() - downEvent.getY();
            float deltaX = secondEvent.getX() - downEvent.getX();
            if (Math.abs(deltaX) > Math.abs(deltaY)) {
                if (downEvent.getX() < webView.getWidth() / 3 && deltaX > webView.getWidth() / 8) {
                    ArrayList<JSONObject> hist = settings.getHistory();
                    // A right swipe needs an item at historyPosition + 1; a left swipe stops at 0.
                    if (hist == null || hist.size() <= historyPosition + 1) return false;
                    try {
                        JSONObject entry = hist.get(++historyPosition);
                        loadUri(BookmarkFragment.buildEntryUri(settings, BookmarkFragment.parseItem(settings, entry)).build());
                    } catch (Exception e) {

                    }
                } else if (downEvent.getX() > webView.getWidth() * 2 / 3 && deltaX < -webView.getWidth() / 8) {
                    ArrayList<JSONObject> hist = settings.getHistory();
                    if (hist == null || historyPosition <= 0 || hist.size() <= historyPosition - 1)
                        return false;
                    try {
                        JSONObject entry = hist.get(--historyPosition);
                        loadUri(BookmarkFragment.buildEntryUri(settings, BookmarkFragment.parseItem(settings, entry)).build());
                    } catch (Exception e) {

                    }
                }
            }
            return false;
        }
    }

    /**
     * onScaleBegin records the font size and returns false when pinchResize is off, which makes
     * the detector skip the rest of the gesture. During the gesture the preference is set to start
     * × factor, clamped to 40..300 (100 × 1.37 gives 137), and shown in a bubble. onScaleEnd saves
     * the last value, closes the bubble and reloads so buildFontSizeCss applies it.
     */
    private class FontScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        int startFontSize;
        TextView fontBubble;
        PopupWindow fontBubbleMenu;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            DictionaryManager settings = ((MainActivity) getActivity()).getSettings();
            if (settings == null) return false;
            applyFontSize(settings, detector);
            showFontBubble(settings);
            return false;
        }

        private void showFontBubble(DictionaryManager settings) {
            // The bubble view and its popup are created once and reused; their colours follow the
            // theme at the time they are created.
            if (fontBubble == null) {
                fontBubble = new TextView(getActivity());
                int padding = getResources().getDimensionPixelSize(R.dimen.bubble_margin);
                fontBubble.setPadding(padding, padding, padding, padding);
                fontBubble.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                if (settings.getIntPref("backgroundColor") == 2) {
                    fontBubble.setTextColor(Color.WHITE);
                    fontBubble.setBackgroundColor(0xFF333333);
                } else {
                    fontBubble.setBackgroundColor(Color.LTGRAY);
                    fontBubble.setTextColor(Color.BLACK);
                }
            }
            if (fontBubbleMenu == null) {
                fontBubbleMenu = new PopupWindow(fontBubble, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
            }
            fontBubble.setText(String.format("Font %d%%",
                settings.getIntPref("fontSize")));
            fontBubbleMenu.showAtLocation(webView, Gravity.CENTER, 0, 0);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            DictionaryManager settings = ((MainActivity) getActivity()).getSettings();
            if (settings == null) return false;
            if (!settings.getBoolPref("pinchResize")) return false;
            startFontSize = settings.getIntPref("fontSize");
            showFontBubble(settings);
            return true;
        }

        private void applyFontSize(DictionaryManager settings, ScaleGestureDetector detector) {
            // The product is truncated, so 100 × 0.996 gives 99.
            int newSize = (int) (startFontSize * detector.getScaleFactor());
            if (newSize < 40) newSize = 40;
            else if (newSize > 300) newSize = 300;
            settings.setIntPref("fontSize", newSize);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            DictionaryManager settings = ((MainActivity) getActivity()).getSettings();
            if (settings == null) return;
            applyFontSize(settings, detector);
            fontBubbleMenu.dismiss();
            super.onScaleEnd(detector);
            loadUri(currentUri);
        }
    }
}
