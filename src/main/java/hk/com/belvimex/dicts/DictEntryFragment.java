package hk.com.belvimex.dicts;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.icu.text.Normalizer2;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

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

/**
 * Shows one dictionary entry in a WebView. Pages and assets are served from DictionaryManager by
 * the client below, and in-page link schemes are turned into app navigation.
 */
public class DictEntryFragment extends Fragment
{
    private String lastAnchor = null;
    private boolean loaded;
    private int audioAutoPlay;
    private ArrayList<ProductInfo> entries;
    private ArrayList<BookmarkItem> entries2;
    private int entryIndex;
    boolean hasHighlight;
    private WebView webView;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private boolean isLoaded;
    private boolean pendingScroll;
    private String imagePath;
    private LinearLayout azBar;
    PopupWindow helpPopup;
    int entryIndexHint;
    int popupY;
    private MenuItem backMenuItem;
    private String lastEntryId;
    private MenuItem forwardMenuItem;
    private MenuItem listItem;
    private MenuItem menuHistory;
    private MenuItem backMenuItem2;
    private MenuItem copyItem;
    private MenuItem copyMenuItem;
    private Uri currentUri;
    private boolean hasPhrasalVerbs;
    private boolean isVisible;
    private int scrollOffset;
    private String forceTitle;
    private String currentEntry;
    private String headword;
    private String currentDictId;
    private boolean fromSearch;
    private String dictId;
    private String highlightType;
    private String highlightId;
    private String addlHighlight;
    private String addlHighlightSub;
    private int entryPosition;
    private int fthzJumpIndex;
    private boolean skeletonMode;

    private ArrayList<MenuItem> menuItems = new ArrayList<>();

    private Handler handler = new Handler();

    boolean isNavigating = false;
    private int listPosition = 0;
    private boolean isBackNavigation = false;

    private ArrayList<Uri> linkUris = new ArrayList<>();
    private ArrayList<String> boxTypes = new ArrayList<>();
    private ArrayList<String> boxTitles = new ArrayList<>();
    private ArrayList<String> boxIds = new ArrayList<>();
    private ArrayList<String> boxLabels = new ArrayList<>();

    /**
     * Serves every page and asset from local dictionary data and turns custom link schemes into
     * app actions. No request is meant to reach the network except http/https links, which go to
     * an external viewer.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        private HashMap<String, InputStream> cachedWebResourcesMap = new HashMap<>();

        // Every id-blk whose eid matches is scrolled to and marked highlight='y'; all others get
        // 'n', so an earlier highlight is cleared. There is no break, so if several match, the
        // last one decides the scroll position.
        public void scrollToIdBlock(String eid) {

            String jsonScript = String.format("{\n" +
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
            webView.evaluateJavascript(jsonScript, null);
        }

        // Same as scrollToIdBlock but for pv-blk elements.
        public void scrollToPvBlock(String eid) {
            String jsonScript = String.format("{\n" +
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

            webView.evaluateJavascript(jsonScript, null);
        }

        // Scrolls to the first sl-g-blk whose sl attribute matches and stops there. Highlight
        // attributes are left unchanged.
        public void scrollToSlBlock(String sl) {
            String jsonScript = String.format("{\n" +
                    "                            var highlights = document.getElementsByTagName(\"sl-g-blk\");\n" +
                    "                            for (var i = 0; i < highlights.length; i++) {\n" +
                    "                            if(highlights[i].getAttribute('sl') === '%s'){\n" +
                    "                                highlights[i].scrollIntoView(true);\n" +
                    "                                break;\n" +
                    "                            }\n" +
                    "                            }}", sl);
            webView.evaluateJavascript(jsonScript, null);
        }


        // Scrolls to the first sh element with a matching id and leaves highlights unchanged.
        public void scrollToShBlock(String id) {
            String jsonScript = String.format("{\n" +
                    "                            var highlights = document.getElementsByTagName(\"sh\");\n" +
                    "                            for (var i = 0; i < highlights.length; i++) {\n" +
                    "                            if(highlights[i].getAttribute('id') === '%s'){\n" +
                    "                            highlights[i].scrollIntoView(true);\n" +
                    "                            break;\n" +
                    "                            }\n" +
                    "                            }}", id);
            webView.evaluateJavascript(jsonScript, null);
        }

        // An empty page is returned instead of null. A null response lets the WebView load the URL
        // itself.
        WebResourceResponse blankResponse() {
            byte[] err = "<html><body></body></html>".getBytes();
            ByteArrayInputStream bis = new ByteArrayInputStream(err);
            return new WebResourceResponse("text/html", "utf-8", bis);
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            // Posted to the handler so the work runs after the current WebView callback has
            // returned.
            handler.post(new Runnable() {
                @Override
                public void run() {


                    final String js = getTagScript();
                    view.evaluateJavascript(js, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {

                        }
                    });
                    // A saved scroll position is applied once, then reset so later page loads
                    // start at the top.
                    if (scrollOffset > 0) {
                        view.scrollTo(0, scrollOffset);
                        scrollOffset = 0;
                    }
                    updateNoteIcon();
                    refreshAllTagStates();
                    updateThemeIcon();

                    // Plaintext hits with a valid jump index go to that fthzmark. Other highlight
                    // types go to the first highlight. Additional highlights are only scrolled to
                    // in obedec.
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

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // A detached fragment has no activity to reach the dictionary data, so nothing is
            // served.
            if (getActivity() == null) {
                return blankResponse();
            }

            DictionaryManager dictionaryManager = ((MainActivity) getActivity()).getSettings();
            if (dictionaryManager == null) {
                return blankResponse();
            }

            Uri requestUri = request.getUrl();
            String path = requestUri.getPath();
            // With no active dictionaries, entry host requests are redirected to bundled pages. An
            // empty path or "/" shows the welcome page; any other path is looked up under
            // /reference.
            if (requestUri.getHost() != null && requestUri.getHost().equals("e") && dictionaryManager.activeDicts.length == 0) {
                if (path.length() <= 1) {
                    requestUri = Uri.parse(getString(R.string.welcome_path));
                    path = requestUri.getPath();
                } else {
                    path = "/reference" + path;
                }
            }
            // Favicon requests get an image response with no data.
            if (path != null && path.endsWith("/favicon.ico")) {
                try {
                    return new WebResourceResponse("image/png", null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            // Entry page request. It is looked up by entryuid, or else by entryidstring. In
            // oalecd9, an entryidstring with no uid is retried through its eid.
            if (requestUri.getHost() != null && requestUri.getHost().equals("e") && path.equals("/")) {
                // Query arguments are parsed before the body is built, since the page build may
                // depend on them.
                parseArguments(request.getUrl());
                try {
                    String dictid = request.getUrl().getQueryParameter("dictid");
                    String uid;
                    int uidInt;
                    if (request.getUrl().getQueryParameter("entryuid") != null) {
                        uidInt = Integer.parseInt(request.getUrl().getQueryParameter("entryuid"));
                    } else if (request.getUrl().getQueryParameter("entryidstring") != null) {
                        uidInt = dictionaryManager.getUidOfEntry(dictid, request.getUrl().getQueryParameter("entryidstring"));
                        if (uidInt < 0 && dictid.equals("oalecd9")) {
                            String eid = dictionaryManager.getEid(dictid, request.getUrl().getQueryParameter("entryidstring"));
                            if (eid != null) {
                                uidInt = dictionaryManager.getUidOfEntry(dictid, eid);
                            }

                        }
                    } else {
                        // With neither an entryuid nor an entryidstring there is nothing to show,
                        // so the page is an empty text body.
                        ByteArrayInputStream bis = new ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8.name()));
                        return new WebResourceResponse("text/plain", "utf-8", bis);
                    }
                    String entryXml[] = dictionaryManager.getEntryBody(dictid, uidInt);
                    if (entryXml == null) {
                        ByteArrayInputStream bis = new ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8.name()));
                        return new WebResourceResponse("text/plain", "utf-8", bis);
                    }
                    // getEntryBody returns the uid at [0] and the headword at [1].
                    uid = entryXml[0];
                    headword = entryXml[1];
                    currentDictId = dictid;
                    final String body = buildEntryXml(uid);


                    // History is only recorded when the link asked for it, and only once a
                    // headword and current entry are known.
                    if (request.getUrl().getQueryParameter("add_to_history") != null) {
                        if (headword != null && currentEntry != null) {
                            dictionaryManager.addHistory(dictId, headword, currentEntry);
                        }
                    }

                    // The body is encoded as UTF-8 to match the encoding declared in the response.
                    ByteArrayInputStream bis = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8.name()));
                    return new WebResourceResponse("application/xml", "utf-8", bis);
                } catch (Exception e) {

                    e.printStackTrace();
                    return blankResponse();
                }
            }
            // Unboxed section page. Headword and current dictionary are cleared because this page
            // is not a dictionary entry.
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
                    headword = null;
                    currentDictId = null;
                    ByteArrayInputStream bis = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8.name()));
                    return new WebResourceResponse("application/xml", "utf-8", bis);
                } catch (Exception e) {

                    return blankResponse();
                }
            }
            if (path != null) {
                // These stylesheets and the script are generated, not read from the dictionary.
                // fontface2.css is always empty. The font file depends on simpChars. bgcolor.css
                // is only non-empty for backgroundColor 1.
                if (path.equals("/fontface1.css") || path.equals("/fontface2.css") || path.equals("/oadict.js") || path.equals("/refabbroverride1.css") || path.equals("/refabbroverride2.css") || path.endsWith("bgcolor.css")) {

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
                    // Uses the platform default charset, while the response declares utf-8.
                    final byte[] cachedWebResource = body.getBytes();
                    ByteArrayInputStream bis = new ByteArrayInputStream(cachedWebResource);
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
                    WebResourceResponse response = new WebResourceResponse(mimeType, "utf-8", bis);
                    // Web fonts are subject to cross-origin checks, so font responses carry a
                    // wildcard Access-Control-Allow-Origin header.
                    if (path.endsWith(".ttf")) {
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Access-Control-Allow-Origin", "*");
                        response.setResponseHeaders(headers);
                    }
                    return response;

                }
                // With simplified characters on, the Chinese stylesheet has its chn_tc and chn_sc
                // class names swapped. Traditional rules then apply to simplified text and the
                // other way round.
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
                    } catch (Exception e) {

                    }
                    String content = sb.toString();
                    // The swap needs a temporary name: chn_tc becomes chn_tc_temp, then chn_sc
                    // becomes chn_tc, then chn_tc_temp becomes chn_sc. Replacing directly would
                    // merge both names into one.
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
                    InputStream fis;
                    // Fonts are stored without the /reference/css prefix, and SVGs under
                    // /cssfiles. For example, /reference/css/a.ttf is read as /a.ttf, and /b.svg
                    // as /cssfiles/b.svg.
                    if (path.endsWith(".ttf") && path.startsWith("/reference/css"))
                        path = path.replace("/reference/css", "");
                    else if (path.endsWith(".svg") && !path.startsWith("/cssfiles"))
                        path = "/cssfiles" + path;
                    fis = dictionaryManager.openResource(path);
                    // A missing resource is replaced by an empty HTML body, but the MIME type is
                    // still taken from the path.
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
            // Only non-web schemes are handled in-app. http and https links go to an external
            // viewer in the final else branch.
            if (!scheme.equals("http") && !scheme.equals("https")) {

                if (scheme.equals("mailto")) {
                    // Any mailto link opens the support email, whatever address it names.
                    SettingsFragment.sendSupportEmail(getActivity());
                }
                if (scheme.equals("file")) {
                    // Manual pages are loaded directly by the WebView.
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
                // These exact encoded URIs are remapped to fixed help topics or to the irregular
                // verbs page.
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
                    // In oalecd9 the audio key is taken from the raw URI text after "a:", still
                    // percent-encoded. Other dictionaries get the decoded scheme-specific part.
                    if (dictId.equals("oalecd9")) {
                        dictionaryManager.playAudio(dictId, uri.toString().substring(2));
                    } else {
                        dictionaryManager.playAudio(dictId, uri.getSchemeSpecificPart());
                    }
                    return true;
                } else if (scheme.startsWith("help") || scheme.equals("otherref")) {
                    // When help popups are turned off, help links are consumed and do nothing.
                    if (!dictionaryManager.getBoolPref("yesHelpPopup")) {
                        return true;
                    }

                    int index = dictionaryManager.findHelpIndex(uri.toString());
                    if (index >= 0) {
                        final String helpRef = dictionaryManager.getRef(index);
                        final String helpAnchor = dictionaryManager.getAnchor(index);
                        // With bubble text, a popup is shown, and tapping it opens the reference
                        // if there is one. Without bubble text, the reference is opened directly.
                        if (dictionaryManager.getBubbleText(index) != null) {
                            TextView popupTextView = new TextView(getActivity());
                            popupTextView.setText(dictionaryManager.getBubbleText(index));
                            int margin = getResources().getDimensionPixelSize(R.dimen.bubble_margin);
                            popupTextView.setPadding(margin, margin, margin, margin);
                            if (dictionaryManager.getIntPref("backgroundColor") == 2) {
                                popupTextView.setTextColor(Color.WHITE);
                                popupTextView.setBackgroundColor(0xFF333333);
                            } else {
                                popupTextView.setBackgroundColor(0xFFCCCCCC);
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
                            // on entryIndexHint.
                            popupTextView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            int popupWidth = popupTextView.getMeasuredWidth();
                            // Only one help popup is kept open; the previous one is dismissed
                            // first.
                            if (helpPopup != null) {
                                helpPopup.dismiss();
                            }
                            helpPopup = new PopupWindow(popupTextView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                            helpPopup.setOutsideTouchable(true);
                            TypedValue tv = new TypedValue();
                            int actionBarHeight = 0;
                            // If the action bar size cannot be resolved, the popup is placed with
                            // no vertical offset.
                            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                            helpPopup.showAtLocation(webView, Gravity.NO_GRAVITY, entryIndexHint - popupWidth / 2, popupY + actionBarHeight);
                        } else if (helpRef != null) {
                            openFileReference(helpRef, helpAnchor);
                        }
                    }
                    return true;
                } else if (scheme.equals("expandimg") || scheme.equals("img")) {
                    String imageName = uri.getSchemeSpecificPart();
                    // img names have .png appended; expandimg names are used as given.
                    loadImage(scheme.equals("img") ? imageName + ".png" : imageName);
                } else if (scheme.equals("oupshowbox")) {
                    // The number indexes the parallel box lists. An "mlt" box opens a word list;
                    // any other box type opens a modal titled by its type.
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
                    // Shadows the entryIndex field. It is a uid taken from entryPosition, or
                    // looked up from the current URI when entryPosition is 0 or less. If the
                    // lookup fails, the value is left as it was.
                    int entryIndex = entryPosition;

                    if (entryIndex <= 0) {
                        try {
                            entryIndex = dictionaryManager.getUidOfEntry(dictId, currentUri.getQueryParameter("entryidstring"));
                        } catch (Exception e) {
                        }
                    }
                    // The uid is stepped by one with the dictionary offset removed, then converted
                    // back. This gives the neighbouring entry.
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

                        // A subscriber-only neighbour shows the subscription dialog instead of
                        // loading.
                        if (dictionaryManager.isSubsOnly(dictId, dictionaryManager.getEntryId(dictId, nextEntry.width))) {
                            SearchFragment.showSubscriberDialog(getContext());
                            return false;
                        }
                        Uri.Builder nextBuilder = buildEntryUri(nextEntry);
                        nextBuilder.appendQueryParameter("add_to_history", "1");
                        listPosition = 0;
                        loadUri(nextBuilder.build());
                    } catch (Exception e) {
                    }
                    return true;
                } else if (scheme.equals("x") || scheme.equals("h") || scheme.equals("hp") ||
                        scheme.equals("f") || scheme.equals("xi") || scheme.equals("xp") || scheme.equals("d")
                        || scheme.equals("xr") || scheme.equals("xrl") || scheme.equals("xrnote") || scheme.equals("unboxxr")) {
                    // When cross-reference jumps are turned off, these links are consumed and do
                    // nothing.
                    if (!dictionaryManager.getBoolPref("yesJump")) {
                        return true;
                    }
                    String url = uri.getSchemeSpecificPart();
                    String anchor = null;
                    // Splits off an anchor. For example, "abc#def" gives url "abc" and anchor
                    // "def". A trailing "#" leaves the anchor null and keeps the "#" in url.
                    int i = url.indexOf("#");
                    if (i >= 0) {
                        i++;
                        if (i < url.length()) {
                            anchor = url.substring(i);
                            url = url.substring(0, i - 1);
                        }
                    }
                    url = url.trim();
                    // In oalecd9, a target that resolves to an eid or a positive uid is handled
                    // again as an xid link.
                    if (dictId.equals("oalecd9")) {
                        if (dictionaryManager.getEid(dictId, url) != null) {
                            return shouldOverrideUrlLoading(view, String.format("%s:%s", "xid", url));
                        } else if (dictionaryManager.getUidOfEntry(dictId, url) > 0) {
                            return shouldOverrideUrlLoading(view, String.format("%s:%s", "xid", url));
                        }
                    }
                    String key;
                    // NFD splits accented letters into a base letter plus a combining mark. The
                    // filter below then keeps only the base. For example, "café" gives the key
                    // "cafe" followed by a combining accent, and the url "cafe".
                    if (Build.VERSION.SDK_INT >= 24) {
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
                    // If nothing in the key is ASCII letters, digits, "-" or "_", the unfiltered
                    // url is kept. The NFD key is still passed on.
                    url = sb.length() > 0 ? sb.toString() : url;
                    openReference(url, key, anchor, scheme);
                    return true;
                } else if (scheme.equals("xid") || scheme.equals("xrv")) {

                    String id = uri.getSchemeSpecificPart();
                    Uri.Builder builder = new Uri.Builder();
                    builder.scheme("https");

                    // An id that resolves to an unboxed section is opened in a modal instead
                    int idNegative = 0;
                    if (dictId.equals("oalecd9") || dictId.equals("oad")) {
                        DictionaryManager.UnboxedEntry unboxedEntry = dictionaryManager.getUnboxed(dictId, id, 0);
                        if (unboxedEntry != null) {
                            idNegative = 1;
                        }
                    }

                    // xrv ids have their hyphens removed and get a suffix: "_e" if that form maps
                    // to an entry, otherwise "_pos_v". For example, "ab-c" becomes "abc_e" or
                    // "abc_pos_v". These links do not add to history.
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
                    // Ids containing "_un_", or ones found as unboxed sections, open as a modal
                    // and not as an entry page.
                    if (id.contains("_un_") || idNegative == 1) {
                        builder.path("/ub");
                        builder.appendQueryParameter("dictid", dictId);
                        builder.appendQueryParameter("unboxid", id);
                        openModal(builder.build(), getSectionTitle("unbox", skeletonMode, dictionaryManager));
                        return true;
                    } else if (dictionaryManager.isSubsOnly(dictId, id)) {
                        SearchFragment.showSubscriberDialog(getContext());
                        return false;
                    } else {
                        String entryIdString = id;
                        String subHeadwordEntryId[] = null;
                        boolean foundNegative = false;
                        // In oalecd9, an id with an eid is loaded as that entry, with the original
                        // id highlighted as e_id.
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
                            subHeadwordEntryId = dictionaryManager.getSubentry(dictId, entryIdString);

                            // In oid, an "_e" id with no subentry is swapped for its "_1" form;
                            // for example, "foo_e" becomes "foo_1". In other dictionaries, an "_e"
                            // id with no entry is retried without the suffix, and the link is
                            // dropped if that also fails.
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


                            // In obedec, if no body is found, the id is retried with a leading
                            // underscore. If that also has no body, its subentry is tried.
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
                        // A subentry lookup returns the parent entry id at [0] and the element
                        // type at [1]. The parent is loaded with the subentry id highlighted. Some
                        // dictionaries use short highlight types: id-blk becomes id, dr-g becomes
                        // dr, and pv-blk becomes pv.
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

                        // Evaluated as (host is e and the host check passes) or not fromSearch. In
                        // that case the current view is reused and the entry lists are dropped.
                        // Otherwise a new fragment is pushed on the back stack.
                        if (currentUri.getHost() != null && currentUri.getHost().equals("e") || !fromSearch) {
                            builder.appendQueryParameter("add_to_history", "true");
                            listPosition = 0;
                            entries = null;
                            entries2 = null;
                            DictEntryFragment target;

                            // A nested entry fragment removes itself and loads the link in its
                            // parent.
                            if (getParentFragment() instanceof DictEntryFragment) {
                                removeSelf();
                                target = (DictEntryFragment) getParentFragment();
                            } else {
                                target = DictEntryFragment.this;
                            }

                            target.loadUri(builder.build());

                            return true;
                        } else {
                            Fragment newChild = newInstance(builder.build());
                            // sepxref marks a fragment opened as a separate cross-reference.
                            newChild.getArguments().putBoolean("sepxref", true);
                            FragmentManager childFragmentManager = getFragmentManager();
                            FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
                            fragmentTransaction.replace(R.id.content, newChild);
                            // Added to the back stack so Back returns to the previous entry.
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                            return true;
                        }
                    }

                } else if (scheme.equals("addexample")) {
                    // Each add* scheme passes the tag name of the element to fetch: x, pv, id,
                    // dr-g or sh.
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
                    String sl_id = uri.getSchemeSpecificPart();
                    scrollToSlBlock(sl_id);
                    return true;
                } else if (scheme.equals("sh")) {
                    String sl_id = uri.getSchemeSpecificPart();
                    scrollToShBlock(sl_id);
                    return true;
                } else if (scheme.equals("morecolloc")) {
                    SearchResultsFragment srf = new SearchResultsFragment();
                    Bundle args = new Bundle();
                    args.putBoolean("modal", true);
                    args.putString("child_colloc_dict", dictId);
                    // The collocation list is built from the current entry position. Picking a
                    // result loads it in this fragment and adds it to history.
                    args.putString("child_colloc_word", dictionaryManager.getIForm(dictId, entryPosition));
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
                            listPosition = 0;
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
                    // id links only scroll within the page in oid, and pv links only in opvd. In
                    // other dictionaries they fall through and are consumed.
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

                // Web links are handed to the system so an external app opens them.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(urlue));
                startActivity(intent);

                return true;
            }
            // Any unmatched custom scheme is consumed so the WebView never tries to load it.
            return true;
        }
    };



}
