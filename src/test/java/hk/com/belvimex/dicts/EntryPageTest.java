/*
 * Opens dictionary entries through the real search flow and checks what the entry fragment's
 * WebViewClient serves and how it handles next-entry, cross-reference, box, audio and
 * subscriber-only links, plus the bookmarking star. open builds the databases, starts the app,
 * searches and taps through to an entry, and leaves web and client pointing at the new entry's
 * WebView. page and modal then pull the served XML by calling shouldInterceptRequest with the last
 * loaded URL. await polls with looper idles because searches and audio finish off the main thread.
 */
package hk.com.belvimex.dicts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EntryPageTest {
    /**
     * Set by open and used by every later step, so each test calls open first.
     */
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;

    @Test
    public void anEntryOpenedFromASearchResultShowsItsTextGoesOnToTheNextAndIsStarred() throws Exception {
        open("apple");
        String page = page();
        assertTrue(page, page.contains("<h>apple</h><def>a round fruit</def>"));
        assertTrue(page.contains("href=\"https://dict/cssfiles/background-white.css\"") && page.contains("href=\"https://dict/cssfiles/font-tc.css\""));
        assertEquals("h { color: blue }", read(client.shouldInterceptRequest(web, TestData.request("https://dict/cssfiles/dict9.css"))));

        // nextentryint: moves to the entry with the next uid, here from apple, uid 1, to apricot,
        // uid 2.
        client.shouldOverrideUrlLoading(web, "nextentryint:");
        ShadowLooper.idleMainLooper();
        assertTrue(page().contains("<h>apricot</h><def>an orange fruit</def>"));

        ActionMenuItemView star = activity.findViewById(R.id.main_star);
        // The first click bookmarks the entry at once: it saves entry apricot_e under the name
        // apricot, shows a toast and switches to the filled white star.
        star.performClick();
        String saved = new String(Files.readAllBytes(new File(activity.getFilesDir(), "bookmarks.json").toPath()));
        assertTrue(saved, saved.contains("\"entry\":\"apricot_e\"") && saved.contains("\"name\":\"apricot\""));
        assertEquals(activity.getString(R.string.dict_bookaddedtoast), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_star_white_24dp, shadowOf(star.getItemData().getIcon()).getCreatedFromResId());

        // a note added from the star's dialog, then deleted there: the bookmark stays
        star.performClick();
        // A click on a starred entry opens a dialog titled with the headword, and its positive
        // button opens the notes editor.
        TestData.dialog("apricot").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog edit = TestData.dialog(activity.getString(R.string.book_notes));
        ((EditText) shadowOf(edit).getView()).setText("ripe");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        star.performClick();
        // The dialog now shows the note ripe, and its neutral button deletes the note only, so the
        // bookmark and its star stay.
        TestData.dialog("ripe").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        saved = new String(Files.readAllBytes(new File(activity.getFilesDir(), "bookmarks.json").toPath()));
        String bookmarks = new JSONObject(saved).getJSONObject("bookmarks").toString();
        // Only the bookmarks section is searched for ripe, so text elsewhere in the file cannot
        // affect the check.
        assertTrue(saved, bookmarks.contains("\"entry\":\"apricot_e\"") && !bookmarks.contains("ripe"));
        assertEquals(R.drawable.ic_star_white_24dp, shadowOf(star.getItemData().getIcon()).getCreatedFromResId());
    }

    @Test
    public void boxLinksListEachBoxAndOpenItAndASubscriberOnlyLinkStaysOnThePage() throws Exception {
        open("apple");
        String page = page();
        // The e_id list "u1; u2" becomes one list item per box before the end tag. u2 is the vocab
        // box and is linked as oupshowbox:1, so box indexes count from 0.
        assertTrue(page, page.contains("</unbox-list-item><unbox-list-item type=\"vocab\"><xhtml:a href=\"oupshowbox:1\"") && page.contains("</unbox-list-item><end/>"));
        client.shouldOverrideUrlLoading(web, "oupshowbox:1");
        assertTrue(modal().contains("<unbox>WORDS FOR APPLES</unbox>"));
        // An xid link inside the open box switches it to the u1 grammar box.
        client.shouldOverrideUrlLoading(web, "xid:u1");
        assertTrue(modal().contains("<unbox>GRAMMAR OF APPLES</unbox>"));

        // the WebView must not load the link itself (an error page in place of the entry)
        assertTrue(client.shouldOverrideUrlLoading(web, "xid:cherry_e"));
        assertTrue(TestData.dialog(activity.getString(R.string.subscriber_only_title)) != null);
    }

    /** The page of the box shown over the entry, as its own client serves it. */
    private String modal() throws Exception {
        // The box fragment lives in the entry fragment's child manager under R.id.modal, and it
        // has its own WebView and client.
        ShadowLooper.idleMainLooper();
        WebView box = activity.searchFragment.entryFragment.getChildFragmentManager().findFragmentById(R.id.modal).getView().findViewById(R.id.webview);
        return read(shadowOf(box).getWebViewClient().shouldInterceptRequest(box, TestData.request(shadowOf(box).getLastLoadedUrl())));
    }

    @Test
    public void aCrossReferenceOpensItsTargetEntry() throws Exception {
        open("apple");
        page();
        // A cross-reference link names the target by headword.
        client.shouldOverrideUrlLoading(web, "x:banana");
        ShadowLooper.idleMainLooper();
        assertTrue(page().contains("<h>banana</h><def>a long yellow fruit</def>"));
        // the next entry is for subscribers only: the dialog, and the WebView left on banana
        assertTrue(client.shouldOverrideUrlLoading(web, "nextentryint:"));
        assertTrue(TestData.dialog(activity.getString(R.string.subscriber_only_title)) != null);
    }

    @Test
    public void audioIsServedWithoutItsKeyAndReadFromThePatchFileWithIt() throws Exception {
        // The one-element array lets the create listener hand the created player out of the
        // lambda.
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // the data source names the bytes of the file the player was given
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try { return new String(new FileInputStream(fd).readAllBytes(), StandardCharsets.UTF_8); } catch (Exception e) { return e.toString(); }
        });
        open("apple");
        page();
        File folder = Files.createTempDirectory("audio").toFile();
        // Only apple__us_1.mp3 is put in the server's folder, so a request for apple__gb_1 made
        // without the audio key ends in the not-connected dialog.
        Files.write(new File(folder, "apple__us_1.mp3").toPath(), "SERVED APPLE".getBytes());
        HttpServer server = StandInServer.start(8765, folder);
        try {
            client.shouldOverrideUrlLoading(web, "a:apple__us_1.mp3");
            await(() -> playing(player[0], "SERVED APPLE"));
            client.shouldOverrideUrlLoading(web, "a:apple__gb_1.mp3");
            await(() -> TestData.dialog(activity.getString(R.string.audio_notconnected)) != null);
        } finally {
            // The server is stopped in finally so that port 8765 is freed even when an await
            // fails.
            server.stop(0);
        }
        // Once the audio key is stored, the gb clip is read from the audio table and decrypted,
        // which yields AUDIO OF APPLE.
        TestData.putKeys(activity.getSettings(), "audio");
        client.shouldOverrideUrlLoading(web, "a:apple__gb_1.mp3");
        await(() -> playing(player[0], "AUDIO OF APPLE"));
    }

    private static boolean playing(MediaPlayer player, String bytes) {
        // True only once the player has started and its data source is the file whose bytes read
        // as the given text, through the descriptor transform set above.
        return player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED && DataSource.toDataSource(bytes).equals(shadowOf(player).getDataSource());
    }

    /** Four entries (the last for subscribers only), two boxes, a stylesheet and a clip; the app started with the key; the word searched, its suggestion and result tapped. */
    private void open(String word) throws Exception {
        // dbs[0] holds the index, the entries and the boxes, and dbs[1] holds resources and audio.
        SQLiteDatabase[] dbs = TestData.obbFiles();
        dbs[0].execSQL("INSERT INTO oalecd9__properties VALUES ('idoffset', 0)");
        entry(dbs[0], 1, "apple", "<h>apple</h><def>a round fruit</def><xhtml:a href=\"x:banana\">banana</xhtml:a><unboxlink e_id=\"u1; u2\"/><end/>");
        entry(dbs[0], 2, "apricot", "<h>apricot</h><def>an orange fruit</def>");
        entry(dbs[0], 3, "banana", "<h>banana</h><def>a long yellow fruit</def>");
        entry(dbs[0], 4, "cherry", "<h>cherry</h>");
        // cherry, uid 4, is marked subscriber-only, so reaching it must raise the subscriber
        // dialog instead of loading.
        dbs[0].execSQL("UPDATE oalecd9__entries_tc SET subs_only = 1 WHERE id = 'cherry_e'");
        for (String[] box : new String[][] {{"u1", "grammar", "GRAMMAR OF APPLES"}, {"u2", "vocab", "WORDS FOR APPLES"}}) {
            // Each box row holds its id twice, then its type, then its encrypted body.
            dbs[0].execSQL("INSERT INTO oalecd9__unbox_tc VALUES (?, ?, ?, ?)", new Object[] {box[0], box[0], box[1], TestData.encrypt(("<unbox>" + box[2] + "</unbox>").getBytes(), ByteOrder.LITTLE_ENDIAN)});
        }
        dbs[1].execSQL("INSERT INTO resources VALUES ('cssfiles/dict9.css', ?)", new Object[] {"h { color: blue }".getBytes()});
        byte[] clip = TestData.encrypt("AUDIO OF APPLE".getBytes(), ByteOrder.BIG_ENDIAN);
        // The clip is encrypted big-endian, unlike the entry bodies, and is stored with its byte
        // length.
        dbs[1].execSQL("INSERT INTO audio VALUES ('apple__gb_1', 'apple', ?, ?)", new Object[] {clip, clip.length});
        for (SQLiteDatabase db : dbs) db.close();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("oa9_alert_shown_12", true).commit();
        activity = TestData.start();
        // Any dialogs shown at startup are dismissed so that later TestData.dialog lookups find
        // only the dialogs a step raised.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
        TestData.putKeys(activity.getSettings(), "oalecd9");
        // Keeps the fragment shown before the search, so the wait below can tell when a new entry
        // fragment has replaced it.
        DictEntryFragment start = activity.searchFragment.entryFragment;
        activity.searchWord(word, false);
        View list = activity.findViewById(R.id.list);
        // Taps the suggestion row showing the word as soon as it appears. Then it waits for result
        // rows with dict_item_main_text and taps the row showing the word again.
        await(() -> tap(list, word));
        await(() -> list.findViewById(R.id.dict_item_main_text) != null);
        tap(list, word);
        await(() -> activity.searchFragment.entryFragment != start && activity.searchFragment.entryFragment.getView() != null);
        web = activity.searchFragment.entryFragment.getView().findViewById(R.id.webview);
        client = shadowOf(web).getWebViewClient();
    }

    private static void entry(SQLiteDatabase db, int uid, String word, String body) throws Exception {
        // Links a headword index row, an entries_tc row with id word_e, the encrypted body and
        // subs_only 0, and a word-form row, all through the uid.
        db.execSQL("INSERT INTO oalecd9__hw_index(id, norm, type, iform, uid, pos) VALUES (?, ?, 'h', ?, ?, 'noun')", new Object[] {uid, word, word, uid});
        db.execSQL("INSERT INTO oalecd9__entries_tc VALUES (?, ?, ?, 0)", new Object[] {word + "_e", uid, TestData.encrypt(body.getBytes(StandardCharsets.UTF_8), ByteOrder.LITTLE_ENDIAN)});
        db.execSQL("INSERT INTO all_iforms(iform, norm, oalecd9) VALUES (?, ?, 1)", new Object[] {word, word});
    }

    /** The engine's part: the page the WebView was told to load, as the fragment's client serves it. */
    private String page() throws Exception {
        ShadowLooper.idleMainLooper();
        WebResourceResponse response = client.shouldInterceptRequest(web, TestData.request(shadowOf(web).getLastLoadedUrl()));
        // Entry pages are served as application/xml.
        assertEquals("application/xml", response.getMimeType());
        return read(response);
    }

    private static String read(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }


    /** Taps the row showing the text, if one shows it. */
    private static boolean tap(View view, String text) {
        // Climbs from the matching TextView to the nearest ancestor with a click listener and
        // clicks it. Returns false when no text matches, so that await retries.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            while (!view.hasOnClickListeners()) view = (View) view.getParent();
            return view.performClick();
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Runs up to 100 rounds of a 100 ms sleep plus a main-looper idle, about ten seconds. The
        // final assertion makes a timeout fail with the condition still false.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
