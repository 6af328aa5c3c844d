package hk.com.belvimex.dicts;

import android.net.Uri;
import android.os.Bundle;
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
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;

import org.json.JSONObject;

public class DictEntryFragment extends androidx.fragment.app.Fragment {
    boolean hasHighlight;
    int entryIndexHint;
    int popupY;
    PopupWindow popupWindow;
    private String dictId, forceTitle;
    private static final String ARG_URI = "uri";
    private static final String ARG_MODAL = "modal";
    private static final String ARG_NO_SWIPE = "no_swipe";
    private static final String ARG_DICT_ID = "dictid";
    private static final String ARG_SEPXREF = "sepxref";
    private static final String ARG_FORCE_TITLE = "force_title";
    private static final String ARG_NO_DONE = "no_done";
    private String currentDictId, currentEntry, headword;
    private Uri currentUri;
    private boolean isLoaded, isVisible;
    private boolean pendingScroll;
    private ArrayList<ListEntry> entryList;
    private int entryIndex;
    private WebView webView;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private LinearLayout azBar;
    private int scrollOffset;
    private boolean loaded;
    private String currentText;
    private String lastEntryId;
    private MenuItem prevEntryItem, nextEntryItem, listMenuItem;
    private MenuItem myViewMenuItem, starMenuItem;
    private boolean fromSearch;
    private int position;
    private ArrayList<MenuItem> menuItems = new ArrayList<>();
    boolean isNavigating = false;
    private int listPosition = 0;
    private ArrayList<String> pendingItems = new ArrayList<>();
    private String pendingText = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            currentUri = getArguments().getParcelable(ARG_URI);
            isLoaded = getArguments().getBoolean(ARG_MODAL);
            isVisible = getArguments().getBoolean(ARG_NO_SWIPE);
            dictId = getArguments().getString(ARG_DICT_ID);
            fromSearch = getArguments().getBoolean(ARG_SEPXREF);
            forceTitle = getArguments().getString(ARG_FORCE_TITLE);
            hasHighlight = getArguments().getBoolean(ARG_NO_DONE);

        }
        setHasOptionsMenu(true);
        // Swipe navigation is only set up when neither the modal flag nor the no-swipe flag was
        // passed. Pinch scaling is set up in every case.
        if (!isLoaded && !isVisible) gestureDetector = new GestureDetector(getActivity(), new FlingListener());
        scaleDetector = new ScaleGestureDetector(getActivity(), new FontScaleListener());
        if (currentUri != null) {
            try {
                // A missing or non-"true" value gives false. The catch covers URIs that have no
                // query part to read.
                pendingScroll = Boolean.parseBoolean(currentUri.getQueryParameter("show_az"));
            } catch (Exception e) {
                pendingScroll = false;
            }
        }
        // The instance is retained across configuration changes, so fields such as azBar,
        // scrollOffset and listPosition survive view recreation.
        setRetainInstance(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        WebView.HitTestResult result = ((WebView) v).getHitTestResult();
        if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            lastEntryId = result.getExtra();
            // Drops everything up to and including the first colon of the link target, so "x:y:z"
            // becomes "y:z".
            lastEntryId = lastEntryId.replaceAll("^.*?:", "");
            menu.addSubMenu(1, 1, 1, getString(R.string.defn_searchoecd));
            menu.addSubMenu(1, 2, 2, getString(R.string.defn_searchweb));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // While the child modal fragment is resumed, it supplies the menu and this fragment adds
        // nothing.
        Fragment modalFragment = getChildFragmentManager().findFragmentById(R.id.modal);
        if (modalFragment != null && modalFragment.isResumed()) {
            return;
        }
        // In modal mode the host's items are hidden and only the modal actions are shown.
        if (isLoaded) {
            for (int index = 0; index < menu.size(); index++) {
                menu.getItem(index).setVisible(false);
            }
            inflater.inflate(R.menu.actionbar_modal_content, menu);
        } else {
            inflater.inflate(R.menu.actionbar_content_view, menu);
            prevEntryItem = menu.findItem(R.id.prev_entry);
            nextEntryItem = menu.findItem(R.id.next_entry);
            listMenuItem = menu.findItem(R.id.main_list);
            myViewMenuItem = menu.findItem(R.id.main_myview);
            starMenuItem = menu.findItem(R.id.main_star);
            updateThemeIcon();
            updateNavButtons();
            updateMenuVisibility(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = super.onOptionsItemSelected(item);
        // Done is handled only in modal mode. Other items return whatever super returned, except
        // My View, which always reports the item as handled.
        if (item.getItemId() == R.id.done && isLoaded) {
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_content, container, false);
        webView = (WebView) view.findViewById(R.id.webview);
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setDomStorageEnabled(true);
        // Image pages get built-in zoom and a wide viewport. All other pages use the touch
        // listener for swipes and pinch-to-resize the font.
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
                    // The touch-down point is recorded for later use by popups.
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        entryIndexHint = (int) motionEvent.getX();
                        popupY = (int) motionEvent.getY();
                    }
                    // Returning false lets the WebView still scroll, follow links and raise the
                    // context menu.
                    return false;
                }
            });
        }
        registerForContextMenu(webView);
        if (savedInstanceState != null) {
            scrollOffset = savedInstanceState.getInt("scroll");
        }
        // A retained azBar can still belong to the previous view. A view may have only one parent,
        // so it is detached before being added here.
        if (pendingScroll) {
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
        // The scroll position is kept on the retained instance. Clearing isNavigating makes the
        // next onResume call resetToStart again.
        scrollOffset = webView.getScrollY();
        isNavigating = false;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (forceTitle != null) {
            ((AppCompatActivity) getActivity()).y().s(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // resetToStart runs once per view lifetime, not on every resume.
        if (!isNavigating) {
            resetToStart();
            isNavigating = true;
        }
        // What is turned on here while a forced title is set is turned off again in onPause.
        if (forceTitle != null) {
            ((AppCompatActivity) getActivity()).y().s(true);
            ((AppCompatActivity) getActivity()).y().u(forceTitle);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Before the view exists webView is null, and the scroll position is then not stored.
        try {
            super.onSaveInstanceState(outState);
            outState.putInt("scroll", webView.getScrollY());
        } catch (NullPointerException e) {

        }
    }

    void fetchTagText(String eid, String tagName, final boolean showNote) {
        if (eid == null || eid.length() == 0) return;
        DictionaryManager settings = ((MainActivity) getActivity()).getSettings();
        final String bmId;
        // Each supported tag builds its bookmark id in its own way. Any other tag name does
        // nothing.
        if (tagName.equals("x")) {
            bmId = settings.makeExampleId(eid, headword);
        } else if (tagName.equals("pv")) {
            bmId = settings.makePvId(eid, headword);
        } else if (tagName.equals("id")) {
            bmId = settings.makeIdiomId(eid, headword);
        } else if (tagName.equals("dr-g")) {
            bmId = settings.makeDrId(eid, headword);
        } else if (tagName.equals("sh")) {
            bmId = settings.makeShId(eid, headword);
        } else {
            return;
        }
        String entryId = settings.findBookmarkId(bmId, currentDictId);
        String partSeparator = null;
        boolean drId = false;
        // In olect, examples take the text of the enclosing <sh> group; derived and <sh> blocks
        // are flagged when they are phrases, phrasal verbs or idioms.
        try {
            // Only olect entries are parsed here. For every other dictionary partSeparator stays
            // null and drId stays false.
            if (dictId.equals("olect") && tagName.equals("x")) {
                int uid = settings.getUidOfEntry(dictId, headword);
                String entryBody = settings.getEntryBody(dictId, uid)[0];
                int pos = entryBody.indexOf(String.format("eid=\"%s\"", eid));
                String entryHead = entryBody.substring(0, pos);
                // Takes the text of the <sh> heading in the last <sh-g> group before the example.
                // Any missing marker gives an index of -1, so substring throws; the catch below
                // then leaves partSeparator null.
                entryHead = entryHead.substring(entryHead.lastIndexOf("<sh-g"));
                entryHead = entryHead.substring(entryHead.indexOf("<sh "));
                entryHead = entryHead.substring(0, entryHead.indexOf("</sh>"));
                // Strips tags and the two IPA stress marks, so "<sh>ˈrun <b>out</b></sh>" becomes
                // "run out".
                entryHead = entryHead.replaceAll("<[^>]*>", "").replaceAll("[\u02cc\u02c8]", "");
                partSeparator = entryHead;
            } else if (dictId.equals("olect") && tagName.equals("dr-g")) {
                int uid = settings.getUidOfEntry(dictId, headword);
                String entryBody = settings.getEntryBody(dictId, uid)[0];
                int pos = entryBody.indexOf(String.format("eid=\"%s\"", eid));
                // If eid is not found, pos is -1 and substring throws. The catch below then leaves
                // drId false.
                entryBody = entryBody.substring(pos);
                entryBody = entryBody.substring(0, entryBody.indexOf("</dr-g-blk>"));
                drId = entryBody.contains("helpp:phrase")
                    || entryBody.contains("helpp:pv")
                    || entryBody.contains("helpp:id");
            } else if (dictId.equals("olect") && tagName.equals("sh")) {
                int uid = settings.getUidOfEntry(dictId, headword);
                String entryBody = settings.getEntryBody(dictId, uid)[0];
                int pos = entryBody.indexOf(String.format("eid=\"%s\"", eid));
                String entryHead = entryBody.substring(pos);
                entryHead = entryHead.substring(0, entryHead.indexOf("</sh-g>"));
                drId = entryHead.contains("helpp:phrase")
                    || entryHead.contains("helpp:pv")
                    || entryHead.contains("helpp:id");
            }
        } catch (Exception e) {

        }
        // A bookmark that already exists opens its note instead of being added a second time.
        if (entryId == null) {
            String fcn = mapTagForDict(tagName);
            // The anonymous callback can only capture final locals, so the values are copied here.
            final String lambdaEntryId = bmId;
            final boolean lambdaDrId = drId;
            final String lambdaPartSeparator = partSeparator;
            webView.evaluateJavascript(String.format("GetTagItemText(\"%s\", \"%s\")",
                fcn, eid), new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    // The value comes back JSON-encoded, so quotes are stripped below. A raw
                    // result of "(informal) make·up ◆" with its quotes ends up as "makeup".
                    s = s.replaceAll("\uD83D\uDD0A", "");
                    s = s.replaceAll("\\(\\)", "");
                    s = s.replaceAll("◆", "");
                    if (s.startsWith("\"")) s = s.substring(1);
                    if (s.endsWith("\"")) s = s.substring(0, s.length() - 1);
                    // Removing the middle dots joins the syllables back into the plain word.
                    s = s.replaceAll("[\u0387\u00b7]", "");
                    if (s.endsWith(", ")) s = s.substring(0, s.length() - 2);
                    // Removes one leading parenthesised label, such as a register note.
                    s = s.replaceAll("^ *\\([^\\)]*\\) *", "");
                    s = s.replaceAll("  +", " ");
                    s = s.trim();
                    // Removes up to three trailing parenthesised groups, so "get by (on sth) (with
                    // sth)" becomes "get by".
                    if (dictId.equals("opvd") && fcn.equals("pv")) {
                        s = s.replaceAll(" *\\([^\\)]*\\) *$", "");
                        s = s.replaceAll(" *\\([^\\)]*\\) *$", "");
                        s = s.replaceAll(" *\\([^\\)]*\\) *$", "");
                    }
                    s = s.trim();
                    settings.addBookmark(dictId, lambdaEntryId, s, lambdaPartSeparator, "root", lambdaDrId);
                    refreshTagState(tagName);
                    showBookAddedToast();
                    if (showNote) updateNoteIcon();
                }
            });


        } else {
            showNoteDialog(entryId);
        }


    }

    public void starHeadword() {


        // Nothing can be starred until a headword is known.
        if (headword == null) return;
        DictionaryManager settings = ((MainActivity) getActivity()).getSettings();
        String entryId = settings.findBookmarkId(headword, currentDictId);
        if (entryId == null) {

            boolean drId = false;
            // In olect, headwords whose part of speech is idiom, phrasal verb or phrase are
            // flagged.
            if (dictId.equals("olect")) {
                int uid = settings.getUidOfEntry(dictId, headword);
                String pos = settings.getPos(dictId, uid);
                if (pos.equals("idiom") || pos.equals("phrasal verb") || pos.equals("phrase"))
                    drId = true;
            }
            String want = currentEntry;
            settings.addBookmark(dictId, headword, want, null, "root", drId);

            updateNoteIcon();
            showBookAddedToast();
        } else {
            showNoteDialog(entryId);

        }
    }

    private class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent secondEvent, float velocityX, float velocityY) {
            DictionaryManager settings = ((MainActivity) getActivity()).getSettings();
            // Returning false leaves the gesture to the WebView.
            if (!settings.getBoolPref("enableSwipe")) return false;
            float deltaY = secondEvent.getY() - downEvent.getY();
            float deltaX = secondEvent.getX() - downEvent.getX();
            if (Math.abs(deltaX) > Math.abs(deltaY)) {
                // A right swipe must start in the left third and travel more than an eighth of the
                // width. At a width of 1080 that is x < 360 and dx > 135, using integer division.
                if (downEvent.getX() < webView.getWidth() / 3 && deltaX > webView.getWidth() / 8) {
                    ArrayList<JSONObject> hist = settings.getHistory();
                    // Moves one step further into history, provided an entry exists there.
                    if (hist == null || hist.size() <= listPosition + 1) return false;
                    try {
                        JSONObject entry = hist.get(++listPosition);
                        loadUri(BookmarkFragment.buildEntryUri(settings, BookmarkFragment.parseItem(settings, entry)).build());
                    } catch (Exception e) {

                    }
                } else if (downEvent.getX() > webView.getWidth() * 2 / 3 && deltaX < -webView.getWidth() / 8) {
                    ArrayList<JSONObject> hist = settings.getHistory();
                    // Moves one step back toward the start of history. Position 0 cannot go
                    // further back.
                    if (hist == null || listPosition <= 0 || hist.size() <= listPosition - 1)
                        return false;
                    try {
                        JSONObject entry = hist.get(--listPosition);
                        loadUri(BookmarkFragment.buildEntryUri(settings, BookmarkFragment.parseItem(settings, entry)).build());
                    } catch (Exception e) {

                    }
                }
            }
            // The fling is never consumed, so the WebView still sees the touch.
            return false;
        }
    }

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
            // The bubble and its popup are created once and then reused for later pinches.
            if (fontBubble == null) {
                fontBubble = new TextView(getActivity());
                int padding = getResources().getDimensionPixelSize(R.dimen.bubble_margin);
                fontBubble.setPadding(padding, padding, padding, padding);
                fontBubble.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                // A backgroundColor value of 2 gets white text on dark grey. Every other value
                // gets black text on light grey.
                if (settings.getIntPref("backgroundColor") == 2) {
                    fontBubble.setTextColor(0xFFFFFFFF);
                    fontBubble.setBackgroundColor(0xFF333333);
                } else {
                    fontBubble.setBackgroundColor(0xFFCCCCCC);
                    fontBubble.setTextColor(0xFF000000);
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
            // Returning false here means the detector sends no further scale events for this
            // pinch.
            if (!settings.getBoolPref("pinchResize")) return false;
            // The scale factor is applied to the size captured at the start of the pinch.
            startFontSize = settings.getIntPref("fontSize");
            showFontBubble(settings);
            return true;
        }

        private void applyFontSize(DictionaryManager settings, ScaleGestureDetector detector) {
            int newSize = (int) (startFontSize * detector.getScaleFactor());
            // The size is clamped to 40–300 percent. For example, 100 at a factor of 0.3 becomes
            // 40.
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
            // The page is reloaded so the new font size takes effect.
            loadUri(currentUri);
        }
    }


}
