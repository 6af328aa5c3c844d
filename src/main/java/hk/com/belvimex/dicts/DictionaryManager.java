/*
 * Runs a dictionary app's data layer. It opens a read-only dictionary database and a resource
 * database, searches headword, full-text and Han-character indexes into lists of ResultsBlock, and
 * decrypts and inflates entry bodies and audio using per-dictionary keys. It keeps bookmarks,
 * folders, history and word statuses as in-memory JSON objects that are written whole to
 * bookmarks.json. License data comes from keydata.json or a server reply, and verifyLicense turns
 * it into keyMap, which decides both which dictionaries become activeDicts and which entries can
 * be decrypted. Play Billing purchases and server syncs go through runWhenBillingReady and
 * ServerSyncTask, and server replies loop back into verifyLicense. openDatabases must succeed
 * before any query method is used.
 */
package hk.com.belvimex.dicts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.graphics.Typeface;
import android.icu.text.Normalizer2;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.iid.InstanceID;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the billing client's purchases listener in the constructor, so every purchase flow
 * result arrives in onPurchasesUpdated, which forwards the order ids to syncPurchases.
 */
public class DictionaryManager implements PurchasesUpdatedListener {
    /**
     * Bookmark objects keyed by their "book_" id; each holds entry, parent, sort, date, dict and
     * name, plus optional note, force_parent_name and force_phrase.
     */
    private JSONObject bookmarks;
    private JSONObject folders;
    /**
     * Folder objects are keyed by their "folder_" id, plus the special "folder_root_settings"
     * record that stores root display settings. History objects are keyed by their "hist_" id.
     */
    private JSONObject history;
    /**
     * License record loaded from keydata.json or replaced by a server reply; verifyLicense derives
     * all key state from it and saveKeyData persists it.
     */
    private JSONObject keyData;
    /**
     * Learning status per word, keyed "word_" plus the word id after stripNgMarker; a missing key
     * means uncategorized.
     */
    private JSONObject wordStatus;
    private ArrayList<JSONObject> historyList;
    /**
     * childIndex maps a parent id ("root" for the top level) to its folders and bookmarks sorted
     * by "sort", and entryIndex maps dict + "_" + entry to a bookmark id. Both are lazy caches: a
     * null value means buildIndexes rebuilds it on the next call.
     */
    private HashMap<String, ArrayList<JSONObject>> childIndex;
    private HashMap<String, String> entryIndex;
    /**
     * Compiled statements created on first use and rebound on each call; they belong to dictDb and
     * are only usable while it stays open.
     */
    SQLiteStatement subsOnlyStatement, scEidStatement, tcEidStatement;
    /**
     * Coupon remembered by checkAvailablePurchases and launchPurchase so that onPurchasesUpdated
     * can send it with the purchase sync that follows.
     */
    String pendingSku;
    SQLiteDatabase dictDb, resourceDb;
    /**
     * Help records read once from the help.json resource; getHelpField indexes into this array.
     */
    JSONArray helpTypes;
    private String regKey;
    /**
     * True when keyData's "subsexpirysource" equals "play"; set only in verifyLicense.
     */
    boolean subsFromPlay;
    private boolean regkeyRegistered;
    private String expiredRegkey;
    private boolean expiredRegkeyRegistered;
    /**
     * Value read from keyData in verifyLicense. Any positive value turns off the subs-only checks,
     * and getEarliestKeyDate falls back to it (times 1000) when no key expiry is usable.
     */
    private int expiryEpoch;
    private int dirStamp;
    /**
     * keyMap maps a key id (a dictionary name or "audio") to the AES key words derived in
     * verifyLicense; a dictionary without an entry is left out of activeDicts and cannot be
     * decrypted. keyExpiries keeps every key's expiry value, including the expired keys that
     * keyMap skips.
     */
    private HashMap<String, int[]> keyMap;
    private HashMap<String, Long> keyExpiries;
    /**
     * Bound to the thread that constructs this object; billing actions, audio playback and error
     * dialogs are posted through it.
     */
    private Handler handler = new Handler();
    /**
     * Set true only when billing setup returns response code 0 and cleared on disconnect, so the
     * next runWhenBillingReady call reconnects.
     */
    boolean billingReady = false;
    /**
     * When pendingExpiredDialog is set, handleServerResponse shows the expired dialog after the
     * next server reply, but only if no dictionary is active by then.
     */
    boolean serverResponded = false;
    boolean pendingExpiredDialog = false;
    public HashSet<String> purchasedSkus = new HashSet<>();
    /**
     * iformCount counts all_iforms rows whose norm starts with a digit and cachedIformCount counts
     * all rows; getIFormAt uses the pair to rotate list positions.
     */
    private int iformCount = 0;
    private int cachedIformCount = 0;
    /**
     * keyMap entry used to decrypt audio blobs in loadAudioBytes.
     */
    private String audioKey = "audio";
    /**
     * Fixed dictionary order; idOffsets, addOffset, subtractOffset and the fallback order of the
     * sort comparators all rely on these positions.
     */
    public String[] dictNames = { "oalecd9", "oalecd8", "olect",
            "colloc", "obedec", "oid", "opvd", "oad" };
    /**
     * Dictionaries that have a key and are not disabled, in user sort order; rebuilt by
     * reloadDictionaries and empty until a license has been verified.
     */
    public String[] activeDicts = new String[0];
    /**
     * Per-dictionary "idoffset" property read by openDatabases; stays 0 for a dictionary without
     * that property.
     */
    public int[] idOffsets = new int[dictNames.length];
    /**
     * Statement caches: iform pool statements and fthz statements are keyed by dictId,
     * normStatements by dictId + "-" + field.
     */
    HashMap<String, SQLiteStatement> iformStatements = new HashMap<String, SQLiteStatement>();
    HashMap<String, SQLiteStatement> normStatements = new HashMap<String, SQLiteStatement>();
    HashMap<String, SQLiteStatement> fthzScStatements = new HashMap<String, SQLiteStatement>();
    HashMap<String, SQLiteStatement> fthzTcStatements = new HashMap<String, SQLiteStatement>();
    /**
     * One player shared by every playback; each new clip resets it, so starting another clip stops
     * the one playing.
     */
    private MediaPlayer audioPlayer = new MediaPlayer();
    /**
     * Product records from the server's array reply, keyed by "prodid".
     */
    HashMap<String, JSONObject> purchaseRecords = new HashMap<>();
    /**
     * Allows only one update sync at a time; set in syncPurchases and cleared in
     * ServerSyncTask.onPostExecute of the update task.
     */
    boolean syncInProgress = false;
    /**
     * Holds resource bytes for paths ending in "css" or "ttf", so repeated style and font loads
     * skip the database.
     */
    private HashMap<String, byte[]> audioCache = new HashMap<String, byte[]>();
    private Context context;
    private SharedPreferences prefs;
    BillingClient billingClient;
    /**
     * Order matters: preferences are prepared first, then Firebase topics, then the billing client
     * that runWhenBillingReady needs, and last loadUserData, whose verifyLicense casts context to
     * MainActivity, so context must be that activity.
     */
    public DictionaryManager(Context context) {
        this.context = context;
        this.prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // On first run the prefs.xml defaults are applied without overwriting existing values,
        // then "notnew" is stored so this happens once.
        if (!this.prefs.getBoolean("notnew", false)) {
            androidx.preference.PreferenceManager.setDefaultValues(this.context.getApplicationContext(), R.xml.prefs, false);
            this.prefs.edit().putBoolean("defaultHidePhon", false).putBoolean("notnew", true).commit();
        }
        if (this.prefs.getString("defaultInternalDict", null) == null) {
            this.prefs.edit().putString("defaultInternalDict", "none").commit();
        }
        if (this.prefs.getString("defaultExternalDict", null) == null) {
            this.prefs.edit().putString("defaultExternalDict", "oalecd8").commit();
        }
        // If an oalecd8 sort order exists but none for oalecd9, the old sort keys of four
        // dictionaries are removed so every dictionary falls back to the default order value of
        // 1000.
        if (this.prefs.getInt("dict_sort_order_oalecd8", -1234) != -1234 && this.prefs.getInt("dict_sort_order_oalecd9", -1234) == -1234) {
            this.prefs.edit().remove("dict_sort_order_oalecd8").remove("dict_sort_order_colloc").remove("dict_sort_order_olect").remove("dict_sort_order_obedec").commit();
        }
        FirebaseApp.initializeApp(context);
        // Subscribes to the topic named by the firebase_topic resource and leaves the other two of
        // "en", "sc" and "tc", so the device ends up in only one of them.
        String topic = this.context.getString(R.string.firebase_topic);
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
        if (!topic.equals("en")) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("en");
        }
        if (!topic.equals("sc")) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("sc");
        }
        if (!topic.equals("tc")) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("tc");
        }
        // Pending purchases are enabled and this object is the purchases listener; the connection
        // itself is started later by runWhenBillingReady.
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        // The first sync waits for the billing connection and passes null for all arguments, so
        // only already owned purchases are reported to the server.
        runWhenBillingReady(new Runnable() {
            @Override
            public void run() {
                syncPurchases(null, null, null);
            }
        });
        loadUserData();
    }
    /**
     * Reads a file from app-private storage and parses it; any failure, such as a missing file or
     * bad JSON, yields null, which callers treat as no saved data.
     */
    private JSONObject readJsonFile(String name) {
        try {
            FileInputStream inFile = context.openFileInput(name);
            String jsonString = DictionaryManager.readStream(inFile);
            inFile.close();
            return new JSONObject(jsonString);
        }
        catch (Exception ex) { return null; }
    }
    /**
     * The "\A" delimiter matches only at the start of input, so the whole stream comes back as one
     * token; an empty stream gives "".
     */
    static String readStream(InputStream stream) {
        Scanner s = new Scanner(stream).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
    /**
     * Prepares synonym results before merging: each entry's iform becomes its synonym iform and
     * two abbreviations are expanded, e.g. subtitle "prep." becomes "preposition"; other subtitles
     * stay as they are.
     */
    private void normalizePartOfSpeech(ResultsBlock resultsBlock) {
        for (int i = 0; i < resultsBlock.entries.size(); i++) {
            ProductInfo item = resultsBlock.entries.get(i);
            item.iform = item.synonymIform;
            if (item.subtitle.equals("prep.")) {
                item.subtitle = "preposition";
            }
            else if (item.subtitle.equals("pron.")) {
                item.subtitle = "pronoun";
            }
        }
    }
    /**
     * Loads bookmarks.json, then keydata.json; verifyLicense runs even when keydata.json is
     * missing, leaving keyMap empty and activeDicts empty.
     */
    private void loadUserData() {
        loadBookmarks();
        keyData = readJsonFile("keydata.json");
        verifyLicense();
    }
    /**
     * Produces ids such as "book_" followed by a random UUID; the prefix matters because moveItem,
     * removeFolderTree and collectFolders tell folders from bookmarks with startsWith("folder")
     * and startsWith("book").
     */
    private String generateId(String type) {
        return type + "_" + UUID.randomUUID().toString();
    }
    /**
     * Merges olect synonym hits into headword results. If the first block is not a head block, the
     * synonym head block is simply put in front. Otherwise the head block is cut down to codes sh,
     * ab, dr, if, v, pl and dv; a synonym entry with the same uid marks the existing entry merged
     * and gives it the synonym part of speech, and unmatched synonyms are appended.
     */
    private void mergeResults(ArrayList<ResultsBlock> synonymResults, ArrayList<ResultsBlock> results) {
        ResultsBlock head = null;
        if ((synonymResults != null) && (synonymResults.size() > 0)) {
            head = synonymResults.get(0);
            normalizePartOfSpeech(head);
        }
        if ((results.size() == 0) || (results.get(0).type != ResultsBlock.ResultsBlockType.ResultsBlockTypeHead)) {
            if (head != null)
                results.add(0, head);
            return;
        }
        ResultsBlock block = results.get(0);
        ArrayList<ProductInfo> filtered = new ArrayList<ProductInfo>();
        for (int i = 0; i < block.entries.size(); i++) {
            String code = block.entries.get(i).code;
            // Details are loaded for every entry, including ones dropped next, because uid,
            // selected and free used in the later steps are filled by loadEntryDetails.
            loadEntryDetails(block.entries.get(i));
            if (code.equals("sh") || code.equals("ab") || code.equals("dr") || code.equals("if") || code.equals("v") || code.equals("pl") || code.equals("dv")) {
                filtered.add(block.entries.get(i));
            }
        }
        block.entries = filtered;
        if (head == null)
            return;
        // Matching is by uid only; e.g. a synonym for uid 42 updates the head entry with uid 42
        // instead of adding a second row for it.
        for (int i = 0; i < head.entries.size(); i++) {
            boolean found = false;
            for (int j = 0; j < block.entries.size(); j++) {
                if (block.entries.get(j).uid == head.entries.get(i).uid) {
                    found = true;
                    block.entries.get(j).merged = true;
                    block.entries.get(j).subtitle = head.entries.get(i).synonymPos;
                    block.entries.get(j).synonymPos = head.entries.get(i).synonymPos;
                    break;
                }
            }
            if (!found) {
                block.entries.add(head.entries.get(i));
            }
        }
        filtered = new ArrayList<ProductInfo>();
        // Unselected, non-free dr and dv entries move to the end of the block. Walking backwards
        // keeps removal from shifting the indexes still to be visited, and add(0, ...) keeps their
        // original relative order.
        for (int i = block.entries.size() - 1; i >= 0; i--) {
            if ((block.entries.get(i).code.equals("dr") || block.entries.get(i).code.equals("dv")) && (!block.entries.get(i).selected) && (!block.entries.get(i).free)) {
                filtered.add(0, block.entries.get(i));
                block.entries.remove(i);
            }
        }
        for (int i = 0; i < filtered.size(); i++) {
            block.entries.add(filtered.get(i));
        }
    }
    /**
     * Drops the item with this id from every parent list in childIndex; the bookmarks and folders
     * objects are not touched. Each list is walked backwards so removal does not skip items.
     */
    private void removeFromIndex(String id) {
        buildIndexes();
        Iterator<String> iter = childIndex.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            ArrayList<JSONObject> children = childIndex.get(key);
            for (int i = children.size() - 1; i >= 0; i--) {
                try {
                    String childID = children.get(i).getString("id");
                    if (childID.equals(id)) {
                        children.remove(i);
                    }
                }
                catch (Exception ex) { }
            }
        }
    }
    /**
     * A null code counts as not a headword, so addResult never treats such an entry as part of the
     * leading headword run.
     */
    private boolean isHeadwordEntry(ProductInfo item) {
        if (item.code == null)
            return false;
        return (item.code.equals("h") || item.code.equals("h2") || item.code.equals("he") || item.code.equals("sh") || item.code.equals("infl"));
    }
    /**
     * Returns the last child's sort plus one, relying on each child list being sorted by
     * buildIndexes or appended in rising order. E.g. children with sort 1, 2, 5 give 6; no
     * children, or a last child without "sort", give 1.
     */
    private int nextSortOrder(String parentId) {
        buildIndexes();
        ArrayList<JSONObject> children = childIndex.get(parentId);
        if (children == null) {
            return 1;
        }
        else if (children.size() > 0) {
            JSONObject lastChild = children.get(children.size() - 1);
            int sortOrder;
            try {
                sortOrder = lastChild.getInt("sort");
            }
            catch (JSONException ex) { return 1; }
            return sortOrder + 1;
        }
        return 1;
    }
    // Moves the first entry whose iform (without URL punctuation) equals the headword to the front of its block.
    private void moveMatchToFront(String headword, ArrayList<ResultsBlock> resultsBlocks) {
        // Scans blocks in order and stops at the first match anywhere, so at most one entry moves.
        // Details load on demand because iform is filled by loadEntryDetails.
        for (int i = 0; i < resultsBlocks.size(); i++) {
            ArrayList<ProductInfo> entries = resultsBlocks.get(i).entries;
            for (int j = 0; j < entries.size(); j++) {
                ProductInfo item = entries.get(j);
                if (!item.detailsLoaded) {
                    loadEntryDetails(item);
                    entries.set(j, item);
                }
                String url = item.iform;
                // Characters in the quoted set are removed before comparing; e.g. iform "and/or"
                // becomes "andor" and matches headword "andor".
                if ((url != null) && url.replaceAll("[" + Pattern.quote("$&+,/:;=?@#%") + "]", "").equals(headword)) {
                    if (j > 0) {
                        entries.remove(j);
                        entries.add(0, item);
                    }
                    return;
                }
            }
        }
    }
    /**
     * Only removes the folder record; its children are handled by removeFolderTree and the index
     * by clearIndexes.
     */
    private void removeFolder(String id) {
        if (folders.has(id)) {
            folders.remove(id);
        }
    }
    /**
     * Returns {entry text, entry id} or null. The key comes from keyMap under the dictionary name;
     * the body is read from <dict>__entries_sc or _tc by uid, AES-decrypted and zlib-inflated to
     * UTF-8. A missing key, a missing row or any decrypt or inflate error gives null.
     */
    private String[] decryptEntry(String note, int uid) {
        if (note == null)
            return null;
        if (keyMap == null)
            return null;
        int[] key = keyMap.get(note);
        if (key == null)
            return null;
        String keyType;
        if (getBoolPref("simpChars")) {
            // In simplified mode the tc uid is mapped through its entry id to the uid of the same
            // entry in the sc table; only a positive result replaces it, so -1 (no row) and 0 keep
            // the original uid.
            int newUid = lookupUid(note, getEntryId(note, uid), true);
            if (newUid > 0)
                uid = newUid;
            keyType = "sc";
        }
        else {
            keyType = "tc";
        }
        // The table suffix follows the simpChars preference, so the uid must belong to that table,
        // which is why the mapping above is needed.
        String query = "SELECT `id`,`body` FROM `" + note + "__entries_" + keyType + "` WHERE `uid` == " + Integer.toString(uid) + ";";
        Cursor results = dictDb.rawQuery(query, null);
        if (results == null)
            return null;
        results.moveToFirst();
        if (results.isAfterLast()) {
            results.close();
            return null;
        }
        String id = results.getString(0);
        byte[] body = results.getBlob(1);
        results.close();
        // Each key int becomes four little-endian bytes, so a 4-int key gives a 16-byte AES-128
        // key and an 8-int key a 32-byte AES-256 key.
        ByteBuffer buf = ByteBuffer.allocate(key.length * 4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < key.length; i++)
            buf.putInt(key[i]);
        SecretKeySpec skeySpec = new SecretKeySpec(buf.array(), "AES");
        try {
            // With no padding the stored body must be a multiple of 16 bytes; the inflater stops
            // at the end of the compressed stream, so trailing bytes in the last block are not
            // read.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] decrypted = cipher.doFinal(body);
            Inflater decompressor = new Inflater();
            decompressor.setInput(decrypted);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Inflates in 1024-byte chunks until the inflater reports the end of the compressed
            // stream.
            while (!decompressor.finished()) {
                int count = decompressor.inflate(buffer);
                bos.write(buffer, 0, count);
            }
            bos.close();
            byte[] decompressedData = bos.toByteArray();
            String entry = new String(decompressedData, StandardCharsets.UTF_8);
            return new String[] { entry, id };
        }
        catch (Exception ex) { }
        return null;
    }
    /**
     * Reads the "norm" column of the dictionary's 'h' row for this uid; oneTrial is passed on
     * unchanged.
     */
    private String getNormForm(String dictId, int uid, boolean oneTrial) {
        return queryHwField(dictId, uid, "norm", oneTrial);
    }
    /**
     * Rebuilds historyList from the history object, newest date first; addHistory relies on index
     * 0 being the latest entry for its duplicate check.
     */
    private void sortHistory() {
        historyList = new ArrayList<JSONObject>();
        Iterator<String> iter = history.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                JSONObject object = history.getJSONObject(key);
                historyList.add(object);
            }
            catch (JSONException ex) { }
        }
        // Sorts by "date" descending; an object without a date compares as equal.
        Collections.sort(historyList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                try {
                    return (int)(o2.getLong("date") - o1.getLong("date"));
                }
                catch (Exception ex) { return 0; }
            }
        });
    }
    /**
     * Defers the SubsQueryTask until the billing client is connected; runWhenBillingReady posts it
     * to the handler.
     */
    private void querySubscriptions(ArrayList<String> subsSkus, ArrayList<String> iapSkus, ArrayList<String> itemSkus, PurchaseListener listener, String coupon) {
        runWhenBillingReady(new SubsQueryTask(this, subsSkus, iapSkus, itemSkus, listener, coupon));
    }
    /**
     * Runs a LIKE query on <dict>__hw_index with a pattern already in SQL form ("?" as "_", "*" as
     * "%"). With results null it only tests existence and returns true at the first kept row.
     * Returns whether any row was kept.
     */
    private boolean searchHeadwords(String dictId, String sql, String exactHeadword, String forcedTitle, String extraClause, ArrayList<ResultsBlock> results, boolean partialMode, Pattern headPattern, Pattern iformPattern, String iformContains, boolean strictMode, AsyncTask task) {
        String query = String.format("SELECT `id`, `norm`, `type`, `iform` FROM `%s__hw_index` WHERE (`norm` LIKE '%s')%s;", dictId, sql, extraClause);
        Cursor dbResults = dictDb.rawQuery(query, null);
        if (dbResults == null)
            return false;
        dbResults.moveToFirst();
        boolean noResult = true;
        int i = 0;
        while (!dbResults.isAfterLast()) {
            i++;
            // Cancellation is checked every 500 rows to keep isCancelled calls cheap; a cancelled
            // scan still returns normally with what it has collected.
            if (((i % 500) == 0) && (task != null) && task.isCancelled()) {
                break;
            }
            int id = dbResults.getInt(0);
            String norm = dbResults.getString(1);
            String code = dbResults.getString(2);
            boolean skip = false;
            if (partialMode) {
                if (!code.equals("h") && !code.equals("h2") && !code.equals("he") && !code.equals("sh") && !code.equals("infl")) {
                    skip = true;
                }
            }
            // The iform is lowercased, NFKD-decomposed and stripped of combining marks
            // U+0300–U+036F, so "café" is tested as "cafe".
            if (!skip && ((iformContains != null) || (iformPattern != null))) {
                String iform = dbResults.getString(3).toLowerCase();
                String iformNorm = Normalizer2.getNFKDInstance().normalize(iform);
                iformNorm = iformNorm.replaceAll("[\\x{300}-\\x{36f}]", "");
                // The pattern is also tried with hyphens and spaces removed, so "ice-cream"
                // matches a pattern built from "icecream".
                String iformNoHyphen = iformNorm.replaceAll("[\\- ]", "");
                if ((iformContains != null) && !iformNorm.contains(iformContains)) {
                    skip = true;
                }
                else if ((iformPattern != null) && !iformPattern.matcher(iformNorm).find() && !iformPattern.matcher(iformNoHyphen).find()) {
                    skip = true;
                }
            }
            if (!skip) {
                if (results == null)
                    return true;
                ProductInfo item = new ProductInfo();
                item.resultKind = ProductFlags.modeUnset;
                item.rowId = id;
                item.dictId = dictId;
                item.norm = norm;
                item.code = code;
                // Partial mode groups rows by first letter: if the norm starts with the same
                // letter as the last block's title it joins that block, otherwise a new block
                // titled with the upper-case letter starts. E.g. norms "apple", "axe", "bee" give
                // blocks "A" (2 entries) and "B" (1).
                if (partialMode) {
                    String nonEmpty;
                    if (results.size() > 0) {
                        nonEmpty = results.get(results.size() - 1).title.toLowerCase();
                        if (nonEmpty.length() > 0) {
                            nonEmpty = nonEmpty.substring(0, 1);
                        }
                    }
                    else {
                        nonEmpty = null;
                    }
                    String otherEmpty = null;
                    if (norm.length() > 0) {
                        otherEmpty = norm.substring(0, 1).toLowerCase();
                    }
                    if ((nonEmpty != null) && nonEmpty.equals(otherEmpty)) {
                        results.get(results.size() - 1).entries.add(item);
                    }
                    else {
                        ResultsBlock block = new ResultsBlock();
                        block.title = otherEmpty.toUpperCase();
                        block.type = ResultsBlock.ResultsBlockType.ResultsBlockTypePartial;
                        block.entries.add(item);
                        results.add(block);
                    }
                    noResult = false;
                }
                else {
                    // Rows whose norm fails the anchored head pattern go to the partial-matches
                    // block; e.g. a prefix search "cat%" with pattern ^cat$ puts "catch" there and
                    // "cat" in the head block.
                    if ((headPattern != null) && !headPattern.matcher(norm).find()) {
                        addResult(item, results, ResultsBlock.ResultsBlockType.ResultsBlockTypePartial, context.getString(R.string.dict_partialmatches), false);
                    }
                    else {
                        // In strict mode the head block is titled with forcedTitle, or with the
                        // SQL pattern itself when none is given; otherwise the localized headwords
                        // title is used.
                        addResult(item, results, ResultsBlock.ResultsBlockType.ResultsBlockTypeHead, strictMode ? (forcedTitle != null) ? forcedTitle : sql : context.getString(R.string.dict_headwords), false);
                        item.strictMatch = strictMode;
                    }
                    noResult = false;
                }
            }
            dbResults.moveToNext();
        }
        // Runs after all rows are added so the exact headword can move to the front of its block.
        if (exactHeadword != null) {
            moveMatchToFront(exactHeadword, results);
        }
        dbResults.close();
        return !noResult;
    }
    private static final String pathQuery = "SELECT `body`, `path` FROM `resources` WHERE `path` = ?";
    /**
     * Looks up a resource by exact path, stripping one leading slash and serving css and ttf
     * bodies from audioCache. If the returned path differs or a dict.css body is under 1000 bytes,
     * the lookup repeats until iterating reaches 5, six reads in all, then gives null.
     */
    private InputStream openResourceStream(String name, int iterating) {
        if (name == null)
            return null;
        if (resourceDb == null)
            return null;
        if (name.startsWith("/"))
            name = name.substring(1);
        // A cached empty body is dropped and the database is queried again.
        if (audioCache.containsKey(name)) {
            byte[] data = audioCache.get(name);
            if ((data != null) && (data.length != 0)) {
                return new ByteArrayInputStream(data);
            }
            audioCache.remove(name);
        }
        try {
            Cursor results = resourceDb.rawQuery(pathQuery, new String[] { name });
            if (results == null)
                return null;
            results.moveToFirst();
            if (results.isAfterLast()) {
                results.close();
                return null;
            }
            String resName = results.getString(1);
            if ((resName != null) && resName.equals(name)) {
                byte[] data = results.getBlob(0);
                results.close();
                // A dict.css shorter than 1000 bytes is treated as a bad read and retried; e.g. an
                // 800-byte result at iterating 0 is read again up to the call with iterating 5,
                // which returns null.
                if (name.contains("dict.css") && (data.length < 1000)) {
                    if (iterating >= 5) {
                        return null;
                    }
                    return openResourceStream(name, iterating + 1);
                }
                // Only non-empty css and ttf bodies are cached; other resources are read from the
                // database every time.
                if ((name.endsWith("css") || name.endsWith("ttf")) && (data != null) && (data.length > 0)) {
                    audioCache.put(name, data);
                }
                InputStream stream = new ByteArrayInputStream(data);
                return stream;
            }
            results.close();
            // A row whose stored path differs from the requested one counts as a failed read and
            // is retried the same way.
            if (iterating >= 5)
                return null;
            return openResourceStream(name, iterating + 1);
        }
        catch (SQLiteDoneException ex) {
            return null;
        }
    }
    /**
     * Builds the body for every server request: each subscription and in-app purchase known to the
     * billing client is acknowledged and added as a receipt with its original JSON and signature,
     * followed by the device instance id, build fingerprint, app version, locale, server language
     * and registration key. Returns null only when one of the top-level puts fails.
     */
    private JSONObject buildRequestPayload() {
        Purchase.PurchasesResult subsResultSet = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        Purchase.PurchasesResult iapResultSet = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        JSONObject data = new JSONObject();
        JSONArray receipts = new JSONArray();
        if ((subsResultSet != null) && (subsResultSet.getPurchasesList() != null)) {
            for (int i = 0; i < subsResultSet.getPurchasesList().size(); i++) {
                Purchase purchase = subsResultSet.getPurchasesList().get(i);
                // Acknowledging every time is harmless because acknowledgePurchase skips purchases
                // that are already acknowledged.
                acknowledgePurchase(purchase);
                try {
                    JSONObject receiptItem = new JSONObject();
                    receiptItem.put("source", "play");
                    receiptItem.put("info", purchase.getOriginalJson());
                    receiptItem.put("sig",  purchase.getSignature());
                    receiptItem.put("type", "subs");
                    // Only subscriptions record their first SKU in purchasedSkus; in-app purchases
                    // are sent but not recorded here.
                    if (purchase.getSkus().size() > 0) {
                        purchasedSkus.add(purchase.getSkus().get(0));
                    }
                    receipts.put(receiptItem);
                }
                catch (JSONException ex) { }
            }
        }
        if ((iapResultSet != null) && (iapResultSet.getPurchasesList() != null)) {
            for (int i = 0; i < iapResultSet.getPurchasesList().size(); i++) {
                Purchase purchase = iapResultSet.getPurchasesList().get(i);
                acknowledgePurchase(purchase);
                try {
                    JSONObject receiptItem = new JSONObject();
                    receiptItem.put("source", "play");
                    receiptItem.put("info", purchase.getOriginalJson());
                    receiptItem.put("sig",  purchase.getSignature());
                    receiptItem.put("type", "inapp");
                    receipts.put(receiptItem);
                }
                catch (JSONException ex) { }
            }
        }
        try {
            data.put("purchases", receipts);
            String devid = InstanceID.getInstance(context).getId();
            if (devid != null)
                data.put("devid", devid);
            String model = Build.FINGERPRINT;
            data.put("platform", "android");
            data.put("devicemodel", model);
            data.put("appversion", 5200);
            data.put("locale", context.getResources().getConfiguration().locale.toLanguageTag());
            data.put("lang", context.getString(R.string.serverlang));
            // The current key is preferred; the expired key is sent only when there is no current
            // one.
            if (regKey != null) {
                data.put("regkey", regKey);
            }
            else if (expiredRegkey != null) {
                data.put("regkey", expiredRegkey);
            }
        }
        catch (JSONException ex) { return null; }
        return data;
    }
    /**
     * Removes the "n-g" markers from word ids so status keys match: "n-g:word#3" becomes "word",
     * "abc:n-g:xyz" becomes "abc", and other ids are returned unchanged.
     */
    private String stripNgMarker(String word) {
        if (word.startsWith("n-g:")) {
            word = word.replaceAll("n-g:", "");
            word = word.replaceAll("#.*", "");
        }
        else if (word.contains(":n-g:")) {
            word = word.replaceAll(":n-g:.*", "");
        }
        return word;
    }
    /**
     * Filters apply only when searching inside a parent dictionary; a parentWord filter takes
     * priority over collocation grouping, and the level filter runs after either when level is
     * above 0.
     */
    private void applyFilters(ArrayList<ResultsBlock> results, DictInfo mainInfo) {
        if (mainInfo.parentDict == null)
            return;
        if (mainInfo.parentWord != null) {
            filterByDefinition(results, mainInfo.parentWord);
        }
        else if (mainInfo.groupCollocations) {
            groupCollocations(results);
        }
        if (mainInfo.level > 0) {
            filterByLevel(results, mainInfo.level);
        }
    }
    /**
     * An "error" key shows the server's message in a dialog; a "keydata" key replaces keyData,
     * re-derives keys (which reloads the dictionary list and addons) and saves it. Either way
     * serverResponded is set and a pending expired dialog is shown if no dictionary is active.
     */
    private void handleServerResponse(JSONObject response, PurchaseListener listener) {
        if ((response != null) && (response.has("error"))) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(context.getString(R.string.addons_error));
            alertDialog.setMessage(response.optString("error"));
            alertDialog.setNeutralButton(R.string.reader_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
        else if ((response != null) && response.has("keydata")) {
            // verifyLicense runs before saveKeyData, so key data that makes it throw is caught
            // here and not written to disk.
            try {
                keyData = response.getJSONObject("keydata");
                verifyLicense();
                saveKeyData();
            }
            catch (Exception ex) { }
        }
        serverResponded = true;
        if (pendingExpiredDialog) {
            pendingExpiredDialog = false;
            if (activeDicts.length == 0) {
                showExpiredDialog();
            }
        }
    }
    /**
     * Builds childIndex and entryIndex lazily, each only when it is null. Folder lists and
     * bookmark lists share one map keyed by parent id, and every list is sorted by ascending
     * "sort".
     */
    private void buildIndexes() {
        try {
            if (childIndex == null) {
                childIndex = new HashMap<String, ArrayList<JSONObject>>();
                Iterator<String> iter = folders.keys();
                String rootID = "root";
                while (iter.hasNext()) {
                    String key = iter.next();
                    JSONObject object = folders.getJSONObject(key);
                    // Folders without a parent belong under "root"; the root settings record is
                    // left out so it never shows up as a folder.
                    String parentID = object.optString("parent", null);
                    if (parentID == null) {
                        String realID = object.getString("id");
                        if (realID.equals("folder_root_settings"))
                            continue;
                        parentID = rootID;
                    }
                    if (childIndex.get(parentID) == null) {
                        childIndex.put(parentID, new ArrayList<JSONObject>());
                    }
                    childIndex.get(parentID).add(object);
                }
                // Bookmarks always have "parent" set by addBookmark or moveItem, so getString is
                // used for them.
                iter = bookmarks.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    JSONObject object = bookmarks.getJSONObject(key);
                    String parentID = object.getString("parent");
                    if (parentID == null)
                        parentID = rootID;
                    if (childIndex.get(parentID) == null) {
                        childIndex.put(parentID, new ArrayList<JSONObject>());
                    }
                    childIndex.get(parentID).add(object);
                }
                for (ArrayList<JSONObject> list : childIndex.values()) {
                    Collections.sort(list, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject o1, JSONObject o2) {
                            try {
                                return o1.getInt("sort") - o2.getInt("sort");
                            }
                            catch (JSONException ex) { return 0; }
                        }
                    });
                }
            }
            // Key example: dict "oalecd9" and entry "apple_1" give "oalecd9_apple_1", the same
            // form addBookmark and findBookmarkId use.
            if (entryIndex == null) {
                entryIndex = new HashMap<String, String>();
                Iterator<String> iter = bookmarks.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    JSONObject object = bookmarks.getJSONObject(key);
                    entryIndex.put(object.getString("dict") + "_" + object.getString("entry"), object.getString("id"));
                }
            }
        }
        catch (JSONException ex) { }
    }
    /**
     * Loads help.json once; on failure helpTypes stays null and the next call tries again.
     */
    private void loadHelpTypes() {
        if (helpTypes != null)
            return;
        try {
            InputStream file = openResource("help.json");
            String data = readStream(file);
            JSONObject object = new JSONObject(data);
            helpTypes = object.getJSONArray("helpTypes");
        }
        catch (Exception ex) { }
    }
    /**
     * When not connected it starts a connection and posts the action once setup finishes, whatever
     * the response code, so the action also runs when setup failed. When connected the action is
     * posted directly. Either way it runs on the handler's thread.
     */
    private void runWhenBillingReady(final Runnable action) {
        if (!billingReady) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    billingReady = false;
                }
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    // Response code 0 is the billing library's OK code; only then are later calls
                    // allowed to skip reconnecting.
                    if (result.getResponseCode() == 0) {
                        billingReady = true;
                    }
                    if (action != null) {
                        handler.post(action);
                    }
                }
            });
        }
        else if (action != null) {
            handler.post(action);
        }
    }
    /**
     * Returns a string field of help record index, or null for an index outside the array or a
     * missing field; helpTypes must already be loaded, which findHelpIndex does.
     */
    private String getHelpField(int index, String field) {
        if ((index >= 0) && (index < helpTypes.length())) {
            try {
                return (String) helpTypes.getJSONObject(index).get(field);
            }
            catch (JSONException ex) { return null; }
        }
        return null;
    }
    /**
     * Acknowledges a purchase only if the billing library reports it unacknowledged; the response
     * is not examined.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult result) { }
            });
        }
    }
    /**
     * Reads one column of the dictionary's 'h' row for a uid using a statement cached per
     * dictionary and field; callers pass norm, iform, pos, id, type, homnum and multipos. No row
     * gives null.
     */
    private String queryHwField(String dictId, int uid, String field, boolean oneTrial) {
        String key = dictId + "-" + field;
        SQLiteStatement ps = normStatements.get(key);
        if (ps == null) {
            String query = "SELECT `" + field + "` FROM `" + dictId + "__hw_index` WHERE `uid` == ? AND `type` == 'h';";
            ps = dictDb.compileStatement(query);
            normStatements.put(key, ps);
        }
        ps.bindLong(1, uid);
        try {
            return ps.simpleQueryForString();
        }
        catch (SQLiteDoneException ex) { return null; }
    }
    /**
     * Derives the display fields of a result from its code, resultKind and dictId: label, summary,
     * the styled flag and highlightType/highlightId. loadEntryDetails calls it every time, so it
     * also re-runs on items already loaded.
     */
    private void fillEntryFields(ProductInfo item) {
        if (item.code == null)
            return;
        String label = item.iform;
        // Headword-type codes get the iform (looked up for oalecd9 and oad inflections) plus a
        // homograph number, shown as a superscript for 1 to 5: homnum 2 turns "bank" into "bank²",
        // while 6 gives "bank6".
        if ((item.resultKind != ProductFlags.modeLegacy) && (item.resultKind != ProductFlags.modeCurrent)) {
            if (item.code.equals("h") || item.code.equals("h2") || item.code.equals("he") || item.code.equals("infl")) {
                if (item.code.equals("infl") && (item.dictId.equals("oalecd9") || item.dictId.equals("oad"))) {
                    label = getIForm(item.dictId, item.uid);
                }
                int homnum = getHomnum(item.dictId, item.uid);
                if (homnum > 0) {
                    label += ((homnum == 5) ? "⁵" : (homnum == 4) ? "⁴" : (homnum == 3) ? "³" : (homnum == 2) ? "²" : (homnum == 1) ? "¹" : String.format("%d", homnum));
                }
            }
            else if (item.code.equals("cl") || ((item.code.equals("sh") || item.code.equals("if")) && item.selected)) {
                label = getIForm(item.dictId, item.uid);
            }
        }
        // Stress marks are removed and doubled brackets collapsed, e.g. "ˌafterˈnoon" becomes
        // "afternoon" and "((a))" becomes "(a)".
        if (label != null) {
            label = label.replaceAll("ˌ", "");
            label = label.replaceAll("ˈ", "");
            label = label.trim();
            label = label.replaceAll("\\(\\(", "(");
            label = label.replaceAll("\\)\\)", ")");
        }
        item.label = label;
        CharSequence codeLabel;
        // The summary depends first on resultKind: Extended and Legacy get none, Basic gets "→ "
        // plus the iform, Full gets the matching context snippet, and every other kind falls
        // through to the code-based phrases below.
        if ((item.resultKind == ProductFlags.modeExtended) || (item.resultKind == ProductFlags.modeLegacy)) {
            codeLabel = "";
        }
        else if (item.resultKind == ProductFlags.modeBasic) {
            // Collocation rows and rows without an iform get an empty summary.
            String text = getIForm(item.dictId, item.uid);
            if (item.code.equals("cl") || (text == null)) {
                codeLabel = "";
            }
            else {
                codeLabel = "→ " + text;
            }
        }
        else if (item.resultKind == ProductFlags.modeFull) {
            // Full-text hits show the context around the match with every occurrence of the search
            // text in bold black.
            item.styled = true;
            boolean sc = getBoolPref("simpChars");
            String snippet = queryContext(item.dictId, item.contextId, sc, false);
            if (snippet == null) {
                codeLabel = "";
            }
            else {
                // Long snippets are trimmed to start four characters before the match: a match at
                // index 20 of a two-character search gives "…" plus substring(16).
                int index = snippet.indexOf(item.searchText);
                if ((index >= 0) && (index > 8)) {
                    if (item.searchText.length() + index > 12) {
                        snippet = "…" + snippet.substring(index - 4);
                    }
                }
                Pattern pattern = Pattern.compile(Pattern.quote(item.searchText));
                Matcher matcher = pattern.matcher(snippet);
                SpannableString spannable = new SpannableString(snippet);
                while (matcher.find()) {
                    spannable.setSpan(new ForegroundColorSpan(Color.BLACK), matcher.start(), matcher.end(), 0);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(), 0);
                }
                codeLabel = spannable;
            }
        }
        else if (item.code.equals("h") || item.code.equals("h2") || item.code.equals("he") || item.code.equals("sh") || item.code.equals("infl")) {
            // Collocation entries whose id ends in "_pvs" are labelled "PHRASAL VERBS";
            // dedupeResults and the strict-match branch below test for that exact text.
            if (item.dictId.equals("colloc") && getEntryId(item.dictId, item.uid).endsWith("_pvs")) {
                codeLabel = "PHRASAL VERBS";
            }
            else if (item.dictId.equals("oalecd8") && item.subtitle.trim().equals("pp")) {
                codeLabel = "";
            }
            else {
                String trimmed = item.subtitle.trim();
                codeLabel = trimmed;
                if (trimmed.endsWith(","))
                    codeLabel = trimmed.substring(0, trimmed.length()-1);
            }
        }
        else if (item.dictId.equals("olect")) {
            // olect dr and dv entries that are neither selected nor free, and all if entries, get
            // an empty summary.
            if (((item.code.equals("dr") || item.code.equals("dv")) && !item.selected && !item.free) || item.code.equals("if"))
                codeLabel = "";
            else
                codeLabel = item.subtitle.trim();
        }
        else if (item.code.equals("dr") || item.code.equals("dre") || item.code.equals("dv")) {
            codeLabel = "derivative of";
        }
        else if (item.code.equals("sym")) {
            codeLabel = "symb. of";
        }
        else if (item.code.equals("if")) {
            codeLabel = "irregular form of";
        }
        else if (item.code.equals("a") && !item.dictId.equals("colloc")) {
            codeLabel = "alternative form of";
        }
        else if (item.code.equals("ab")) {
            codeLabel = "abbr. of";
        }
        else if (item.code.equals("pl")) {
            codeLabel = "plural of";
        }
        else if (item.code.equals("v") || item.code.equals("vc") || item.code.equals("vs") || item.code.equals("vf")) {
            codeLabel = "variant of";
        }
        else {
            codeLabel = "";
        }
        item.summary = codeLabel;
        // Strict matches get special text: olect dr, dv and v rows show the iform with the
        // subtitle; colloc rows show their first definition; unselected olect rows show the
        // reference phrase or a coloured sense note.
        if (item.strictMatch) {
            if (item.dictId.equals("olect") && (item.code.equals("dr") || item.code.equals("dv") || item.code.equals("v"))) {
                item.label = getIForm(item.dictId, item.uid);
                item.summary = item.subtitle;
            }
            else if (!item.dictId.equals("olect") || item.selected) {
                // For colloc entries the first <d> element is split at its <chn> element and tags
                // are removed; the previous label and summary are kept in originalLabel and
                // originalSummary.
                if (item.dictId.equals("colloc") && !codeLabel.equals("PHRASAL VERBS")) {
                    String body = getEntryBody(item.dictId, item.uid)[0];
                    Pattern dPattern = Pattern.compile("<d[ >].*?</d>");
                    Matcher dMatcher = dPattern.matcher(body);
                    if (dMatcher.find()) {
                        String d = dMatcher.group();
                        Pattern chnPattern = Pattern.compile("<chn[ >].*?</chn>");
                        Matcher chnMatcher = chnPattern.matcher(d);
                        if (chnMatcher.find()) {
                            // Example: "<d>strong <chn>X</chn></d>" gives label "strong " and
                            // summary "X".
                            String definition = d.substring(0, chnMatcher.start());
                            String chn = chnMatcher.group();
                            definition = definition.replaceAll("<[^>]*>", "");
                            chn = chn.replaceAll("<[^>]*>", "");
                            item.originalLabel = item.label;
                            item.originalSummary = item.summary;
                            item.label = definition;
                            item.summary = chn;
                        }
                    }
                }
            }
            else {
                // With a reference phrase the phrase becomes the label and the old label,
                // upper-cased, the summary; otherwise the sense note, if any, becomes a coloured
                // summary.
                item.styled = true;
                if ((item.refPhrase != null) && (item.refPhrase.length() > 0)) {
                    if (item.label != null) {
                        item.summary = item.label.toString().toUpperCase();
                    }
                    item.label = item.refPhrase;
                }
                else {
                    SpannableString senseLabel;
                    if ((item.senseNote != null) && (item.senseNote.length() > 0)) {
                        senseLabel = new SpannableString(item.senseNote);
                        senseLabel.setSpan(new ForegroundColorSpan(-10899487), 0, senseLabel.length(), 0);
                    }
                    else {
                        senseLabel = null;
                    }
                    item.summary = senseLabel;
                }
            }
        }
        // Highlight data: collocations use "plaintexten" with the norm; other entries use itemEid
        // with the code as type, or fall back to the search text as "plaintext". With neither, the
        // method returns and the earlier highlight fields stay.
        String plaintext;
        if (item.code.equals("cl")) {
            item.highlightType = "plaintexten";
            plaintext = item.norm;
        }
        else {
            plaintext = item.itemEid;
            String type;
            if (plaintext != null) {
                type = item.code;
            }
            else {
                plaintext = item.searchText;
                if (plaintext == null)
                    return;
                type = "plaintext";
            }
            item.highlightType = type;
        }
        item.highlightId = plaintext;
    }
    /**
     * Adds an item to the first block of the given type, or to a new block at the end. In head and
     * partial blocks a headword goes after the leading run of headwords, e.g. [h, h, x] plus a new
     * h puts it at index 2. Basic-kind items keep ascending ftUid, e.g. ftUids 3, 5, 9 plus 6 puts
     * it at index 2. forceInsert and all other cases append.
     */
    private void addResult(ProductInfo item, ArrayList<ResultsBlock> results, ResultsBlock.ResultsBlockType type, String title, boolean forceInsert) {
        int idx = 0;
        for (int i = 0; i < results.size(); i++) {
            if (results.get(i).type == type) {
                if (((type == ResultsBlock.ResultsBlockType.ResultsBlockTypeHead) || (type == ResultsBlock.ResultsBlockType.ResultsBlockTypePartial)) && isHeadwordEntry(item) && !forceInsert) {
                    for (idx = 0; idx < results.get(i).entries.size(); idx++) {
                        if (!isHeadwordEntry(results.get(i).entries.get(idx)))
                            break;
                    }
                }
                else if ((item.resultKind == ProductFlags.modeBasic) && !forceInsert) {
                    // The scan stops at the first entry with a larger ftUid; equal values go after
                    // the existing ones.
                    for (idx = 0; idx < results.get(i).entries.size(); idx++) {
                        if (results.get(i).entries.get(idx).ftUid > item.ftUid)
                            break;
                    }
                }
                else {
                    results.get(i).entries.add(item);
                    return;
                }
                results.get(i).entries.add(idx, item);
                return;
            }
        }
        // No block of this type yet, so a new block is added at the end with the given title.
        ResultsBlock block = new ResultsBlock();
        block.title = title;
        block.entries.add(item);
        block.type = type;
        results.add(block);
    }
    /**
     * NFKD decomposition splits accents into combining marks, which the filter then removes with
     * everything except a–z, digits, "?", "*", "@" and space: "Café au lait!" becomes "cafe au
     * lait".
     */
    private String normalizeQuery(String query) {
        query = Normalizer2.getNFKDInstance().normalize(query);
        query = query.toLowerCase();
        query = query.replaceAll("[^abcdefghijklmnopqrstuvwxyz?*0123456789@ ]", "");
        return query;
    }
    /**
     * Same as normalizeQuery but also removes spaces: "Café au lait!" becomes "cafeaulait".
     */
    private String normalizeLoose(String query) {
        query = Normalizer2.getNFKDInstance().normalize(query);
        query = query.toLowerCase();
        query = query.replaceAll("[^abcdefghijklmnopqrstuvwxyz?*0123456789@]", "");
        return query;
    }
    /**
     * Both indexes are rebuilt from bookmarks and folders on the next buildIndexes call.
     */
    private void clearIndexes() {
        childIndex = null;
        entryIndex = null;
    }
    /**
     * Sections are read in order and a missing one stops the reading, so the later sections keep
     * their previous objects; any section still null becomes an empty object, and historyList is
     * rebuilt.
     */
    private void loadBookmarkData(JSONObject data) {
        if (data != null) {
            try {
                bookmarks = data.getJSONObject("bookmarks");
                folders = data.getJSONObject("folders");
                history = data.getJSONObject("history");
                wordStatus = data.getJSONObject("word");
            }
            catch (Exception ex) { }
        }
        // The child index is dropped so buildIndexes rebuilds it from the new folders and
        // bookmarks.
        childIndex = null;
        if (bookmarks == null) {
            bookmarks = new JSONObject();
        }
        if (folders == null) {
            folders = new JSONObject();
        }
        if (wordStatus == null) {
            wordStatus = new JSONObject();
        }
        if (history == null) {
            history = new JSONObject();
        }
        sortHistory();
    }
    /**
     * Returns decrypted audio bytes or null. Needs the "audio" key in keyMap; the path is
     * normalized and matched against either audioid or shortid in the resource database, then
     * decrypted, cut to exactlen and inflated.
     */
    private byte[] loadAudioBytes(String path) {
        if (keyMap.get(audioKey) == null)
            return null;
        int[] key = keyMap.get(audioKey);
        try {
            // The path is URL-decoded and lowercased unless it contains "TM#"; e.g.
            // "%7Bgb%7Dhello.mp3" decodes to "{gb}hello.mp3", loses its marker and extension below
            // and is looked up as "hello".
            path = URLDecoder.decode(path, "UTF-8");
            if (!path.contains("TM#"))
                path = path.toLowerCase();
        }
        catch (UnsupportedEncodingException ex) { return null; }
        // The {gb} and {us} markers and a ".m4a" or ".mp3" ending are removed so both variants
        // resolve to the same stored id.
        path = path.replace("{gb}", "").replace("{us}", "");
        if (path.endsWith(".m4a") || path.endsWith(".mp3")) {
            path = path.substring(0, path.length()-4);
        }
        // The same value is bound to both placeholders, so either id column can match.
        String query = "SELECT `data`, `exactlen` FROM `audio` WHERE `audioid` == ? or `shortid` == ?;";
        Cursor results = resourceDb.rawQuery(query, new String[] { path, path });
        if (results == null)
            return null;
        results.moveToFirst();
        if (results.isAfterLast()) {
            results.close();
            return null;
        }
        byte[] packedAudio = results.getBlob(0);
        int exactLen = results.getInt(1);
        results.close();
        // No byte order is set here, so the key ints are written big-endian, unlike decryptEntry
        // and getUnboxed, which use little-endian.
        ByteBuffer buf = ByteBuffer.allocate(key.length * 4);
        for (int i = 0; i < key.length; i++)
            buf.putInt(key[i]);
        SecretKeySpec skeySpec = new SecretKeySpec(buf.array(), "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] decrypted = cipher.doFinal(packedAudio);
            // The decrypted block is cut to exactlen so the padding in the last cipher block never
            // reaches the inflater.
            if (exactLen != decrypted.length) {
                byte[] trunc = new byte[exactLen];
                System.arraycopy(decrypted, 0, trunc, 0, exactLen);
                decrypted = trunc;
            }
            Inflater decompressor = new Inflater();
            decompressor.setInput(decrypted);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // A zero count means the inflater wants more input; breaking out ends the loop instead
            // of spinning.
            while (!decompressor.finished()) {
                int count = decompressor.inflate(buffer);
                if (count == 0)
                    break;
                bos.write(buffer, 0, count);
            }
            bos.close();
            return bos.toByteArray();
        }
        catch (Exception ex) { }
        return null;
    }
    /**
     * Same headword codes as isHeadwordEntry, for a bare code string.
     */
    private boolean isHeadwordCode(String code) {
        return code.equals("h") || code.equals("h2") || code.equals("he") || code.equals("sh") || code.equals("infl");
    }
    /**
     * Sets each block's title to its dictionary label, removes duplicates within olect and colloc
     * head blocks and olect idiom blocks, then drops empty blocks. Works in place and returns the
     * same list.
     */
    private ArrayList<ResultsBlock> dedupeResults(ArrayList<ResultsBlock> resultsBlocks, DictInfo dict) {
        for (int i = 0; i < resultsBlocks.size(); i++) {
            ResultsBlock block = resultsBlocks.get(i);
            if (block.entries.size() == 0)
                continue;
            String dictId = block.entries.get(0).dictId;
            block.title = getDictLabel(dictId);
            // Head-block items are duplicates when their subtitles share a sense and their accents
            // agree; colloc also needs equal homnum and equal capitalization, and section searches
            // also need equal normalized iforms.
            if ((block.type == ResultsBlock.ResultsBlockType.ResultsBlockTypeHead) && (dictId.equals("olect") || dictId.equals("colloc"))) {
                boolean collocs = dictId.equals("colloc");
                ArrayList<ProductInfo> deduped = new ArrayList<ProductInfo>();
                for (int j = 0; j < block.entries.size(); j++) {
                    ProductInfo item1 = block.entries.get(j);
                    loadEntryDetails(item1);
                    boolean skip = false;
                    for (int k = 0; k < deduped.size(); k++) {
                        String name1 = deduped.get(k).subtitle;
                        String name2 = item1.subtitle;
                        // olect dr and dv entries that are neither selected nor free compare with
                        // an empty subtitle, so they only match each other.
                        if (deduped.get(k).dictId.equals("olect") && (deduped.get(k).code.equals("dr") || deduped.get(k).code.equals("dv")) && !deduped.get(k).selected && !deduped.get(k).free) {
                            name1 = "";
                        }
                        if (item1.dictId.equals("olect") && (item1.code.equals("dr") || item1.code.equals("dv")) && !item1.selected && !item1.free) {
                            name2 = "";
                        }
                        if ((name1 == null) || (name2 == null))
                            continue;
                        // E.g. subtitles "noun, verb" and "verb" share a sense, but "café" and
                        // "cafe" differ in hasAccent and both stay.
                        if (sameSense(name1, name2) && (hasAccent(deduped.get(k).iform) == hasAccent(item1.iform)) && (!collocs || (deduped.get(k).homnum == item1.homnum)) && (!collocs || (startsWithUpper(deduped.get(k).iform) == startsWithUpper(item1.iform))) && (!dict.isSection || normalizeQuery(deduped.get(k).iform).equals(normalizeQuery(item1.iform)))) {
                            skip = true;
                            if (deduped.get(k).uid != item1.uid)
                                deduped.get(k).hasDuplicates = true;
                            // When the kept item is not a headword but the new one is, the
                            // headword replaces it and inherits the duplicate flag.
                            if (!isHeadwordCode(deduped.get(k).code) && isHeadwordCode(item1.code)) {
                                item1.hasDuplicates = deduped.get(k).hasDuplicates;
                                deduped.set(k, item1);
                            }
                            // For olect a kept "phrasal verb" takes the "verb" subtitle and is
                            // marked fixed so loadEntryDetails will not overwrite it; a duplicate
                            // with a code other than dr, dv or if makes the kept item free.
                            if (dictId.equals("olect")) {
                                if (deduped.get(k).subtitle.equals("phrasal verb") && item1.subtitle.equals("verb")) {
                                    deduped.get(k).subtitle = item1.subtitle;
                                    deduped.get(k).subtitleFixed = true;
                                }
                                if (!item1.code.equals("dr") && !item1.code.equals("dv") && !item1.code.equals("if")) {
                                    deduped.get(k).free = true;
                                    if (deduped.get(k).detailsLoaded) {
                                        deduped.get(k).summary = deduped.get(k).subtitle.trim();
                                    }
                                }
                            }
                            break;
                        }
                    }
                    if (!skip)
                        deduped.add(item1);
                }
                // dv entries move to the end in their original order; j-- re-checks the index that
                // the removal has just shifted.
                ArrayList<ProductInfo> sort = new ArrayList<ProductInfo>();
                for (int j = 0; j < deduped.size(); j++) {
                    if (deduped.get(j).code.equals("dv")) {
                        sort.add(deduped.get(j));
                        deduped.remove(j);
                        j--;
                    }
                }
                for (int j = 0; j < sort.size(); j++) {
                    deduped.add(sort.get(j));
                }
                block.entries = deduped;
            }
            else if ((block.type == ResultsBlock.ResultsBlockType.ResultsBlockTypeIdioms) && dictId.equals("olect")) {
                // Idiom duplicates need the same uid and the same letters once non-letters are
                // removed, e.g. "cut it out" and "cut it out!"; a null iform on either side also
                // counts as a duplicate.
                ArrayList<ProductInfo> deduped = new ArrayList<ProductInfo>();
                for (int j = 0; j < block.entries.size(); j++) {
                    ProductInfo item1 = block.entries.get(j);
                    loadEntryDetails(item1);
                    boolean skip = false;
                    for (int k = 0; k < deduped.size(); k++) {
                        if (deduped.get(k).uid == item1.uid) {
                            if ((deduped.get(k).iform == null) || (item1.iform == null) || (deduped.get(k).iform.replaceAll("[^a-zA-Z]", "").equals(item1.iform.replaceAll("[^a-zA-Z]", "")))) {
                                skip = true;
                                break;
                            }
                        }
                    }
                    if (!skip)
                        deduped.add(item1);
                }
                block.entries = deduped;
            }
            resultsBlocks.set(i, block);
        }
        // Walks backwards so removing an empty block does not skip the next one.
        for (int i = resultsBlocks.size() - 1; i >= 0; i--) {
            if (resultsBlocks.get(i).entries.size() == 0) {
                resultsBlocks.remove(i);
            }
        }
        if ((resultsBlocks.size() == 0) && dict.isSection) {
        }
        return resultsBlocks;
    }
    /**
     * Detects an "é" either precomposed or as "e" plus a combining acute accent.
     */
    private boolean hasAccent(String label) {
        if (label == null)
            return false;
        return (label.contains("é") || label.contains("e\u0301"));
    }
    /**
     * Only ASCII capitals count; an empty or null label gives false.
     */
    private boolean startsWithUpper(String label) {
        if ((label == null) || (label.length() == 0))
            return false;
        char start = label.charAt(0);
        if ((start >= 'A') && (start <= 'Z'))
            return true;
        return false;
    }
    /**
     * Returns the ARGB colour for the three known statuses and 0 for any other value.
     */
    int stateColor(int status) {
        if (status == ProductFlags.statusUncategorized)
            return -8421505;
        if (status == ProductFlags.statusLearned)
            return -10245292;
        if (status == ProductFlags.statusUnlearned)
            return -5887729;
        return 0;
    }
    /**
     * "root" is stored under "folder_root_settings"; returns null when the folder or its
     * displaysettings is missing.
     */
    String folderDisplaySettings(String folderID) {
        try {
            if (folderID.equals("root"))
                folderID = "folder_root_settings";
            JSONObject folder = folders.getJSONObject(folderID);
            return folder.getString("displaysettings");
        }
        catch (Exception ex) { return null; }
    }
    /**
     * Reads one context row from the sc or tc fthz context table; english swaps the table suffix,
     * e.g. oalecd9__fthz_index_sc_contexts becomes oalecd9__fthz_index_sc_en_contexts.
     */
    String queryContext(String dictId, int id, boolean sc, boolean english) {
        String query = String.format("SELECT `context` from `%s__%s` WHERE `id` == %d;", dictId, sc ? "fthz_index_sc_contexts" : "fthz_index_tc_contexts", id);
        if (english)
            query = query.replace("_contexts", "_en_contexts");
        Cursor results = dictDb.rawQuery(query, null);
        if (results == null)
            return null;
        results.moveToFirst();
        if (results.isAfterLast()) {
            results.close();
            return null;
        }
        String contextText = results.getString(0);
        results.close();
        return contextText;
    }
    String getFolderName(String folderID) {
        try {
            JSONObject folder = folders.getJSONObject(folderID);
            return folder.getString("name");
        }
        catch (Exception ex) {
            return null;
        }
    }
    /**
     * Opens both databases read-only and returns false if either fails to open. Then reads each
     * dictionary's id offset, keeping 0 when no row exists and returning false if the query fails.
     */
    public boolean openDatabases(File dFile, File rFile) {
        try {
            dictDb = SQLiteDatabase.openDatabase(dFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            resourceDb = SQLiteDatabase.openDatabase(rFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        }
        catch (SQLiteException ex) {
            return false;
        }
        // The loop runs in dictNames order, so idOffsets[i] belongs to dictNames[i].
        for (int i = 0; i < dictNames.length; i++) {
            String query = String.format("SELECT `value` FROM '%s__properties' WHERE `name` = 'idoffset'", dictNames[i]);
            try {
                Cursor results = dictDb.rawQuery(query, null);
                if (results == null)
                    continue;
                results.moveToFirst();
                if (results.isAfterLast()) {
                    results.close();
                    continue;
                }
                idOffsets[i] = results.getInt(0);
                results.close();
            }
            catch (SQLiteException ex) {
                return false;
            }
            // Runs inside the loop, once per dictionary, always recounting the same shared table.
            loadIFormCount();
        }
        return true;
    }
    public String getCssFolder() {
        return "cssfiles/";
    }
    public void loadBookmarks() {
        loadBookmarkData(readJsonFile("bookmarks.json"));
    }
    public ArrayList<JSONObject> getHistory() {
        return historyList;
    }
    /**
     * Latest date found in the folder and its subtree, converted to Unix milliseconds; 0 when the
     * folder is missing or a date is malformed. childIndex must already be built.
     */
    long getFolderTimestamp(String folderID) {
        try {
            return toUnixMillis(folderLatestDate(folderID, 0));
        }
        catch (JSONException ex) {
            return 0;
        }
    }
    /**
     * Null for an unknown key id.
     */
    Long getKeyExpiry(String keyId) {
        return keyExpiries.get(keyId);
    }
    /**
     * Rebuilds the results: head blocks stay as they are and record their uids, and each
     * collocation block becomes one expanded block per distinct subtype; all other block types are
     * dropped. E.g. collocation entries with subtypes "rain", "rain", "wind" give blocks titled
     * "rain" and "wind".
     */
    void groupCollocations(ArrayList<ResultsBlock> results) {
        int blocks = results.size();
        HashSet<Integer> entries = new HashSet<Integer>();
        ArrayList<ResultsBlock> newResult = new ArrayList<ResultsBlock>();
        for (int i = 0; i < blocks; i++) {
            ResultsBlock block = results.get(i);
            if (block.type == ResultsBlock.ResultsBlockType.ResultsBlockTypeHead) {
                ResultsBlock newBlock = block;
                for (int j = 0; j < newBlock.entries.size(); j++) {
                    ProductInfo item = newBlock.entries.get(j);
                    loadEntryDetails(item);
                    entries.add(item.uid);
                }
                newResult.add(newBlock);
            }
            else if (block.type == ResultsBlock.ResultsBlockType.ResultsBlockTypeCollocation) {
                // A subtype is used as a title only if some entry carrying it is not already in a
                // head block; once chosen, the block gathers every entry with that subtype.
                HashSet<String> hwds = new HashSet<String>();
                for (int j = 0; j < block.entries.size(); j++) {
                    ProductInfo item = block.entries.get(j);
                    loadEntryDetails(item);
                    if ((item.subtype != null) && !entries.contains(item.uid)) {
                        hwds.add(item.subtype);
                    }
                }
                // The order of the expanded blocks follows HashSet iteration, not the original
                // entry order.
                Iterator<String> iter = hwds.iterator();
                while (iter.hasNext()) {
                    String hwd = iter.next();
                    ResultsBlock newBlock = new ResultsBlock();
                    newBlock.type = ResultsBlock.ResultsBlockType.ResultsBlockTypeExpandedCollocation;
                    newBlock.title = hwd;
                    for (int j = 0; j < block.entries.size(); j++) {
                        ProductInfo item = block.entries.get(j);
                        loadEntryDetails(item);
                        if ((item.subtype != null) && item.subtype.equals(hwd)) {
                            newBlock.entries.add(item);
                        }
                    }
                    newResult.add(newBlock);
                }
            }
        }
        // The caller's list is replaced in place so references held to it see the new blocks.
        results.clear();
        results.addAll(newResult);
    }
    /**
     * Removes the bookmark from the child index and the bookmarks object, clears entryIndex so it
     * is rebuilt on next use, and saves.
     */
    void removeBookmark(String id) {
        buildIndexes();
        removeFromIndex(id);
        removeBookmarkEntry(id);
        entryIndex = null;
        saveBookmarks();
    }
    /**
     * Smallest positive expiry value, or 0 when none exists; zero and negative values are ignored.
     * E.g. {0, 500, 300} gives 300.
     */
    long earliestExpiry() {
        if (keyExpiries == null)
            return 0;
        long lowest = 0;
        Iterator<Long> values = keyExpiries.values().iterator();
        while (values.hasNext()) {
            long value = values.next();
            if (value > 0) {
                if ((lowest == 0) || (value < lowest)) {
                    lowest = value;
                }
            }
        }
        return lowest;
    }
    /**
     * Collects the folder and all folders below it by repeated passes until a pass adds nothing
     * new, gathering bookmark ids along the way, then deletes them all, clears both indexes and
     * saves.
     */
    void removeFolderTree(String rowId) {
        buildIndexes();
        ArrayList<String> folders = new ArrayList<String>();
        folders.add(rowId);
        ArrayList<String> bookmarks = new ArrayList<String>();
        boolean anyFound;
        // A bookmark can be listed more than once across passes; deleting a missing key from a
        // JSONObject does nothing, so repeats are harmless.
        do {
            int n = folders.size();
            anyFound = false;
            for (int i = 0; i < n; i++) {
                ArrayList<JSONObject> children = childIndex.get(folders.get(i));
                if (children == null)
                    continue;
                for (int j = 0; j < children.size(); j++) {
                    try {
                        JSONObject child = children.get(j);
                        String id = child.getString("id");
                        if (id.startsWith("folder")) {
                            if (!folders.contains(id)) {
                                folders.add(0, id);
                                anyFound = true;
                            }
                        }
                        else if (id.startsWith("book")) {
                            bookmarks.add(0, id);
                        }
                    }
                    catch (JSONException ex) { }
                }
            }
        }
        while (anyFound);
        // Only the bookmarks and folders objects change here; the indexes are cleared after
        // instead of being edited.
        for (int i = 0; i < bookmarks.size(); i++) {
            removeBookmarkEntry(bookmarks.get(i));
        }
        for (int i = 0; i < folders.size(); i++) {
            removeFolder(folders.get(i));
        }
        clearIndexes();
        saveBookmarks();
    }
    /**
     * Returns the bookmark id for this dictionary entry, or null if it is not bookmarked.
     */
    String findBookmarkId(String name, String dictId) {
        buildIndexes();
        return entryIndex.get(dictId + "_" + name);
    }
    String getExpiredRegkey() {
        return expiredRegkey;
    }
    /**
     * Returns 0 on success and 1 when the move is refused or fails. Moving an item onto itself or
     * moving "root" is refused; a folder move is allowed only if walking up from the new parent
     * reaches a parentless folder or "root" within ten steps without meeting the moved item.
     */
    int moveItem(String id, String newParent) {
        if (id.equals(newParent))
            return 1;
        if (id.equals("root"))
            return 1;
        buildIndexes();
        try {
            JSONObject item;
            if (id.startsWith("folder")) {
                item = folders.getJSONObject(id);
            }
            else {
                item = bookmarks.getJSONObject(id);
            }
            boolean moveAllowed = false;
            if (newParent.equals("root")) {
                moveAllowed = true;
            }
            else {
                String parentId = newParent;
                // E.g. moving folder A into its grandchild C walks C → B → A, meets A and refuses,
                // which prevents a cycle.
                for (int i = 0; i < 10; i++) {
                    JSONObject folder = folders.getJSONObject(parentId);
                    parentId = folder.optString("parent", null);
                    if (parentId == null) {
                        moveAllowed = true;
                        break;
                    }
                    else if (parentId.equals("root")) {
                        moveAllowed = true;
                        break;
                    }
                    else if (parentId.equals(id)) {
                        break;
                    }
                }
                if (moveAllowed == false) {
                    return 1;
                }
            }
            // The sort value is taken before the item leaves its old list, so moving into the same
            // parent still sends it last: siblings 1, 2, 3 and moving 2 gives it 4.
            item.put("parent", newParent);
            item.put("sort", nextSortOrder(newParent));
            // The item is removed from every list and then appended to the new parent's list, so
            // the index stays current without a rebuild.
            removeFromIndex(id);
            if (childIndex.get(newParent) != null) {
                childIndex.get(newParent).add(item);
            }
            else {
                ArrayList<JSONObject> list = new ArrayList<JSONObject>();
                list.add(item);
                childIndex.put(newParent, list);
            }
        }
        catch (JSONException ex) { return 1; }
        saveBookmarks();
        return 0;
    }
    /**
     * Converts an object's "date" from key time to Unix milliseconds; a missing date gives 0.
     */
    public long jsonDateToMillis(JSONObject object) {
        try {
            long keyTime = object.getLong("date");
            return toUnixMillis(keyTime);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }
    String getIForm(String dictId, int uid) {
        return queryHwField(dictId, uid, "iform", false);
    }
    public String getDict(JSONObject event) { try { return event.getString("dict"); } catch (JSONException ex) { return null; } }
    /**
     * Reverses addOffset; an unknown dictionary leaves uid unchanged. E.g. with an offset of
     * 100000 for a dictionary, 100123 becomes 123.
     */
    public int subtractOffset(String dict, int uid) {
        for (int i = 0; i < dictNames.length; i++) {
            if (dictNames[i].equals(dict))
                return uid - idOffsets[i];
        }
        return uid;
    }
    /**
     * Depth-first walk of child folders, appending each named folder with its depth; folders
     * without a name are skipped together with their subtree, and nothing deeper than 16 is
     * visited. childIndex must already be built.
     */
    void collectFolders(String id, int depth, ArrayList<JSONObject> folders) {
        if (depth > 16)
            return;
        ArrayList<JSONObject> children = childIndex.get(id);
        if (children == null)
            return;
        for (int i = 0; i < children.size(); i++) {
            JSONObject child = children.get(i);
            try {
                if (child.getString("id").startsWith("folder")) {
                    if (child.has("name")) {
                        JSONObject item = new JSONObject();
                        item.put("id", child.getString("id"));
                        item.put("name", child.getString("name"));
                        item.put("depth", depth);
                        folders.add(item);
                        collectFolders(child.getString("id"), depth + 1, folders);
                    }
                }
            }
            catch (JSONException ex) { }
        }
    }
    public String getEntry(JSONObject event) { try { return event.getString("entry"); } catch (JSONException ex) { return null; } }
    String getPos(String dictId, int uid) { return queryHwField(dictId, uid, "pos", false); }
    /**
     * The coupon is kept in pendingSku for onPurchasesUpdated; context must be an Activity for the
     * billing flow to launch.
     */
    void launchPurchase(SkuDetails details, String coupon, PurchaseListener listener) {
        pendingSku = coupon;
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(details).build();
        billingClient.launchBillingFlow((Activity) context, params);
    }
    public String getName(JSONObject event) { try { return event.getString("name"); } catch (JSONException ex) { return null; } }
    void removeBookmarkEntry(String id) {
        bookmarks.remove(id);
    }
    /**
     * Resolves an iform id from <dict>__ft_iform_pool with a statement cached per dictionary; null
     * when the id is not found.
     */
    String getIFormById(String dictId, int formID) {
        SQLiteStatement ps = iformStatements.get(dictId);
        if (ps == null) {
            String query = "SELECT `iform` FROM `" + dictId + "__ft_iform_pool` WHERE `formid` == ?;";
            ps = dictDb.compileStatement(query);
            iformStatements.put(dictId, ps);
        }
        ps.bindLong(1, formID);
        try {
            return ps.simpleQueryForString();
        }
        catch (SQLiteDoneException ex) { return null; }
    }
    /**
     * "phrasal " is removed first, so "phrasal verb" equals "verb".
     */
    boolean sameSense(String left, String right) {
        left = left.replace("phrasal ", "");
        right = right.replace("phrasal ", "");
        if (left.equals(right))
            return true;
        // Comma lists match on any common item: "noun, verb" against "adjective, verb" is true,
        // while "noun" against "verb" is false.
        if (left.contains(",") || right.contains(",")) {
            String[] leftParts = left.split(", *");
            String[] rightParts = right.split(", *");
            for (int i = 0; i < leftParts.length; i++) {
                for (int j = 0; j < rightParts.length; j++) {
                    if (leftParts[i].equals(rightParts[j]))
                        return true;
                }
            }
        }
        return false;
    }
    /**
     * oalecd9 has its own image folders; the others share one pair, chosen by the simpChars
     * preference.
     */
    public String getDictImagePath(String dictId) {
        if (dictId.equals("oalecd9")) {
            if (getBoolPref("simpChars")) {
                return "images/oa9simp";
            }
            else {
                return "images/oa9orth";
            }
        }
        else {
            if (getBoolPref("simpChars")) {
                return "images/simp";
            }
            else {
                return "images/orth";
            }
        }
    }
    /**
     * "pv:abc#123" becomes "abc": three characters of prefix are dropped and everything from the
     * first "#" is cut.
     */
    String stripPvPrefix(String result) {
        if (!isPvId(result))
            return result;
        return result.substring(3).split(Pattern.quote("#"))[0];
    }
    /**
     * Prefix-matches the misspelling table against the typed word and returns the distinct targets
     * sorted.
     */
    public String[] getMisspellingSuggestions(String word) {
        if ((word != null) && (word.length() != 0)) {
            String query = "SELECT DISTINCT `target` FROM `misspellings` WHERE `error` LIKE ? ORDER BY `target` ASC";
            Cursor results = dictDb.rawQuery(query, new String[] { word + "%" });
            ArrayList<String> targets = new ArrayList<String>();
            results.moveToFirst();
            while (!results.isAfterLast()) {
                targets.add(results.getString(0));
                results.moveToNext();
            }
            results.close();
            // A sentinel item is always appended, so the result is never empty.
            targets.add("MISSPELLING_INTERNET_LINK");
            String[] result = new String[targets.size()];
            targets.toArray(result);
            return result;
        }
        return new String[] { "MISSPELLING_INTERNET_LINK" };
    }
    /**
     * Rebuilds activeDicts: dictionaries with a key that are not disabled, ordered by their
     * "dict_sort_order_" values (default 1000). Ties put forcedSortKey first, or last when
     * forceCompressed; other ties keep dictNames order because Collections.sort is stable.
     */
    public void reloadDictionaries(String forcedSortKey, boolean forceCompressed) {
        ArrayList<String> names = new ArrayList<String>();
        // The first time an oalecd9 key is present, oalecd8 is disabled and any default set to
        // oalecd8 switches to oalecd9; "has_had_oa9" makes this happen once.
        if ((keyMap.get("oalecd9") != null) && !prefs.getBoolean("has_had_oa9", false)) {
            prefs.edit().putBoolean("has_had_oa9", true).putBoolean("dict_disabled_oalecd8", true).commit();
            if ((prefs.getString("defaultInternalDict", null) != null) && prefs.getString("defaultInternalDict", null).equals("oalecd8"))
                prefs.edit().putString("defaultInternalDict", "oalecd9").commit();
            if ((prefs.getString("defaultExternalDict", null) != null) && prefs.getString("defaultExternalDict", null).equals("oalecd8"))
                prefs.edit().putString("defaultExternalDict", "oalecd9").commit();
        }
        // A dictionary without a keyMap entry is never listed, whatever its preferences say.
        for (int i = 0; i < dictNames.length; i++) {
            if ((keyMap.get(dictNames[i]) != null) && !prefs.getBoolean("dict_disabled_" + dictNames[i], false)) {
                names.add(dictNames[i]);
            }
        }
        // E.g. both orders 1000 with forcedSortKey "olect" puts olect before the other, or after
        // it when forceCompressed.
        Collections.sort(names, new Comparator<String>() {
            @Override
            public int compare(String list1, String list2) {
                int v1 = prefs.getInt("dict_sort_order_" + list1, 1000);
                int v2 = prefs.getInt("dict_sort_order_" + list2, 1000);
                if (v1 == v2) {
                    if (forcedSortKey != null) {
                        if (forcedSortKey.equals(list1)) {
                            return forceCompressed ? 1 : -1;
                        }
                        else if (forcedSortKey.equals(list2)) {
                            return forceCompressed ? -1 : 1;
                        }
                    }
                }
                return v1 - v2;
            }
        });
        activeDicts = new String[names.size()];
        names.toArray(activeDicts);
    }
    /**
     * Latest date of a folder and everything under it. Beyond ten levels it returns 0; a missing
     * folder throws, while a failing subfolder is skipped.
     */
    long folderLatestDate(String folderID, int iterating) throws JSONException {
        if (iterating > 10)
            return 0;
        ArrayList<JSONObject> list = childIndex.get(folderID);
        JSONObject folder = folders.getJSONObject(folderID);
        long date = folder.getLong("date");
        if (list == null)
            return date;
        for (int i = 0; i < list.size(); i++) {
            JSONObject item = list.get(i);
            long cur = 0;
            if (item.getString("id").startsWith("book")) {
                cur = item.getLong("date");
            }
            else if (item.getString("id").startsWith("folder")) {
                try {
                    cur = folderLatestDate(item.getString("id"), iterating + 1);
                }
                catch (JSONException ex) { continue; }
            }
            if (cur > date)
                date = cur;
        }
        return date;
    }
    /**
     * Counts rows whose norm starts with a digit; getIFormAt moves those rows to the end of the
     * list.
     */
    public void loadIFormCount() {
        if (dictDb == null)
            return;
        String query = String.format("SELECT COUNT(1) FROM `all_iforms` WHERE `norm` GLOB \"[1234567890]*\";");
        Cursor results = dictDb.rawQuery(query, null);
        if (results == null)
            return;
        results.moveToFirst();
        if (results.isAfterLast()) {
            results.close();
            return;
        }
        int count = results.getInt(0);
        results.close();
        iformCount = count;
    }
    /**
     * Sends an "update" request with current receipts, optional new order ids, coupon, new
     * registration key and the earliest expiry. Only one update runs at a time; a call made while
     * one is pending is dropped.
     */
    void syncPurchases(List<String> orderIds, String coupon, String regKey) {
        if (syncInProgress)
            return;
        syncInProgress = true;
        JSONObject data = buildRequestPayload();
        try {
            data.put("req", "update");
            if (orderIds != null) {
                JSONArray purchaseIds = new JSONArray();
                for (int i = 0; i < orderIds.size(); i++) {
                    purchaseIds.put(orderIds.get(i));
                }
                data.put("newpurchaseids", purchaseIds);
            }
            if (coupon != null)
                data.put("coupon", coupon);
            if (regKey != null)
                data.put("newregkey", regKey);
            long earliestExpiry = earliestExpiry();
            if (earliestExpiry > 0) {
                data.put("earliestexpiry", earliestExpiry);
            }
        }
        catch (JSONException ex) { }
        // A null listener: the reply is handled by handleServerResponse, and updateRequested
        // clears syncInProgress when it arrives.
        ServerSyncTask task = new ServerSyncTask(null);
        task.updateRequested = true;
        // The last update stamp from keyData is sent as a second parameter when known.
        if ((keyData != null) && keyData.has("lastupdate")) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.toString(), keyData.optString("lastupdate"));
        }
        else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.toString());
        }
    }
    /**
     * Returns the iform at a list position, rotated so rows with digit-leading norms come last,
     * and greyed when no active dictionary has it. ORDER BY norm puts those rows first under
     * SQLite's default binary collation, so positions shift by iformCount and wrap at
     * cachedIformCount, which getIFormCount must already have set.
     */
    public CharSequence getIFormAt(int position) {
        if (position > cachedIformCount)
            return "";
        // E.g. 10 digit rows out of 1000: position 0 reads offset 10, and position 990 wraps to
        // offset 0.
        if ((position + iformCount) >= cachedIformCount) {
            position += iformCount;
            position -= cachedIformCount;
        }
        else {
            position += iformCount;
        }
        // Each active dictionary adds a column holding that dictionary's presence count for the
        // iform.
        String extendedQuery = "";
        if (activeDicts.length > 0) {
            extendedQuery += ",`" + TextUtils.join("`, `", activeDicts) + "`";
        }
        String query = String.format("SELECT `iform`%s FROM `all_iforms` ORDER BY `norm` LIMIT 1 OFFSET %d", extendedQuery, position);
        Cursor results = dictDb.rawQuery(query, null);
        if (results == null)
            return null;
        results.moveToFirst();
        if (results.isAfterLast()) {
            results.close();
            return null;
        }
        String iform = results.getString(0);
        boolean active = false;
        // Column i + 1 belongs to activeDicts[i]; any positive count makes the row active.
        for (int i = 0; i < activeDicts.length; i++) {
            int presence = results.getInt(i + 1);
            if (presence > 0) {
                active = true;
                break;
            }
        }
        results.close();
        // Rows found only in inactive dictionaries are shown in light grey.
        if (!active) {
            SpannableString disabled = new SpannableString(iform);
            disabled.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0, iform.length(), 0);
            return disabled;
        }
        return iform;
    }
    public InputStream openResource(String name) {
        InputStream stream = openResourceStream(name, 0);
        return stream;
    }
    /**
     * Resets all license state, then rebuilds keyMap and keyExpiries from keyData. Without keyData
     * it goes straight to reloadDictionaries with an empty keyMap; when the device check below
     * fails it returns before reloading, keeping the old activeDicts.
     */
    void verifyLicense() {
        regKey = null;
        subsFromPlay = false;
        regkeyRegistered = false;
        if (keyMap == null) {
            keyMap = new HashMap<String, int[]>();
        }
        else {
            keyMap.clear();
        }
        if (keyExpiries == null) {
            keyExpiries = new HashMap<String, Long>();
        }
        else {
            keyExpiries.clear();
        }
        // Byte table turned by the XOR loop into space-separated strings that serve as JSON keys
        // and as class and method names resolved by reflection.
        byte[] hollow = { 105, 110, 106, 53, 127, 76, 71, 31, 95, 80, 41, 42, 56, 62, 76, 8, 30, 19, 12, -22, -27, -9, -76, -58, -59, -36, -104, -44, -83, -81, -4, -112, -114, -108, -102, -108, -110, 96, 111, 88, 92, 63, 65, 72, 64, 114, 44, 58, 36, 54, 48, 6, 9, 83, 29, -28, -4, -58, -14, -67, -42, -50,
        -43, -46, -91, -66, -18, -90, -87, -127, -103, -123, -112, -106, 117, 125, 120, 122, 86, 79, 95, 69, 83, 101, 31, 6, 22, 80, 30, 87, 32, 48, -3, -22,
        -8, -8, -50, -53, -60, -29, -46, -86, -84, -78, -111, -21, -114, -65, -127, -81, 123, 100, 87, 83, 115, 113, 98, 101, 67, 24, 7, 119, 20, 4, 68, 0,
        23, 0, -13, -89, -21, -19, -20, -54, -40, -44, -53, -97, -91, -94, -80, -66, -62, -125, -111, -127, -97, 43, 96, 114, 116, 70, 6, 124, 79, 78, 48, 46,
        63, 121, 3, 18, 28, 7, 25, -19, -2, -59, -15, -14, -61, -32, -35, -41, -82, -96, -93, -9, -76, -124, -102, -110, -126, 47, 107, 125, 111, 109, 80, 68,
        28, 116, 33, 36, 110, 63, 61, 21, 11, 9, 86, 28, -12, -12, -28, -17, -51, -121, -61, -57, -37, -90, -30, -128, -65, -126, -102, -118, -126, -74, 97, 114,
        65, 105, 69, 68, 14, 125, 81, 34, 41, 2, 16, 30, 87, 77, 19, 30, -10, -64, -2, -28, -22, -60, -62, -48, -33, -31, -128, -94, -73, -66, -73, -93,
        -77, -53, 53, 49, 46, 127, 125, 85, 75, 31, 75, 90, 37, 56, 38, 50, 22, 16, 94, 60, 27, -4, -84, -6, -12, -56, -36, -113, -46, -46, -126, -94,
        -68, -72, -116 };
        // Each of the first 289 bytes is XORed with (i * 7) % 256; the compound assignment narrows
        // the result back to a byte.
        for (int i = 0; i < 289; i++)
            hollow[i] ^= i * 7 % 256;
        String allItems = new String(hollow);
        // items is indexed by position below, so the order of the strings matters.
        String[] items = allItems.split(" ");
        if (keyData != null) {
            String versionData = keyData.optString(items[0]);
            if (versionData == null)
                return;
            String device;
            try {
                // The device value comes from a class and method looked up by name and invoked
                // with the context; any failure ends the method before keys are derived.
                Class<?> idSource = Class.forName(items[1]);
                Object idProvider = idSource.getMethod(items[2], Context.class).invoke(idSource, context);
                device = (String) idSource.getMethod(items[3]).invoke(idProvider);
            }
            catch (Exception ex) { return; }
            // keyData must carry the same device value; otherwise the method returns, keyMap stays
            // empty and neither the dictionary list nor addons are reloaded.
            if ((device == null) || !versionData.equals(device))
                return;
            regKey = keyData.optString(items[4]);
            // The expiry key name is built from the first four characters of items[5], the first
            // five of items[8] and "y"; the directory stamp key from the first four characters of
            // items[5] and "dir".
            String key = items[5].substring(0, 4) + items[8].substring(0, 5) + "y";
            expiryEpoch = keyData.optInt(key);
            key = items[5].substring(0, 4) + "dir";
            dirStamp = keyData.optInt(key);
            regkeyRegistered = keyData.optBoolean("regkey_registered");
            expiredRegkey = keyData.optString("expired_regkey");
            expiredRegkeyRegistered = keyData.optBoolean("expired_regkey_registered");
            if (keyData.optString("subsexpirysource").equals("play"))
                subsFromPlay = true;
            else
                subsFromPlay = false;
            // items[6] is the salt and items[7] names the object that holds the per-key records.
            String salt = items[6];
            JSONObject keys = keyData.optJSONObject(items[7]);
            int count = keys.names().length();
            for (int i = 0; i < count; i++) {
                try {
                    String keyId = keys.names().getString(i);
                    JSONObject entry = keys.getJSONObject(keyId);
                    // Every key's expiry value is recorded in keyExpiries, even for keys later
                    // skipped as expired.
                    long date = entry.getLong(items[8]);
                    keyExpiries.put(keyId, date);
                    byte[] wrappedKey = Base64.decode(entry.getString(items[9]), Base64.DEFAULT);
                    Class<?> clockClass = Class.forName(items[10]);
                    long time = (Long) clockClass.getMethod(items[11]).invoke(clockClass);
                    // The current time comes from a reflectively called method; a positive expiry
                    // earlier than it skips the key, while 0 means the key never expires.
                    if ((date > 0) && (date < time))
                        continue;
                    // The hash input is the expiry value followed by the device value, e.g.
                    // "1700abc" for expiry 1700 and device "abc".
                    String dateKey = Long.toString(date) + device;
                    Class<?> hashClass = Class.forName(items[12]);
                    Class<?> keySpecClass = Class.forName(items[13]);
                    Constructor<?> keySpecConstructor = keySpecClass.getConstructor(byte[].class, String.class);
                    Object saltKey = keySpecConstructor.newInstance(salt.getBytes(StandardCharsets.UTF_8), items[14]);
                    Method factory = hashClass.getMethod(items[15], String.class);
                    Object hasher = factory.invoke(hashClass, items[16]);
                    Class<?> keyType = Class.forName(items[17]);
                    hashClass.getMethod(items[18], keyType).invoke(hasher, saltKey);
                    byte[] saltedKeyData = (byte[]) hashClass.getMethod(items[19], byte[].class).invoke(hasher, new Object[] { dateKey.getBytes(StandardCharsets.UTF_8) });
                    // Both byte arrays are read as little-endian ints to line up with the int
                    // layout decryptEntry turns back into key bytes.
                    IntBuffer one = ByteBuffer.wrap(wrappedKey).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
                    IntBuffer two = ByteBuffer.wrap(saltedKeyData).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
                    int limit = one.limit();
                    int[] keyOne = new int[limit];
                    one.get(keyOne);
                    int[] keyTwo = new int[two.limit()];
                    two.get(keyTwo);
                    int[] finalKey = new int[limit];
                    // Each key word is the wrapped word XOR hash word j XOR hash word j + 4, so
                    // the hash needs at least four more ints than the key: a 4-int key needs 8
                    // hash ints (32 bytes).
                    for (int j = 0; j < limit; j++) {
                        finalKey[j] = keyOne[j] ^ keyTwo[j];
                        finalKey[j] ^= keyTwo[j + 4];
                    }
                    // A failure inside one key record is printed and only that key is left out.
                    keyMap.put(keyId, finalKey);
                }
                catch (Exception ex) { ex.printStackTrace(); }
            }
        }
        // Reached with an empty keyMap when keyData is null, or with the new keys after the device
        // check; MainActivity then rebuilds its addon list.
        reloadDictionaries(null, false);
        MainActivity main = (MainActivity) context;
        main.reloadAddons();
    }
    /**
     * Removes the entry from the history object, saves, then removes it from historyList so the
     * sorted list matches.
     */
    public void removeHistoryEntry(String id) {
        history.remove(id);
        saveBookmarks();
        for (int i = historyList.size() - 1; i >= 0; i--) {
            if (historyList.get(i).optString("id").equals(id)) {
                historyList.remove(i);
            }
        }
    }
    /**
     * Queries the olect synonym index with a LIKE pattern and turns each row into an "sh" item of
     * Current kind carrying the reference phrase and sense. Rows whose refid has no tc entry are
     * skipped, and items are force-appended to the head block. Returns whether any item was added.
     */
    boolean searchSynonyms(String word, ArrayList<ResultsBlock> results, Pattern pattern, boolean strictMode, String forcedTitle) {
        String query = String.format("SELECT DISTINCT `ps`, `hs`, `reg`, `refid`, `refiform`, `refps`, `refphrase`, `refsd`, `iform` FROM `%s__synonym_index` WHERE (`word` LIKE '%s');", "olect", word);
        Cursor dbResults = dictDb.rawQuery(query, null);
        if (dbResults == null)
            return false;
        dbResults.moveToFirst();
        boolean noResult = true;
        while (!dbResults.isAfterLast()) {
            String refId = dbResults.getString(3);
            String pos = dbResults.getString(0);
            String refIform = dbResults.getString(4);
            String refPhrase = dbResults.getString(6);
            String refSense = dbResults.getString(7);
            String iform = dbResults.getString(8);
            boolean matches = true;
            // The optional pattern is tested against the lowercased iform with combining marks
            // removed, as in searchHeadwords.
            if (pattern != null) {
                String lower = iform.toLowerCase();
                if (!pattern.matcher(Normalizer2.getNFKDInstance().normalize(lower).replaceAll("[\\x{300}-\\x{36f}]", "")).find()) {
                    matches = false;
                }
            }
            if (matches) {
                // The refid is converted into a tc uid so the item can be decrypted and bookmarked
                // like any other olect entry.
                String uidQuery = String.format("SELECT `uid` FROM `%s__entries_tc` WHERE `id` == '%s';", "olect", refId);
                Cursor uidResults = dictDb.rawQuery(uidQuery, null);
                if (uidResults != null) {
                    uidResults.moveToFirst();
                    if (uidResults.isAfterLast()) {
                        uidResults.close();
                    }
                    else {
                        int uid = uidResults.getInt(0);
                        uidResults.close();
                        ProductInfo item = new ProductInfo();
                        item.uid = uid;
                        item.resultKind = ProductFlags.modeCurrent;
                        item.dictId = "olect";
                        item.rowId = uid;
                        item.norm = word;
                        item.code = "sh";
                        item.subtitle = pos;
                        item.iform = refIform;
                        item.refPhrase = refPhrase;
                        item.senseNote = refSense;
                        item.synonymIform = iform;
                        item.synonymPos = pos;
                        item.strictMatch = strictMode;
                        if (strictMode)
                            item.entryPos = getPos("olect", uid);
                        // forceInsert is true, so synonym items keep their query order instead of
                        // joining the leading headword run.
                        addResult(item, results, ResultsBlock.ResultsBlockType.ResultsBlockTypeHead, strictMode ? (forcedTitle != null) ? forcedTitle : word : context.getString(R.string.dict_headwords), true);
                        noResult = false;
                    }
                }
            }
            dbResults.moveToNext();
        }
        dbResults.close();
        return !noResult;
    }
    /**
     * An unknown folder id makes folders.get throw, which is caught, so nothing changes and
     * nothing is saved.
     */
    public void renameFolder(String folderID, String name) {
        try {
            if ((name != null) && (folders.get(folderID) != null)) {
                folders.getJSONObject(folderID).put("name", name);
                saveBookmarks();
            }
        }
        catch (Exception ex) { }
    }
    /**
     * Builds ids of the form "dr:" + prefix + "#" + eId, e.g. "dr:p#e1"; the example, idiom, pv
     * and sh makers share this form, and the strip methods reverse it.
     */
    String makeDrId(String eId, String prefix) {
        return String.format("%s%s#%s", "dr:", prefix, eId);
    }
    int getDirStamp() {
        return dirStamp;
    }
    /**
     * Merges a backup into the saved file: sections are replaced only when selected and present
     * (bookmarks need both "bookmarks" and "folders"), then the result is reloaded and saved. Any
     * failure is rethrown as a RuntimeException.
     */
    public void importUserData(String json, boolean includeBookmarks, boolean includeHistory, boolean includeWords) {
        try {
            // Saving first makes bookmarks.json match memory, so sections not imported keep their
            // current contents when the file is read back.
            saveBookmarks();
            JSONObject backup = new JSONObject(json);
            JSONObject current = readJsonFile("bookmarks.json");
            if (includeBookmarks && backup.has("bookmarks") && backup.has("folders")) {
                current.put("bookmarks", backup.get("bookmarks"));
                current.put("folders", backup.get("folders"));
            }
            if (includeHistory && backup.has("history")) {
                current.put("history", backup.get("history"));
            }
            if (includeWords && backup.has("word")) {
                current.put("word", backup.get("word"));
            }
            clearIndexes();
            loadBookmarkData(current);
            saveBookmarks();
        }
        catch (Exception ex) { throw new RuntimeException(ex); }
    }
    String makeExampleId(String eId, String prefix) {
        return String.format("%s%s#%s", "x:", prefix, eId);
    }
    /**
     * Returns the earliest key expiry as a Date, with values in milliseconds. The smallest
     * non-null value wins, 0 included; if that is null or 0 and expiryEpoch is positive,
     * expiryEpoch seconds times 1000 are used instead.
     */
    Date getEarliestKeyDate() {
        if (keyExpiries == null)
            return null;
        Long lowest = null;
        for (Long value : keyExpiries.values()) {
            if ((lowest != null) && ((value == null) || (value >= lowest)))
                continue;
            lowest = value;
        }
        // E.g. expiries {5000, 0} give lowest 0, so with expiryEpoch 100 the result is
        // Date(100000).
        if (((lowest == null) || (lowest.longValue() == 0)) && (expiryEpoch > 0)) {
            lowest = Long.valueOf(expiryEpoch * 1000L);
        }
        if (lowest == null)
            return null;
        return new Date(lowest.longValue());
    }
    /**
     * Returns {origentry, type} for a sub-entry eid, or null when either argument is null or no
     * row exists.
     */
    public String[] getSubentry(String dictId, String eId) {
        if (dictId == null)
            return null;
        if (eId == null)
            return null;
        // The eid is bound as a parameter; only the dictionary name is formatted into the table
        // name.
        String query = String.format("SELECT `origentry`, `type` from `%s__subentries` WHERE `eid` = ?;", dictId);
        Cursor results = dictDb.rawQuery(query, new String[] { eId });
        if (results == null)
            return null;
        results.moveToFirst();
        if (results.isAfterLast()) {
            results.close();
            return null;
        }
        String[] info = { results.getString(0), results.getString(1) };
        results.close();
        return info;
    }
    /**
     * Same format as makeDrId with the "id:" prefix; stripIdPrefix reverses it.
     */
    String makeIdiomId(String eId, String prefix) {
        return String.format("%s%s#%s", "id:", prefix, eId);
    }
    String getRegKey() {
        return regKey;
    }
    String makePvId(String eId, String prefix) {
        return String.format("%s%s#%s", "pv:", prefix, eId);
    }
    /**
     * oalecd9 and oad share one thumbnail folder; every other dictionary uses the other one.
     */
    public String getThumbPath(String dictId) {
        if (!dictId.equals("oalecd9") && !dictId.equals("oad")) {
            return "images/thumb";
        }
        return "images/oa9thumb";
    }
    /**
     * Writes synchronously with commit; any error is ignored.
     */
    public void setBoolPref(String pref, boolean value) {
        try {
            prefs.edit().putBoolean(pref, value).commit();
        }
        catch (Exception ex) { }
    }
    String makeShId(String eId, String prefix) {
        return String.format("%s%s#%s", "sh:", prefix, eId);
    }
    /**
     * Keeps the stored type of a preference: if it is held as a string, the getInt probe throws
     * ClassCastException and the value is written back as a string.
     */
    public void setIntPref(String pref, int value) {
        try {
            // The probe's result is unused; it only checks the stored type before writing.
            prefs.getInt(pref, pref.equals("fontSize") ? 100 : 0);
            prefs.edit().putInt(pref, value).commit();
        }
        catch (ClassCastException ex) {
            prefs.edit().putString(pref, Integer.toString(value)).commit();
        }
    }
    /**
     * Decryption, download and playback all happen in AudioLoader; this call returns at once.
     */
    public void playAudio(String dict, String path) {
        AudioLoader loader = new AudioLoader();
        loader.execute(path);
    }
    /**
     * Status 0 removes the word's record; any other status replaces it. Nothing is written to disk
     * here; saveBookmarks persists wordStatus.
     */
    void setWordStatus(String wordID, int status) {
        String key = "word_" + stripNgMarker(wordID);
        if (status == 0) {
            if (wordStatus.has(key)) {
                wordStatus.remove(key);
            }
        }
        else {
            JSONObject statusEntry = new JSONObject();
            try {
                statusEntry.put("status", status);
                wordStatus.put(key, statusEntry);
            }
            catch (Exception ex) { }
        }
    }
    /**
     * True only while oalecd9 is active, i.e. keyed and not disabled.
     */
    boolean hasOa9Dict() {
        for (int i = 0; i < activeDicts.length; i++) {
            if (activeDicts[i].equals("oalecd9"))
                return true;
        }
        return false;
    }
    /**
     * Returns the short label resource for a known dictionary and "Unknown Dict" otherwise.
     */
    public String getShortDictLabel(String dictId) {
        if (dictId.equals("oalecd9")) {
            return context.getString(R.string.short_dict_label_oalecd9);
        }
        else if (dictId.equals("oalecd8")) {
            return context.getString(R.string.short_dict_label_oalecd8);
        }
        else if (dictId.equals("olect")) {
            return context.getString(R.string.short_dict_label_olect);
        }
        else if (dictId.equals("colloc")) {
            return context.getString(R.string.short_dict_label_colloc);
        }
        else if (dictId.equals("obedec")) {
            return context.getString(R.string.short_dict_label_obedec);
        }
        else if (dictId.equals("oid")) {
            return context.getString(R.string.short_dict_label_oid);
        }
        else if (dictId.equals("opvd")) {
            return context.getString(R.string.short_dict_label_opvd);
        }
        else if (dictId.equals("oad")) {
            return context.getString(R.string.short_dict_label_oad);
        }
        return "Unknown Dict";
    }
    public boolean hasPref(String pref) {
        return prefs.contains(pref);
    }
    /**
     * Shortens full part-of-speech names, e.g. "adjectives" gives "adj."; unknown names are
     * returned unchanged.
     */
    String abbreviatePos(String pos) {
        if (pos.equals("abbreviation"))
            return "abbr.";
        if (pos.equals("adjective"))
            return "adj.";
        if (pos.equals("adjectives"))
            return "adj.";
        if (pos.equals("adverb"))
            return "adv.";
        if (pos.equals("auxiliary verb"))
            return "aux. v.";
        if (pos.equals("conjunction"))
            return "conj.";
        if (pos.equals("determiner"))
            return "det.";
        if (pos.equals("noun"))
            return "n.";
        if (pos.equals("nouns"))
            return "n.";
        if (pos.equals("preposition"))
            return "prep.";
        if (pos.equals("pronoun"))
            return "pron.";
        return pos.equals("verb") ? "v." : pos;
    }
    /**
     * Builds a result item for a dictionary uid from its 'h' row. Returns null when dictDb is not
     * open or no 'h' row exists, because parsing the missing id throws.
     */
    public ProductInfo buildEntry(String dictId, int uid) {
        if (dictDb == null)
            return null;
        ProductInfo listItem = new ProductInfo();
        listItem.resultKind = ProductFlags.modeUnset;
        try {
            // rowId is the hw_index row id, which loadEntryDetails uses for Unset-kind items.
            listItem.rowId = Integer.parseInt(queryHwField(dictId, uid, "id", false));
        }
        catch (Exception ex) { return null; }
        listItem.uid = uid;
        listItem.dictId = dictId;
        listItem.norm = queryHwField(dictId, uid, "norm", false);
        listItem.code = queryHwField(dictId, uid, "type", false);
        loadEntryDetails(listItem);
        return listItem;
    }
    public String getAnchor(int index) {
        return getHelpField(index, "anchor");
    }
    /**
     * Offers the addon catalogue; the button casts context to MainActivity.
     */
    public void showExpiredDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(R.string.welcome_expired_title);
        alertDialog.setMessage(R.string.welcome_expired_text);
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton(R.string.welcome_catalogue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity main = (MainActivity)context;
                main.showAddons();
            }
        });
        alertDialog.show();
    }
    /**
     * Maps an e_id to its eid through the sc or tc map chosen by simpChars, returning null when
     * nothing matches.
     */
    public String getEid(String dictId, String eId) {
        if ((dictId == null) || (dictId.length() == 0))
            return null;
        boolean sc = getBoolPref("simpChars");
        // oalecd9 reuses two cached statements; the other dictionaries build the query on each
        // call.
        if (dictId.equals("oalecd9")) {
            SQLiteStatement statement;
            if (sc) {
                if (scEidStatement == null) {
                    scEidStatement = dictDb.compileStatement("SELECT `eid` from `oalecd9__eid_map_sc` WHERE `e_id` = ?");
                }
                statement = scEidStatement;
            }
            else {
                if (tcEidStatement == null) {
                    tcEidStatement = dictDb.compileStatement("SELECT `eid` from `oalecd9__eid_map_tc` WHERE `e_id` = ?");
                }
                statement = tcEidStatement;
            }
            statement.clearBindings();
            statement.bindString(1, eId);
            try {
                return statement.simpleQueryForString();
            }
            catch (Exception ex) { return null; }
        }
        if (eId == null)
            return null;
        // The table name is formatted from the dictionary name and script; the e_id is bound as a
        // parameter.
        String query = String.format("SELECT `eid` from `%s__eid_map_%s` WHERE `e_id` = ?;", dictId, sc ? "sc" : "tc");
        Cursor results = dictDb.rawQuery(query, new String[] { eId });
        if (results == null)
            return null;
        results.moveToFirst();
        if (results.isAfterLast()) {
            results.close();
            return null;
        }
        String eid = results.getString(0);
        results.close();
        return eid;
    }
    /**
     * The bubble_key resource chooses the field; when it is "bubble_en" and the record has none,
     * the sc or tc text is used according to simpChars.
     */
    public String getBubbleText(int index) {
        String key = context.getResources().getString(R.string.bubble_key);
        String text = getHelpField(index, key);
        if ((text == null) && key.equals("bubble_en")) {
            if (getBoolPref("simpChars")) {
                text = getHelpField(index, "bubble_sc");
            }
            else {
                text = getHelpField(index, "bubble_tc");
            }
        }
        return text;
    }
    int getUidOfEntry(String dictId, String eId) { return lookupUid(dictId, eId, false); }
    /**
     * Loads help data if needed and returns the index of the record whose href equals the
     * argument, or -1.
     */
    public int findHelpIndex(String href) {
        loadHelpTypes();
        try {
            for (int i = 0; i < helpTypes.length(); i++) {
                if (helpTypes.getJSONObject(i).get("href").equals(href))
                    return i;
            }
        }
        catch (JSONException ex) { }
        return -1;
    }
    /**
     * Returns the saved status of a word, or uncategorized when there is no record or it lacks
     * "status".
     */
    int getWordStatusCode(String word) {
        String key = "word_" + stripNgMarker(word);
        if (wordStatus.has(key)) {
            JSONObject ws = wordStatus.optJSONObject(key);
            if (ws.has("status")) {
                return ws.optInt("status");
            }
            return ProductFlags.statusUncategorized;
        }
        return ProductFlags.statusUncategorized;
    }
    /**
     * Returns the uid for an entry id from the sc table (oneTrial true) or tc table, using cached
     * statements. 0 means an empty dictId or a NullPointerException, -1 means no such row.
     */
    int lookupUid(String dictId, String eId, boolean oneTrial) {
        if ((dictId == null) || (dictId.length() == 0))
            return 0;
        int result;
        try {
            // oneTrial picks both the table and which cache map holds its statement.
            SQLiteStatement lookup = (oneTrial ? fthzScStatements : fthzTcStatements).get(dictId);
            if (lookup == null) {
                String query = "SELECT `uid` FROM `" + dictId + "__entries_" + (oneTrial ? "sc" : "tc") + "` WHERE `id` == ?;";
                lookup = dictDb.compileStatement(query);
                if (oneTrial) {
                    fthzScStatements.put(dictId, lookup);
                }
                else {
                    fthzTcStatements.put(dictId, lookup);
                }
            }
            lookup.bindString(1, eId);
            try {
                result = (int) lookup.simpleQueryForLong();
            }
            catch (SQLiteDoneException ex) { return -1; }
        }
        catch (NullPointerException ex) { return 0; }
        return result;
    }
    /**
     * Returns the "n" value of the 'sh' row for the uid, or 0 when there is none.
     */
    int getShCount(String dictId, int uid) {
        String query = String.format("SELECT `n` FROM `%s__hw_index` WHERE `uid` == %d AND `type` == 'sh';", dictId, uid);
        Cursor results = dictDb.rawQuery(query, null);
        if (results == null)
            return 0;
        results.moveToFirst();
        if (results.isAfterLast()) {
            results.close();
            return 0;
        }
        int count = results.getInt(0);
        results.close();
        return count;
    }
    /**
     * Adds the dictionary's id offset; an unknown dictionary leaves uid unchanged. subtractOffset
     * is its inverse.
     */
    public int addOffset(String dict, int uid) {
        for (int i = 0; i < dictNames.length; i++) {
            if (dictNames[i].equals(dict))
                return uid + idOffsets[i];
        }
        return uid;
    }
    public String getRef(int index) {
        return getHelpField(index, "ref");
    }
    /**
     * Returns the full label resource for a known dictionary and "Unknown Dict" otherwise.
     */
    String getDictLabel(String dictId) {
        if (dictId.equals("oalecd9")) {
            return context.getString(R.string.dict_label_oalecd9);
        }
        else if (dictId.equals("oalecd8")) {
            return context.getString(R.string.dict_label_oalecd8);
        }
        else if (dictId.equals("olect")) {
            return context.getString(R.string.dict_label_olect);
        }
        else if (dictId.equals("colloc")) {
            return context.getString(R.string.dict_label_colloc);
        }
        else if (dictId.equals("obedec")) {
            return context.getString(R.string.dict_label_obedec);
        }
        else if (dictId.equals("oid")) {
            return context.getString(R.string.dict_label_oid);
        }
        else if (dictId.equals("opvd")) {
            return context.getString(R.string.dict_label_opvd);
        }
        else if (dictId.equals("oad")) {
            return context.getString(R.string.dict_label_oad);
        }
        return "Unknown Dict";
    }
    /**
     * True only for oalecd9 entries whose subs_only value is positive, and only when expiryEpoch
     * is not positive; any query error gives false.
     */
    boolean isSubsOnly(String note, String eId) {
        if (expiryEpoch > 0)
            return false;
        if ((note != null) && note.equals("oalecd9")) {
            if (subsOnlyStatement == null) {
                String query = "SELECT `subs_only` FROM `oalecd9__entries_tc` WHERE `id` == ?";
                subsOnlyStatement = dictDb.compileStatement(query);
            }
            subsOnlyStatement.clearBindings();
            subsOnlyStatement.bindString(1, eId);
            try {
                long result = subsOnlyStatement.simpleQueryForLong();
                return (result > 0);
            }
            catch (Exception ex) { }
        }
        return false;
    }
    /**
     * Converts Java milliseconds to key time in whole seconds: 978307200000 ms gives 0, and
     * toUnixMillis(0) gives it back. Sub-second precision is lost.
     */
    public long toKeyTime(long javaTime) {
        return (javaTime / 1000L) - 978307200L;
    }
    /**
     * Sets or, for a null note, removes a bookmark's note and saves; unknown ids are ignored.
     */
    void setNote(String id, String note) {
        if (!bookmarks.has(id))
            return;
        try {
            if (note == null) {
                bookmarks.getJSONObject(id).remove("note");
            }
            else {
                bookmarks.getJSONObject(id).put("note", note);
            }
        }
        catch (JSONException ex) { return; }
        saveBookmarks();
    }
    /**
     * "x:abc#1" becomes "abc"; ids without the "x:" prefix are returned unchanged.
     */
    String stripExamplePrefix(String result) {
        if (!isExampleId(result))
            return result;
        return result.substring(2).split(Pattern.quote("#"))[0];
    }
    /**
     * Returns 0 when the homnum column is null or not a number.
     */
    int getHomnum(String dictId, int uid) {
        try {
            return Integer.valueOf(queryHwField(dictId, uid, "homnum", false));
        }
        catch (Exception ex) {
            return 0;
        }
    }
    /**
     * "root" settings live in "folder_root_settings", created with only its id on first use so
     * buildIndexes skips it. A null settings value removes the key; the change is saved.
     */
    public void setFolderSettings(String folderID, String settings) {
        try {
            if (folderID.equals("root")) {
                String realID = "folder_root_settings";
                folderID = realID;
                JSONObject check = folders.optJSONObject(realID);
                if (check == null) {
                    String modifiedID = realID;
                    JSONObject object = new JSONObject();
                    object.put("id", modifiedID);
                    folders.put(modifiedID, object);
                }
            }
            JSONObject folder = folders.getJSONObject(folderID);
            if (folder == null)
                return;
            if (settings == null) {
                folder.remove("displaysettings");
            }
            else {
                folder.put("displaysettings", settings);
            }
            saveBookmarks();
        }
        catch (JSONException ex) { }
    }
    /**
     * Asks the server which products can be bought. The reply, an array of products, is turned
     * into billing queries by ServerSyncTask, whose results go to listener.
     */
    void checkAvailablePurchases(String coupon, PurchaseListener listener) {
        JSONObject data = buildRequestPayload();
        try {
            data.put("req", "available_purchases");
            if (coupon != null)
                data.put("coupon", coupon);
            long earliestExpiry = earliestExpiry();
            if (earliestExpiry > 0) {
                data.put("earliestexpiry", earliestExpiry);
            }
            data.put("source", "play");
        }
        catch (JSONException ex) { }
        // The coupon is remembered so the later purchase sync and the billing query both carry it.
        pendingSku = coupon;
        ServerSyncTask task = new ServerSyncTask(listener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.toString());
    }
    /**
     * Bookmarks an entry under parentID (default "root"). If the entry is already bookmarked for
     * this dictionary, the existing bookmark moves there and its id is returned; otherwise a new
     * one is created last among its siblings, indexed and saved. Null name or title gives null.
     */
    public String addBookmark(String dictId, String name, String title, String forceParentName, String parentID, boolean forcePhrase) {
        if ((name == null) || (title == null))
            return null;
        if (parentID == null)
            parentID = "root";
        buildIndexes();
        // Duplicates are detected by dict + "_" + name, so the same entry in two dictionaries gets
        // two bookmarks.
        if (entryIndex.get(dictId + "_" + name) != null) {
            String bookmarkID = entryIndex.get(dictId + "_" + name);
            moveItem(bookmarkID, parentID);
            return bookmarkID;
        }
        String bookmarkID = generateId("book");
        int order = nextSortOrder(parentID);
        try {
            JSONObject bookmark = new JSONObject();
            bookmark.put("entry", name);
            bookmark.put("parent", parentID);
            if (forceParentName != null)
                bookmark.put("force_parent_name", forceParentName);
            if (forcePhrase)
                bookmark.put("force_phrase", forcePhrase);
            bookmark.put("date", toKeyTime(System.currentTimeMillis()));
            bookmark.put("sort", order);
            bookmark.put("id", bookmarkID);
            bookmark.put("dict", dictId);
            bookmark.put("name", title);
            bookmarks.put(bookmarkID, bookmark);
            if (childIndex.get(parentID) != null) {
                childIndex.get(parentID).add(bookmark);
            }
            else {
                ArrayList<JSONObject> list = new ArrayList<JSONObject>();
                list.add(bookmark);
                childIndex.put(parentID, list);
            }
            entryIndex.put(dictId + "_" + name, bookmarkID);
            saveBookmarks();
            return bookmarkID;
        }
        catch (JSONException ex) {
            return null;
        }
    }
    /**
     * Calls decryptEntry up to five times and returns the first non-null result, or null if all
     * five fail.
     */
    public String[] getEntryBody(String dictId, int uid) {
        for (int i = 0; i < 5; i++) {
            String[] results = decryptEntry(dictId, uid);
            if (results != null)
                return results;
        }
        return null;
    }
    String stripIdPrefix(String result) {
        if (!isIdiomId(result))
            return result;
        return result.substring(3).split(Pattern.quote("#"))[0];
    }
    /**
     * Inserts a prefix after the type tag: "pv:abc" with prefix "p" gives "pv:p#abc", an untagged
     * "abc" gives "p:abc", and an empty id gives just "p".
     */
    String withIdPrefix(String prefix, String eId) {
        if ((eId == null) || (eId.length() == 0))
            return prefix;
        if (eId.contains(":")) {
            int delim = eId.indexOf(":");
            return eId.substring(0, delim + 1) + prefix + "#" + eId.substring(delim + 1);
        }
        return prefix + ":" + eId;
    }
    /**
     * Creates a folder last among its parent's children, adds it to the index and saves; returns
     * its id, or null on failure.
     */
    public String createFolder(String name, String parentID) {
        buildIndexes();
        if (parentID == null)
            parentID = "root";
        String folderID = generateId("folder");
        int order = nextSortOrder(parentID);
        try {
            JSONObject folder = new JSONObject();
            folder.put("name", name);
            folder.put("parent", parentID);
            folder.put("sort", order);
            folder.put("date", toKeyTime(System.currentTimeMillis()));
            folder.put("id", folderID);
            folders.put(folderID, folder);
            if (childIndex.get(parentID) != null) {
                childIndex.get(parentID).add(folder);
            }
            else {
                ArrayList<JSONObject> list = new ArrayList<JSONObject>();
                list.add(folder);
                childIndex.put(parentID, list);
            }
            saveBookmarks();
            return folderID;
        }
        catch (Exception ex) {
            return null;
        }
    }
    /**
     * Lists items of one type from <dict>__listitems, ordered by sortkey ignoring case. oalecd9
     * also reads parentidpv, forceparent and source, and oad reads displayps. subtype and sort
     * narrow the query; for oalecd9, consecutive rows resolving to the same id and display form
     * appear once.
     */
    ArrayList<BookmarkItem> queryListItems(String dictId, String type, String subtype, String sort, boolean onePass) {
        String query;
        if (dictId.equals("oalecd9")) {
            query = String.format(
                    "SELECT DISTINCT `eid`, `subeid`, `displayform`, `sortkey`, `parentidpv`, `forceparent`, `source` FROM `%s__listitems` WHERE `type` = '%s'",
                    dictId, type);
        }
        else if (dictId.equals("oad")) {
            query = String.format(
                    "SELECT DISTINCT `eid`, `subeid`, `displayform`, `sortkey`, `displayps` FROM `%s__listitems` WHERE `type` = '%s'",
                    dictId, type);
        }
        else {
            query = String.format(
                    "SELECT DISTINCT `eid`, `subeid`, `displayform`, `sortkey` FROM `%s__listitems` WHERE `type` = '%s'",
                    dictId, type);
        }
        // "*" becomes "%"; a comma list gives an IN list of exact values, a single value a LIKE
        // match. E.g. "a*,b" gives IN ("a%", "b"), where "%" is taken literally.
        if (subtype != null) {
            String[] types = subtype.replaceAll(Pattern.quote("*"),
                    Matcher.quoteReplacement("%")).split(",");
            if (types.length > 1) {
                query += " AND `subtype` IN (";
                for (int i = 0; i < types.length; i++) {
                    if (i > 0)
                        query += ", ";
                    query += "\"" + types[i] + "\"";
                }
                query += ")";
            }
            else if (types.length == 1) {
                query += String.format(" AND `subtype` LIKE '%s'", types[0]);
            }
        }
        // The sort prefix filters by headword norm through hw_index for most dictionaries, but by
        // displayform for oalecd9.
        if ((sort != null) && (sort.length() > 0)) {
            if ((dictId != null) && !dictId.equals("oalecd9")) {
                query += String
                        .format(" AND `eid` IN (SELECT `id` FROM `%s__%s` WHERE `uid` IN (SELECT `uid` FROM `%s__hw_index` WHERE `norm` LIKE \"%s%%\" AND `type` = 'h'))",
                                dictId, "entries_tc", dictId, sort);
            }
            else {
                query += String.format(" AND `displayform` LIKE \"%s%%\"",
                        sort);
            }
        }
        // COLLATE NOCASE makes "Apple" and "apple" sort together.
        query += " ORDER BY `sortkey` COLLATE NOCASE";
        Cursor results = dictDb.rawQuery(query, null);
        if (results == null)
            return null;
        ArrayList<BookmarkItem> list = new ArrayList<BookmarkItem>();
        results.moveToFirst();
        String lastId = null;
        String lastCode = null;
        while (!results.isAfterLast()) {
            BookmarkItem item = new BookmarkItem();
            item.entryId = results.getString(0);
            item.heading = results.getString(2);
            boolean skipItem = false;
            // The id used for grouping is the entry id, replaced by its eid when one exists, and
            // by a non-empty forced parent above both.
            if (dictId.equals("oalecd9")) {
                String id = item.entryId;
                String eId = getEid(dictId, item.entryId);
                String forcedParent = results.getString(5);
                if (eId != null) {
                    id = eId;
                }
                // The forced parent also decides the subs-only check, so a row inherits the state
                // of the entry it belongs to.
                if ((forcedParent != null) && (forcedParent.length() > 0)) {
                    id = forcedParent;
                }
                item.subsOnly = isSubsOnly(dictId, id);
                // Only the previous row is compared, so duplicates collapse only when adjacent in
                // sortkey order.
                if ((lastId != null) && (lastId.equals(id))
                        && lastCode.equals(item.heading))
                    skipItem = true;
                lastCode = item.heading;
                lastId = id;
            }
            if (!skipItem) {
                item.dictId = dictId;
                item.subKey = results.getString(1);
                results.getString(3);
                if (dictId.equals("oalecd9")) {
                    item.parentIdPv = results.getString(4);
                    item.forceParent = results.getString(5);
                    // Empty strings in these columns mean none and become null.
                    if (item.parentIdPv.length() == 0)
                        item.parentIdPv = null;
                    if (item.forceParent.length() == 0)
                        item.forceParent = null;
                    // Rows whose source is "dr" are flagged as derivatives.
                    if ((results.getString(6) != null)
                            && results.getString(6).equals("dr"))
                        item.isDr = true;
                }
                else if (dictId.equals("oad")) {
                    item.overrideText = results.getString(4);
                }
                list.add(item);
            }
            results.moveToNext();
        }
        results.close();
        return list;
    }
    /**
     * Reads the tc entry id for a uid.
     */
    String getEntryId(String dictId, int uid) {
        return queryEntryId(dictId, uid, false);
    }
    /**
     * Adds a history record and returns its id. If the newest record has the same entry,
     * dictionary and title, its id is returned instead. The list is capped at 1024 by dropping the
     * oldest from both the list and the history object; nothing is saved here.
     */
    public String addHistory(String dictId, String id, String title) {
        JSONObject item = new JSONObject();
        try {
            // Only the newest record is compared, so visiting A, B, A records three entries.
            if (historyList.size() > 0) {
                JSONObject lastItem = historyList.get(0);
                String lastId = lastItem.optString("entry");
                String lastTitle = lastItem.optString("name");
                String lastNote = lastItem.optString("dict");
                if ((lastId != null) && (id != null) && (lastId.equals(id)) && (lastNote != null) && (dictId != null) && (lastNote.equals(dictId)) && (lastTitle != null) && (title != null) && (lastTitle.equals(title))) {
                    return lastItem.optString("id");
                }
            }
            String entryId = generateId("hist");
            item.put("id", entryId);
            item.put("entry", id);
            item.put("date", toKeyTime(System.currentTimeMillis()));
            item.put("name", title);
            item.put("dict", dictId);
            item.put("device", "android");
            history.put(entryId, item);
            historyList.add(0, item);
            // E.g. with 1024 records, adding one removes the oldest, leaving 1024.
            while (historyList.size() > 1024) {
                JSONObject killItem = historyList.get(historyList.size() - 1);
                historyList.remove(historyList.size() - 1);
                history.remove(killItem.getString("id"));
            }
            return entryId;
        }
        catch (Exception ex) { }
        return null;
    }
    /**
     * Reads the "unbox" text of an entry, decrypting and inflating it the same way as
     * decryptEntry; returns null when the key or row is missing or decryption fails.
     */
    public UnboxedEntry getUnboxed(String dictId, String id, int width) {
        if (dictId == null)
            return null;
        if (keyMap == null)
            return null;
        int[] key = keyMap.get(dictId);
        if (key == null)
            return null;
        boolean sc = getBoolPref("simpChars");
        // Single quotes in the id are doubled so it fits inside the quoted SQL literal.
        String query = "SELECT `name`,`type`,`body` FROM `" + dictId + "__unbox_" + (sc ? "sc" : "tc") + "` WHERE `eid` == '" + id.replace("'", "''") + "';";
        Cursor results = dictDb.rawQuery(query, null);
        if (results == null)
            return null;
        results.moveToFirst();
        if (results.isAfterLast()) {
            results.close();
            return null;
        }
        results.getString(0);
        String type = results.getString(1);
        byte[] body = results.getBlob(2);
        results.close();
        ByteBuffer buf = ByteBuffer.allocate(key.length * 4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < key.length; i++)
            buf.putInt(key[i]);
        SecretKeySpec skeySpec = new SecretKeySpec(buf.array(), "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] decrypted = cipher.doFinal(body);
            Inflater decompressor = new Inflater();
            decompressor.setInput(decrypted);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (!decompressor.finished()) {
                int count = decompressor.inflate(buffer);
                bos.write(buffer, 0, count);
            }
            bos.close();
            byte[] decompressedData = bos.toByteArray();
            String unbox = new String(decompressedData, StandardCharsets.UTF_8);
            UnboxedEntry result = new UnboxedEntry();
            result.type = type;
            result.text = unbox;
            return result;
        }
        catch (Exception ex) { }
        return null;
    }
    /**
     * Looks up the entry id for a uid in the sc or tc entries table; null when absent.
     */
    String queryEntryId(String dictId, int uid, boolean oneTrial) {
        String query = String.format("SELECT `id` FROM `%s__entries_%s` WHERE `uid` == %d;", dictId, oneTrial ? "sc" : "tc", uid);
        Cursor results = dictDb.rawQuery(query, null);
        if (results == null)
            return null;
        results.moveToFirst();
        if (results.isAfterLast()) {
            results.close();
            return null;
        }
        String id = results.getString(0);
        results.close();
        return id;
    }
    /**
     * Fills an item from the database according to resultKind, then derives its display fields.
     * Only Unset, Basic and Full kinds query the database; other kinds go straight to
     * fillEntryFields with the fields they already hold.
     */
    public void loadEntryDetails(ProductInfo listItem) {
        if (listItem == null)
            return;
        // Already loaded items only have their display fields recomputed, so later changes such as
        // selected or strictMatch show up.
        if (listItem.detailsLoaded) {
            fillEntryFields(listItem);
            return;
        }
        // Unset reads hw_index by row id with childpos, n and homnum; Full reads the 'h' row by
        // uid; Basic reads ft_index by row id.
        if ((listItem.resultKind == ProductFlags.modeUnset) || (listItem.resultKind == ProductFlags.modeBasic) || (listItem.resultKind == ProductFlags.modeFull)) {
            String query;
            if (listItem.resultKind == ProductFlags.modeUnset) {
                query = "SELECT `iform`, `uid`, `pos`, `type`, `itemeid`, `childpos`, `n`, `homnum` FROM `" + listItem.dictId + "__hw_index` WHERE `id` == " + Integer.toString(listItem.rowId) + ";";
            }
            else if (listItem.resultKind == ProductFlags.modeFull) {
                query = "SELECT `iform`, `uid`, `pos`, `type`, `itemeid` FROM `" + listItem.dictId + "__hw_index` WHERE `uid` == " + Integer.toString(listItem.uid) + " AND `type` = 'h';";
            }
            else if (listItem.resultKind == ProductFlags.modeCurrent) {
                query = "SELECT `iform`, `uid`, `pos`, `type`, `itemeid` FROM `" + listItem.dictId + "__hw_index` WHERE `uid` == " + Integer.toString(listItem.uid) + " AND `norm` LIKE '%" + listItem.norm + "%' AND `type` = 'sh';";
            }
            else {
                query = "SELECT `iformid`, `uid`, `highlightid`, `subtype` FROM `" + listItem.dictId + "__ft_index` WHERE `id` == " + Integer.toString(listItem.rowId) + ";";
            }
            Cursor results = dictDb.rawQuery(query, null);
            if (results == null)
                return;
            results.moveToFirst();
            if (results.isAfterLast()) {
                results.close();
                return;
            }
            // hw_index rows store the iform text; ft_index rows store an iform id resolved through
            // the pool table.
            if ((listItem.resultKind == ProductFlags.modeUnset) || (listItem.resultKind == ProductFlags.modeFull)) {
                listItem.iform = results.getString(0);
            }
            else {
                int formID = results.getInt(0);
                listItem.iform = getIFormById(listItem.dictId, formID);
            }
            if (listItem.resultKind == ProductFlags.modeFull) {
                listItem.norm = getNormForm(listItem.dictId, listItem.uid, false);
            }
            listItem.uid = results.getInt(1);
            if ((listItem.resultKind == ProductFlags.modeUnset) || (listItem.resultKind == ProductFlags.modeFull)) {
                // A synonym part of speech overrides the subtitle; otherwise the database value is
                // used unless dedupeResults has already fixed the subtitle.
                String version = listItem.synonymPos;
                if (version == null) {
                    if (!listItem.subtitleFixed || (listItem.subtitle == null)) {
                        listItem.subtitle = results.getString(2);
                    }
                }
                else {
                    listItem.subtitle = version;
                }
                version = results.getString(3);
                if (listItem.resultKind == ProductFlags.modeUnset) {
                    listItem.childPos = results.getString(5);
                    listItem.size = results.getInt(6);
                    listItem.homnum = results.getInt(7);
                }
                // Derivative rows replace the item's code with the row's code and take its item
                // eid for highlighting.
                if (version.equals("dr") || version.equals("dre") || version.equals("dv")) {
                    listItem.code = version;
                    listItem.itemEid = results.getString(4);
                }
                else if ((listItem.resultKind == ProductFlags.modeFull) && listItem.code.equals("x")) {
                    boolean sc = getBoolPref("simpChars");
                    String context = queryContext(listItem.dictId, listItem.contextId, sc, true);
                    if (context != null) {
                        listItem.iform = context;
                    }
                }
            }
            else {
                listItem.itemEid = results.getString(2);
                listItem.subtype = results.getString(3);
            }
            // Subs-only status is checked on every database load; it is false when expiryEpoch is
            // positive or the dictionary is not oalecd9.
            listItem.subsOnly = isSubsOnlyEntry(listItem);
            results.close();
        }
        // detailsLoaded is set even when the query found nothing, so a later call skips the query
        // and only refreshes display fields.
        fillEntryFields(listItem);
        listItem.detailsLoaded = true;
    }
    /**
     * Cycles uncategorized → unlearned → learned → uncategorized; any other stored value goes to
     * uncategorized. Nothing is saved here.
     */
    void toggleWordStatus(String wordID) {
        int status = getWordStatusCode(wordID);
        int newStatus;
        if (status == ProductFlags.statusUncategorized) {
            newStatus = ProductFlags.statusUnlearned;
        }
        else if (status == ProductFlags.statusUnlearned) {
            newStatus = ProductFlags.statusLearned;
        }
        else {
            newStatus = ProductFlags.statusUncategorized;
        }
        setWordStatus(wordID, newStatus);
    }
    /**
     * Writes keyData to keydata.json, or deletes the file when keyData is null; errors are
     * ignored.
     */
    public void saveKeyData() {
        File outputDir = context.getFilesDir();
        try {
            if (keyData == null) {
                File file = new File(outputDir, "keydata.json");
                file.delete();
            }
            else {
                String jString = keyData.toString();
                FileWriter jFile = new FileWriter(new File(outputDir, "keydata.json"));
                jFile.write(jString);
                jFile.close();
            }
        }
        catch (Exception ex) { }
    }
    /**
     * True for an oalecd9 item whose subs_only value is positive, looked up by uid, and only when
     * expiryEpoch is not positive.
     */
    boolean isSubsOnlyEntry(ProductInfo item) {
        if (expiryEpoch > 0)
            return false;
        if (!item.dictId.equals("oalecd9"))
            return false;
        String query = String.format("SELECT `subs_only` FROM `%s__entries_tc` WHERE `uid` == '%d';", item.dictId, item.uid);
        Cursor results = dictDb.rawQuery(query, null);
        if (results == null)
            return false;
        results.moveToFirst();
        if (results.isAfterLast()) {
            results.close();
            return false;
        }
        int subsOnly = results.getInt(0);
        results.close();
        return (subsOnly > 0);
    }
    /**
     * Called for every result, cancellations included; the order ids (possibly none) and the
     * pending coupon are sent to the server so it can update the license.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        List<String> orderIds = new ArrayList<>();
        if (purchases != null) {
            for (int i = 0; i < purchases.size(); i++) {
                orderIds.add(purchases.get(i).getOrderId());
            }
        }
        syncPurchases(orderIds, pendingSku, null);
    }
    /**
     * Writes bookmarks, folders, history and word statuses together to bookmarks.json; errors are
     * ignored, leaving the previous file.
     */
    public void saveBookmarks() {
        File outputDir = context.getFilesDir();
        try {
            String jString = buildBackupJson(true, true, true);
            FileWriter jFile = new FileWriter(new File(outputDir, "bookmarks.json"));
            jFile.write(jString);
            jFile.close();
        }
        catch (Exception ex) { }
    }
    /**
     * Searches Han characters by chaining: each character's hits must directly follow a hit of the
     * previous character in the same uid. Hits are keyed "uid-offset"; the first character keeps
     * all its hits, and the chain ends as soon as a character has none. E.g. for "AB", A at 7-3
     * and 7-10 and B at 7-4 and 7-12 keep only 7-4, because 7-11 has no A.
     */
    ArrayList<ResultsBlock> searchFthz(String dictId, String query) {
        boolean sc = getBoolPref("simpChars");
        StringBuilder queryBuilder = new StringBuilder();
        boolean singleChar = (query.length() == 1);
        boolean haveMatches = false;
        HashMap<String, FthzHit> matches = null;
        // Characters outside 13312–40959, the same 0x3400–0x9FFF range that search tests, are
        // skipped; only the kept characters form the search text.
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            if ((c < 13312) || (c > 40959))
                continue;
            queryBuilder.append(c);
            // Later characters only count when they directly follow a hit of the previous character.
            boolean firstChar = !haveMatches;
            // Each character builds a fresh map that becomes the filter for the next one.
            HashMap<String, FthzHit> charMatches = new HashMap<String, FthzHit>();
            String dictToSearch = sc ? "fthz_index_sc" : "fthz_index_tc";
            String order = "ORDER BY `uid` ASC, `context` ASC";
            String query2 = String.format("SELECT `offset`, `type`, `uid`, `id`, `marker`, `context` FROM `%s__%s` WHERE (`char` == '%c') %s", dictId, dictToSearch, c, order);
            Cursor results = dictDb.rawQuery(query2, null);
            if (results == null)
                return null;
            results.moveToFirst();
            int lastOffset = -1;
            int lastUid = -1;
            int lastContextIndex = -1;
            while (!results.isAfterLast()) {
                int offset = results.getInt(0);
                int uid = results.getInt(2);
                // The lookup uses offset - 1, so only directly adjacent characters chain.
                if (firstChar || (matches.get(Integer.toString(uid) + "-" + Integer.toString(offset - 1)) != null)) {
                    String type = results.getString(1);
                    int id = results.getInt(3);
                    int marker = results.getInt(4);
                    int contextIndex = results.getInt(5);
                    // Consecutive rows with the same uid, context and offset are collapsed into
                    // one hit.
                    if ((uid != lastUid) || (contextIndex != lastContextIndex) || (offset != lastOffset)) {
                        FthzHit hit = new FthzHit();
                        hit.id = id;
                        hit.type = type;
                        hit.uid = uid;
                        hit.marker = marker;
                        hit.context = contextIndex;
                        charMatches.put(Integer.toString(uid) + "-" + Integer.toString(offset), hit);
                        // A single-character search stops after 1000 hits.
                        if ((singleChar) && (charMatches.size() >= 1000))
                            break;
                        lastUid = uid;
                        lastContextIndex = contextIndex;
                        lastOffset = offset;
                    }
                }
                results.moveToNext();
            }
            results.close();
            // A character with no surviving hits clears all matches, so a partial chain gives no
            // results.
            if (charMatches.size() == 0) {
                matches = null;
                break;
            }
            matches = charMatches;
            haveMatches = true;
        }
        query = queryBuilder.toString();
        ArrayList<ResultsBlock> results = new ArrayList<ResultsBlock>();
        if ((matches != null) && (matches.size() > 0)) {
            // Hits are sorted by uid, then context, and at most 1000 become items.
            ArrayList<FthzHit> list = new ArrayList<FthzHit>(matches.values());
            Collections.sort(list, new Comparator<FthzHit>() {
                @Override
                public int compare(FthzHit o1, FthzHit o2) {
                    int dX = o1.uid - o2.uid;
                    if (dX != 0)
                        return dX;
                    return o1.context - o2.context;
                }
            });
            int cap = list.size();
            if (cap > 1000)
                cap = 1000;
            for (int h = 0; h < cap; h++) {
                FthzHit hit = list.get(h);
                int uid = hit.uid;
                // In simplified mode the hit's sc uid is mapped through its entry id to the tc uid
                // used by the other lookups.
                if (sc) {
                    String eId = queryEntryId(dictId, uid, true);
                    uid = getUidOfEntry(dictId, eId);
                }
                ProductInfo item = new ProductInfo();
                item.dictId = dictId;
                item.resultKind = ProductFlags.modeFull;
                item.rowId = hit.id;
                item.uid = uid;
                item.contextId = hit.context;
                item.marker = hit.marker;
                item.code = hit.type;
                item.searchText = query;
                if (item.code.equals("x")) {
                    addResult(item, results, ResultsBlock.ResultsBlockType.ResultsBlockTypeExample, context.getString(R.string.dict_examples), false);
                }
                else {
                    addResult(item, results, ResultsBlock.ResultsBlockType.ResultsBlockTypeDefinition, context.getString(R.string.dict_definitions), false);
                }
            }
        }
        return results;
    }
    /**
     * Converts key time in seconds back to Unix milliseconds; inverse of toKeyTime.
     */
    public long toUnixMillis(long keyTime) {
        return (keyTime + 978307200L) * 1000L;
    }
    /**
     * Returns a flat folder list for a picker: a "root" record at depth 0, real folders from depth
     * 1 in tree order, and a final "newFolder" record at depth 0.
     */
    ArrayList<JSONObject> getFolderList() {
        buildIndexes();
        ArrayList<JSONObject> folders = new ArrayList<JSONObject>();
        try {
            JSONObject rootFolder = new JSONObject();
            rootFolder.put("id", "root");
            rootFolder.put("depth", 0);
            rootFolder.put("name", "Bookmarks");
            folders.add(rootFolder);
        }
        catch (JSONException ex) { }
        // Folders at depth 1 and below come from a depth-first walk of the child index.
        collectFolders("root", 1, folders);
        try {
            JSONObject newFolder = new JSONObject();
            newFolder.put("id", "newFolder");
            newFolder.put("depth", 0);
            newFolder.put("name", "New Folder");
            folders.add(newFolder);
        }
        catch (JSONException ex) { }
        return folders;
    }
    /**
     * Main search. With no dictionary and no parent it searches every active dictionary and
     * deduplicates the merged results. Queries with Han characters use searchFthz. Other queries
     * run headword, synonym and full-text searches, then apply filters. Returns null when
     * cancelled or for an empty query.
     */
    ArrayList<ResultsBlock> search(String dictId, DictInfo dict, AsyncTask task) {
        // Each active dictionary gets its own recursive call; null results are skipped.
        if ((dictId == null) && (dict.parentDict == null)) {
            ArrayList<ResultsBlock> allResults = new ArrayList<ResultsBlock>();
            String[] dicts = activeDicts;
            for (String dictName : dicts) {
                ArrayList<ResultsBlock> results = search(dictName, dict, task);
                if (results != null)
                    allResults.addAll(results);
            }
            dedupeResults(allResults, dict);
            return allResults;
        }
        if ((task != null) && task.isCancelled())
            return null;
        // Any character in U+3400–U+9FFF sends the whole query to the Han search.
        String qM = "[\\x{3400}-\\x{9fff}]";
        Pattern qP = Pattern.compile(qM);
        Matcher qMatch = qP.matcher(dict.query);
        if (qMatch.find()) {
            return searchFthz(dictId, dict.query);
        }
        if ((dict.query == null) || (dict.query.length() == 0))
            return null;
        // normalizeLoose drops spaces and accents; a query with no usable characters returns null.
        String search = normalizeLoose(dict.query);
        if (search.length() == 0)
            return null;
        ArrayList<ResultsBlock> results = new ArrayList<ResultsBlock>();
        // Wildcards are translated twice: "ab?c*" becomes SQL "ab_c%" and regex "ab.c.*".
        String sql = search.replaceAll(Pattern.quote("?"), Matcher.quoteReplacement("_"));
        sql = sql.replaceAll(Pattern.quote("*"), Matcher.quoteReplacement("%"));
        String regex = search.replaceAll(Pattern.quote("?"), Matcher.quoteReplacement("."));
        regex = regex.replaceAll(Pattern.quote("*"), Matcher.quoteReplacement(".*"));
        int firstIndex = -1;
        Pattern spacePattern;
        boolean exactSearch;
        String likeSql;
        // Section searches match anywhere: the LIKE pattern gets "%" on both sides and a
        // word-boundary regex checks the iform.
        if (dict.isSection) {
            likeSql = "%" + sql + "%";
            String sectionRegex = normalizeQuery(dict.query).replaceAll(Pattern.quote("?"), Matcher.quoteReplacement("."));
            sectionRegex = sectionRegex.replaceAll(Pattern.quote("*"), Matcher.quoteReplacement(".*"));
            // E.g. "take off" gives "^.*\btake\b.*\boff", which needs both words in order at word
            // starts.
            sectionRegex = "^.*\\b" + sectionRegex;
            sectionRegex = sectionRegex.replaceAll(" ", Matcher.quoteReplacement("\\b.*\\b"));
            spacePattern = Pattern.compile(sectionRegex);
            exactSearch = false;
        }
        else {
            // Prefix matching is used unless excludeShort is set, the query is one character or
            // the search is required, in which case the search is exact.
            if (!dict.excludeShort && (dict.query.length() >= 2) && !dict.isRequired) {
                likeSql = sql + "%";
                exactSearch = false;
            }
            else {
                likeSql = sql;
                exactSearch = true;
            }
            spacePattern = null;
        }
        // Outside sections the head pattern is anchored at both ends, so only whole-norm matches
        // count as headwords and prefix hits go to the partial block.
        Pattern headPattern = Pattern.compile(spacePattern == null ? "^" + regex + "$" : regex);
        boolean matchEmpty = (search.length() == 0);
        boolean free = false;
        // Inside a parent, olect first looks for strict synonyms; if some are found and the view
        // is not expanded, those are filtered and returned alone. With none found, the headword
        // results get marked selected.
        if (dictId.equals("olect") && (dict.parentDict != null)) {
            searchSynonyms(likeSql, results, spacePattern, true, dict.forcedTitle);
            if ((results.size() > 0) && !dict.isExpanded) {
                applyFilters(results, dict);
                return results;
            }
            else if (results.size() == 0) {
                free = true;
            }
        }
        // matchEmpty is passed as the partial-mode flag, and strict mode is on whenever a parent
        // dictionary is set.
        boolean hasResults = searchHeadwords(dictId, likeSql, dict.exactHeadword, dict.forcedTitle, "", results, matchEmpty, headPattern, spacePattern, null, (dict.parentDict != null), task);
        if ((task != null) && task.isCancelled())
            return null;
        // Head entries found for an olect parent search with no synonyms are marked selected,
        // which changes how their summaries and filters treat them.
        if (free) {
            for (int i = 0; i < results.size(); i++) {
                if (results.get(i).type == ResultsBlock.ResultsBlockType.ResultsBlockTypeHead) {
                    for (int j = 0; j < results.get(i).entries.size(); j++)
                        results.get(i).entries.get(j).selected = true;
                }
            }
        }
        else if (dictId.equals("olect") && ((dict.parentDict == null) || dict.isExpanded)) {
            // Outside a parent, or when expanded, olect synonym hits are merged into the head
            // block.
            ArrayList<ResultsBlock> synResults = new ArrayList<ResultsBlock>();
            searchSynonyms(likeSql, synResults, spacePattern, false, null);
            mergeResults(synResults, results);
        }
        // With no headword hit, one inflection suffix is removed and the search repeats: "walking"
        // becomes "walk", "eloping" becomes "elope", "boxes" tries "boxe" then "box". Prefix
        // patterns end in "%", so this only happens for exact searches.
        if (!hasResults && dict.isSearchable) {
            boolean auto = false;
            int extraTrim = 0;
            if (likeSql.endsWith("ing")) {
                auto = true;
                likeSql = likeSql.endsWith("loping") ? likeSql.substring(0, likeSql.length()-3) + "e" : likeSql.substring(0, likeSql.length()-3);
            }
            else if (likeSql.endsWith("es") || likeSql.endsWith("ed")) {
                auto = true;
                extraTrim = 1;
                likeSql = likeSql.substring(0, likeSql.length()-1);
            }
            else if (likeSql.endsWith("s") || likeSql.endsWith("d")) {
                auto = true;
                likeSql = likeSql.substring(0, likeSql.length()-1);
            }
            // extraTrim allows a second, shorter retry for "es" and "ed" endings.
            if (auto) {
                hasResults = searchHeadwords(dictId, likeSql, dict.exactHeadword, dict.forcedTitle, "", results, matchEmpty, headPattern, spacePattern, null, (dict.parentDict != null), task);
            }
            // The second retry removes one more character, e.g. "boxe" becomes "box".
            if (!hasResults && (extraTrim > 0)) {
                hasResults = searchHeadwords(dictId, likeSql.substring(0, likeSql.length() - extraTrim), dict.exactHeadword, dict.forcedTitle, "", results, matchEmpty, headPattern, spacePattern, null, (dict.parentDict != null), task);
            }
        }
        if ((task != null) && task.isCancelled())
            return null;
        // Full-text search over ft_index for idioms, phrasal verbs, collocations and examples. For
        // a multi-word query only the first word is used in SQL, and the full phrase is checked
        // against each row's iform.
        if (!dict.excludeShort) {
            Pattern wordsPattern = null;
            // E.g. "make up" queries norms starting with "make" and keeps rows whose iform matches
            // "\bmake\b.*\bup".
            if (dict.query.contains(" ")) {
                String lastWordQuery = normalizeQuery(dict.query.trim());
                lastWordQuery = lastWordQuery.replaceAll(Pattern.quote("?"), Matcher.quoteReplacement("_"));
                lastWordQuery = lastWordQuery.replaceAll(Pattern.quote("*"), Matcher.quoteReplacement("%"));
                int spaceIndex = lastWordQuery.indexOf(" ");
                if ((spaceIndex >= 0) && (spaceIndex < (lastWordQuery.length() - 1))) {
                    String wordsRegex = lastWordQuery.toLowerCase();
                    wordsRegex = wordsRegex.replaceAll(" ", Matcher.quoteReplacement("\\b.*\\b"));
                    wordsRegex = "\\b" + wordsRegex;
                    wordsPattern = Pattern.compile(wordsRegex, Pattern.CASE_INSENSITIVE);
                    sql = lastWordQuery.substring(0, spaceIndex);
                }
            }
            // The 2000-row limit applies only when no phrase filter is used.
            String limit = (wordsPattern == null) ? " LIMIT 2000" : "";
            String queryBase;
            String normClause;
            // Exact searches add inflected norms (s, es, ed, d, ing), except when nothing was
            // found and the search has children, where only the bare form counts; prefix searches
            // are ordered by norm instead.
            if (exactSearch) {
                queryBase = "";
                if (!hasResults && dict.hasChildren) {
                    normClause = String.format(" AND (`norm` LIKE \"%s\")", sql);
                }
                else {
                    // The outer LIKE keeps norms starting with the word, and this clause narrows
                    // them to the word and these inflections.
                    normClause = String.format(" AND (`norm` LIKE \"%s\" OR `norm` LIKE \"%ss\"  OR `norm` LIKE \"%ses\"  OR `norm` LIKE \"%sed\"  OR `norm` LIKE \"%sd\"  OR `norm` LIKE \"%sing\")", sql, sql, sql, sql, sql, sql);
                }
            }
            else {
                normClause = "";
                queryBase = " ORDER BY `norm` ASC";
            }
            // The generated pattern is "<word>%" followed by the clause, order and limit.
            String query = String.format("SELECT `id`, `norm`, `type`, `iformid`, `uid` FROM `%s__ft_index` WHERE `norm` LIKE \"%s%s\"%s%s%s;", dictId, sql, "%", normClause, queryBase, limit);
            Cursor dbResults = dictDb.rawQuery(query, null);
            if (dbResults == null)
                return null;
            dbResults.moveToFirst();
            int i = 0;
            boolean headMatches = false;
            boolean idMatches = false;
            boolean pvId = false;
            while (!dbResults.isAfterLast()) {
                i++;
                if (((i % 500) == 0) && (task != null) && task.isCancelled()) {
                    break;
                }
                boolean matches = true;
                // Stress marks and apostrophes are removed from the iform before the phrase
                // pattern is applied.
                if (wordsPattern != null) {
                    int formID = dbResults.getInt(3);
                    String iformNorm = getIFormById(dictId, formID).toLowerCase();
                    iformNorm = iformNorm.replace("\u02cc", "");
                    iformNorm = iformNorm.replace("\u02c8", "");
                    iformNorm = iformNorm.replace("'", "");
                    matches = wordsPattern.matcher(iformNorm).find();
                }
                if (matches) {
                    int id = dbResults.getInt(0);
                    String norm = dbResults.getString(1);
                    String code = dbResults.getString(2);
                    ProductInfo item = new ProductInfo();
                    item.resultKind = ProductFlags.modeBasic;
                    item.rowId = id;
                    item.dictId = dictId;
                    item.norm = norm;
                    item.code = code;
                    item.ftUid = dbResults.getInt(4);
                    // Idiom codes (id, shid, drid, shv) go to the idioms block and "pv" to the
                    // phrasal verbs block. When an examples block already exists, the first idioms
                    // or phrasal verbs block is moved to firstIndex, so it comes before examples.
                    if (code.equals("id") || code.equals("shid") || code.equals("pv") || code.equals("drid") || code.equals("shv")) {
                        if (code.equals("id") || code.equals("shid") || code.equals("drid") || code.equals("shv")) {
                            if (!idMatches) {
                                if (firstIndex < 0)
                                    firstIndex = results.size();
                                addResult(item, results, ResultsBlock.ResultsBlockType.ResultsBlockTypeIdioms, context.getString(R.string.dict_ids), false);
                                // firstIndex is where the first of these full-text blocks
                                // appeared; the block just appended at the end is moved there.
                                if (headMatches) {
                                    ResultsBlock section = results.get(results.size() - 1);
                                    results.remove(results.size() - 1);
                                    results.add(firstIndex, section);
                                }
                                idMatches = true;
                            }
                            else {
                                addResult(item, results, ResultsBlock.ResultsBlockType.ResultsBlockTypeIdioms, context.getString(R.string.dict_ids), false);
                            }
                        }
                        else {
                            if (!pvId) {
                                if (firstIndex < 0)
                                    firstIndex = results.size();
                                addResult(item, results, ResultsBlock.ResultsBlockType.ResultsBlockTypePhrasalVerbs, context.getString(R.string.dict_pvs), false);
                                if (headMatches) {
                                    ResultsBlock section = results.get(results.size() - 1);
                                    results.remove(results.size() - 1);
                                    results.add(firstIndex, section);
                                }
                                pvId = true;
                            }
                            else {
                                addResult(item, results, ResultsBlock.ResultsBlockType.ResultsBlockTypePhrasalVerbs, context.getString(R.string.dict_pvs), false);
                            }
                        }
                    }
                    else if (code.equals("cl")) {
                        // Collocation hits go to their own block, which groupCollocations can
                        // later split.
                        addResult(item, results, ResultsBlock.ResultsBlockType.ResultsBlockTypeCollocation, context.getString(R.string.dict_colloc), false);
                    }
                    else {
                        if (!headMatches) {
                            if (firstIndex < 0)
                                firstIndex = results.size();
                            addResult(item, results, ResultsBlock.ResultsBlockType.ResultsBlockTypeExample, context.getString(R.string.dict_examples), false);
                            headMatches = true;
                        }
                        else {
                            addResult(item, results, ResultsBlock.ResultsBlockType.ResultsBlockTypeExample, context.getString(R.string.dict_examples), false);
                        }
                    }
                }
                dbResults.moveToNext();
            }
            dbResults.close();
        }
        // olect phrasal verb blocks are sorted by label, loading details inside the comparator; an
        // unlabelled item compares as equal.
        if (dictId.equals("olect")) {
            for (int i = 0; i < results.size(); i++) {
                if (results.get(i).type == ResultsBlock.ResultsBlockType.ResultsBlockTypePhrasalVerbs) {
                    Collections.sort(results.get(i).entries, new Comparator<ProductInfo>() {
                        @Override
                        public int compare(ProductInfo o1, ProductInfo o2) {
                            loadEntryDetails(o1);
                            loadEntryDetails(o2);
                            if ((o1.label == null) || (o2.label == null))
                                return 0;
                            return o1.label.toString().compareTo(o2.label.toString());
                        }
                    });
                }
            }
        }
        // Parent-dictionary filters run last so they see every block added above.
        applyFilters(results, dict);
        return results;
    }
    /**
     * Keeps entries whose homnum equals level; a block with no match keeps all its entries.
     */
    void filterByLevel(ArrayList<ResultsBlock> results, int level) {
        for (int i = 0; i < results.size(); i++) {
            ResultsBlock section = results.get(i);
            ArrayList<ProductInfo> filtered = new ArrayList<ProductInfo>();
            for (int h = 0; h < section.entries.size(); h++) {
                ProductInfo item = section.entries.get(h);
                if (!item.detailsLoaded) {
                    loadEntryDetails(item);
                    section.entries.set(h, item);
                }
                // homnum is filled only by Unset-kind loads, so other kinds keep 0 and match only
                // level 0.
                if (item.homnum == level) {
                    filtered.add(item);
                }
            }
            if (filtered.size() > 0)
                section.entries = filtered;
        }
    }
    /**
     * Counts all_iforms once and caches the count; a count of 0 is not cached and is queried again
     * next time.
     */
    public int getIFormCount() {
        if (dictDb == null)
            return 0;
        if (cachedIformCount > 0)
            return cachedIformCount;
        String query = String.format("SELECT COUNT(1) FROM `all_iforms`;");
        Cursor results = dictDb.rawQuery(query, null);
        if (results == null)
            return 0;
        results.moveToFirst();
        if (results.isAfterLast()) {
            results.close();
            return 0;
        }
        int count = results.getInt(0);
        results.close();
        cachedIformCount = count;
        return count;
    }
    /**
     * Reads an int preference stored either as an int or as a numeric string; fontSize defaults to
     * 100, others to 0.
     */
    public int getIntPref(String pref) {
        try {
            return prefs.getInt(pref, pref.equals("fontSize") ? 100 : 0);
        }
        catch (ClassCastException ex) { }
        // Reached only when the stored value is not an int; a missing key cannot reach here
        // because getInt returns the default.
        String stringValue = prefs.getString(pref, "0");
        int intValue = Integer.parseInt(stringValue);
        return intValue;
    }
    /**
     * Keeps entries whose subtitle shares a sense with filter (null subtitles pass). olect entries
     * other than "sh" are collected separately, once per uid, and used only when nothing else
     * passed; a block with no passing entries is left unchanged.
     */
    void filterByDefinition(ArrayList<ResultsBlock> results, String filter) {
        if (filter == null)
            return;
        for (int i = 0; i < results.size(); i++) {
            ResultsBlock section = results.get(i);
            ArrayList<ProductInfo> filtered = new ArrayList<ProductInfo>();
            ArrayList<ProductInfo> phrFiltered = new ArrayList<ProductInfo>();
            for (int h = 0; h < section.entries.size(); h++) {
                ProductInfo item = section.entries.get(h);
                if (!item.detailsLoaded) {
                    loadEntryDetails(item);
                    section.entries.set(h, item);
                }
                // Unselected, non-free olect dr and dv entries compare with an empty subtitle, so
                // they pass only an empty filter.
                String subtitle = item.subtitle;
                if (item.dictId.equals("olect") && (item.code.equals("dr") || item.code.equals("dv")) && (!item.selected) && (!item.free)) {
                    subtitle = "";
                }
                if (subtitle != null) {
                    if (!sameSense(subtitle, filter)) {
                        continue;
                    }
                }
                // E.g. olect "sh" rows go to filtered, while two "dr" rows with uid 9 add only one
                // entry to phrFiltered.
                if (item.dictId.equals("olect") && !item.code.equals("sh")) {
                    boolean found = false;
                    for (int k = 0; k < phrFiltered.size(); k++) {
                        if (phrFiltered.get(k).uid == item.uid) {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                        phrFiltered.add(item);
                }
                else {
                    filtered.add(item);
                }
            }
            // filtered wins over phrFiltered whenever it has anything.
            if (filtered.size() > 0)
                section.entries = filtered;
            else if (phrFiltered.size() > 0)
                section.entries = phrFiltered;
        }
    }
    /**
     * Returns iforms whose norm starts with the query, limited to active dictionaries, for
     * autocomplete; null for an empty query or closed database.
     */
    public String[] getIFormSuggestions(String query, AsyncTask task) {
        if ((query == null) || (query.length() == 0))
            return null;
        if (dictDb == null)
            return null;
        // NFD decomposition followed by removing non-ASCII characters strips accents: "café"
        // becomes "cafe".
        query = Normalizer.normalize(query, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
        String combinedQuery = String.format("SELECT `iform` FROM `all_iforms`");
        if ((query != null) && (query.length() > 0)) {
            String constrainedQuery = normalizeLoose(query) + "%";
            constrainedQuery = constrainedQuery.replaceAll(Pattern.quote("?"), Matcher.quoteReplacement("_"));
            constrainedQuery = constrainedQuery.replaceAll(Pattern.quote("*"), Matcher.quoteReplacement("%"));
            combinedQuery += String.format(" WHERE (`norm` LIKE '%s')", constrainedQuery);
        }
        // The dictionary filter is added only when some, but not all, dictionaries are active.
        if ((activeDicts.length > 0) && (activeDicts.length < dictNames.length)) {
            if ((query != null) && (query.length() > 0))
                combinedQuery += " AND (";
            else
                combinedQuery += " WHERE (";
            for (int i = 0; i < activeDicts.length; i++) {
                if (i > 0)
                    combinedQuery += " OR ";
                combinedQuery += "`" + activeDicts[i] +"` > 0";
            }
            combinedQuery += ")";
        }
        // Within equal norms, shorter iforms come first, so a plain form is seen before its "™"
        // variant.
        combinedQuery = combinedQuery + " ORDER BY `norm` ASC, length(`iform`) ASC, `iform` DESC";
        Cursor results = dictDb.rawQuery(combinedQuery, null);
        ArrayList<String> iforms = new ArrayList<String>();
        results.moveToFirst();
        int i = 0;
        while (!results.isAfterLast()) {
            i++;
            if (((i % 500) == 0) && (task != null) && task.isCancelled()) {
                break;
            }
            String iform = results.getString(0);
            // An iform ending in "™" is skipped when the previous one is the same text without it,
            // e.g. "Abc" then "Abc™".
            if (iform.endsWith("\u2122") && (iforms.size() > 0)) {
                String lastIform = iforms.get(iforms.size()-1);
                if ((lastIform.length() == (iform.length() - 1)) && iform.startsWith(lastIform)) {
                    results.moveToNext();
                    continue;
                }
            }
            iforms.add(results.getString(0));
            results.moveToNext();
        }
        results.close();
        String[] iformsArray = new String[iforms.size()];
        iforms.toArray(iformsArray);
        return iformsArray;
    }
    boolean hasKey(String note) {
        if (keyMap == null)
            return false;
        return keyMap.get(note) != null;
    }
    boolean isExampleId(String result) {
        return result.startsWith("x:");
    }
    String[] getDictionaryIds() {
        return dictNames;
    }
    boolean isExpiredRegkeyRegistered() {
        return expiredRegkeyRegistered;
    }
    boolean isIdiomId(String result) {
        return result.startsWith("id:");
    }
    /**
     * Orders all dictionaries, keyed or not, with the same rules as reloadDictionaries, reading
     * the default preferences through android.preference.
     */
    public String[] getSortedDicts(String forcedSortKey, boolean forceCompressed) {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < dictNames.length; i++) {
            names.add(dictNames[i]);
        }
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Collections.sort(names, new Comparator<String>() {
            @Override
            public int compare(String list1, String list2) {
                int v1 = sharedPrefs.getInt("dict_sort_order_" + list1, 1000);
                int v2 = sharedPrefs.getInt("dict_sort_order_" + list2, 1000);
                if (v1 == v2) {
                    if (forcedSortKey != null) {
                        if (forcedSortKey.equals(list1)) {
                            return forceCompressed ? 1 : -1;
                        }
                        else if (forcedSortKey.equals(list2)) {
                            return forceCompressed ? -1 : 1;
                        }
                    }
                }
                return v1 - v2;
            }
        });
        String[] result = new String[names.size()];
        names.toArray(result);
        return result;
    }
    boolean isPvId(String result) {
        return result.startsWith("pv:");
    }
    /**
     * Serializes the selected sections into one JSON string; saveBookmarks uses all three, and
     * export can pick a subset. Returns null on failure.
     */
    public String buildBackupJson(boolean bookmarksFlag, boolean historyFlag, boolean wordFlag) {
        try {
            JSONObject allData = new JSONObject();
            if (bookmarksFlag) {
                allData.put("bookmarks", bookmarks);
                allData.put("folders", folders);
            }
            if (historyFlag)
                allData.put("history", history);
            if (wordFlag)
                allData.put("word", wordStatus);
            return allData.toString();
        }
        catch (Exception ex) {
            return null;
        }
    }
    /**
     * colloc, olect, oid and opvd always report multiple parts of speech; others need a positive
     * "multipos" value on the 'h' row.
     */
    boolean hasMultiPos(String dictId, int uid) {
        if (!dictId.equals("colloc") && !dictId.equals("olect") && !dictId.equals("oid") && !dictId.equals("opvd")) {
            String multiPos = queryHwField(dictId, uid, "multipos", false);
            if (multiPos != null) {
                try {
                    if (Integer.valueOf(multiPos).intValue() > 0)
                        return true;
                }
                catch (Exception ex) { }
            }
            return false;
        }
        return true;
    }
    /**
     * Accepts a preference stored as boolean, int or string: an int is true when non-zero, and a
     * string goes through Boolean.parseBoolean, so "true" is true but "1" is false.
     */
    public boolean getBoolPref(String pref) {
        try {
            return prefs.getBoolean(pref, false);
        }
        catch (ClassCastException ex) { }
        // Reached only when the stored value is not a boolean.
        try {
            int value = prefs.getInt(pref, 0);
            return (value != 0);
        }
        catch (ClassCastException ex) { }
        // Reached only when the stored value is neither boolean nor int.
        String stringValue = prefs.getString(pref, "0");
        boolean boolValue = Boolean.parseBoolean(stringValue);
        return boolValue;
    }
    JSONObject getBookmark(String id) {
        return bookmarks.optJSONObject(id);
    }
    boolean isRegistered() {
        return regkeyRegistered;
    }
    JSONObject getFolder(String id) {
        return folders.optJSONObject(id);
    }
    /**
     * Clears all history, saves, and rebuilds the now empty sorted list.
     */
    public void resetHistory() {
        history = new JSONObject();
        saveBookmarks();
        sortHistory();
    }
    /**
     * Returns the sorted children of a folder id ("root" for the top level), or null when it has
     * none.
     */
    ArrayList<JSONObject> getChildren(String id) {
        buildIndexes();
        return childIndex.get(id);
    }
    /**
     * Loads audio in the background and plays it on the handler's thread. Local decrypted audio is
     * tried first; if there is none, the path is posted to the audio server. Network failure shows
     * a not-connected dialog.
     */
    private class AudioLoader extends AsyncTask<String, Void, Void> {
        /**
         * Returns null in every case; the outcome is shown by playback or the error dialog.
         */
        @Override
        protected Void doInBackground(String... paths) {
            byte[] audio = loadAudioBytes(paths[0]);
            boolean success = false;
            // loadAudioBytes returns null when there is no audio key, no matching row or a decrypt
            // failure, and each of these leads to a download.
            if (audio == null) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(context.getString(R.string.audio_url)).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    // The server gets the path without the {gb} and {us} markers, URL-encoded into
                    // a form body.
                    String pathWithoutUsGb = paths[0].replace("{gb}", "").replace("{us}", "");
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream ());
                    wr.writeBytes("device=android&path=" + Uri.encode(pathWithoutUsGb));
                    wr.flush();
                    wr.close();
                    connection.getResponseCode();
                    InputStream response = connection.getInputStream();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    int nRead;
                    byte[] data = new byte[16384];
                    while ((nRead = response.read(data, 0, data.length)) != -1) {
                        buffer.write(data, 0, nRead);
                    }
                    buffer.flush();
                    audio = buffer.toByteArray();
                    success = true;
                }
                catch (Exception ex) {
                    // Dialogs must be shown on the handler's thread, not on the background thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                            alertDialog.setMessage(context.getString(R.string.audio_notconnected));
                            alertDialog.setNeutralButton(R.string.reader_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                        }
                    });
                }
                finally {
                    if (connection != null)
                        connection.disconnect();
                }
            }
            if (audio == null)
                return null;
            // Only downloaded audio can be slowed, so local audio always plays at normal speed.
            final boolean doSlow = success;
            final byte[] lAudio = audio;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        File dir = context.getCacheDir();
                        String extension = ".m4a";
                        // The file gets an ".ogg" extension when its first four bytes match the
                        // values checked, and ".m4a" otherwise.
                        if ((lAudio.length >= 4) && (lAudio[0] == 79) && (lAudio[1] == 103) && (lAudio[2] == 103) && (lAudio[3] == 83)) {
                            extension = ".ogg";
                        }
                        // The temporary file is made readable and marked for deletion when the VM
                        // exits; the player reads it through a file descriptor.
                        File outputFile = File.createTempFile("audio", extension, dir);
                        outputFile.setReadable(true);
                        outputFile.deleteOnExit();
                        FileOutputStream out = new FileOutputStream(outputFile);
                        out.write(lAudio);
                        out.close();
                        // Resetting first lets the shared player take a new source even while
                        // another clip is playing.
                        audioPlayer.reset();
                        FileInputStream fis = new FileInputStream(outputFile);
                        audioPlayer.setDataSource(fis.getFD());
                        fis.close();
                        audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                return false;
                            }
                        });
                        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                            }
                        });
                        // Slower playback at 0.6 speed needs API level 23 or later and the
                        // "slowerExampleAudio" preference.
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && doSlow && getBoolPref("slowerExampleAudio")) {
                            audioPlayer.setPlaybackParams(audioPlayer.getPlaybackParams().setSpeed(0.6f));
                        }
                        audioPlayer.prepare();
                        audioPlayer.start();
                    } catch (Exception e) { }
                }
            });
            return null;
        }
    }
    /**
     * Result of getUnboxed: the row's type and the decrypted text.
     */
    class UnboxedEntry {
        String text;
        String type;
    }
    /**
     * One Han-search hit; id, uid, type, context and marker are copied onto the result item, and
     * uid and context order the list.
     */
    private static class FthzHit {
        int id;
        int uid;
        int context;
        int marker;
        String type;
    }
    /**
     * Posts a request to the server and routes the reply on the UI thread. The body is "data="
     * plus the JSON, with "&lastupdate=" when a second argument is given. An object reply goes to
     * handleServerResponse, an array reply is turned into product queries, and anything else calls
     * the listener's onError2.
     */
    private class ServerSyncTask extends AsyncTask<String, Void, String> {
        boolean updateRequested = false;
        PurchaseListener listener;
        public ServerSyncTask(PurchaseListener listener) {
            this.listener = listener;
        }
        /**
         * Any network or read error is printed and the text read so far is returned, "" when
         * nothing was read, which onPostExecute then treats as an error.
         */
        @Override
        protected String doInBackground(String... requests) {
            String result = "";
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(context.getString(R.string.server_url)).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream ());
                // The request JSON is written as is after "data=".
                wr.writeBytes("data=" + requests[0]);
                if (requests.length > 1) {
                    wr.writeBytes("&lastupdate=" + requests[1]);
                }
                wr.flush();
                wr.close();
                // The status code is read but not checked; getInputStream throws for error
                // statuses, which the catch handles.
                connection.getResponseCode();
                InputStream response = connection.getInputStream();
                InputStreamReader reader = new InputStreamReader(response);
                int data = reader.read();
                while (data != -1) {
                    result = result + ((char)data);
                    data = reader.read();
                }
            }
            catch (Exception ex) { ex.printStackTrace(); }
            finally {
                if (connection != null)
                    connection.disconnect();
            }
            return result;
        }
        /**
         * Runs on the UI thread after the request finishes, whether it succeeded or not.
         */
        @Override
        protected void onPostExecute(String data) {
            // Only update syncs clear the flag; available-purchase requests never set it.
            if (updateRequested) {
                syncInProgress = false;
            }
            super.onPostExecute(data);
            // Parsing as an object first; a reply that is not a JSON object falls through to the
            // array attempt.
            try {
                JSONObject object = new JSONObject(data);
                handleServerResponse(object, listener);
            }
            catch (Exception ex1) {
                // An array reply lists purchasable products.
                try {
                    JSONArray array = new JSONArray(data);
                    ArrayList<String> subsSkus = new ArrayList<>();
                    ArrayList<String> iapSkus  = new ArrayList<>();
                    ArrayList<String> itemSkus = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        if (object.optString("type") == null)
                            continue;
                        // Subscriptions go to subsSkus; every other product goes to iapSkus, with
                        // its "items" value at the same index in itemSkus.
                        if (object.optString("type").equals("subs")) {
                            subsSkus.add(object.optString("prodid"));
                        }
                        else {
                            iapSkus.add(object.optString("prodid"));
                            itemSkus.add(object.optString("items"));
                        }
                        String prodid = object.optString("prodid");
                        if (prodid != null) {
                            // Each product record is kept by prodid, replacing an earlier record
                            // with the same prodid.
                            purchaseRecords.put(prodid, object);
                        }
                    }
                    // The SKU lists and the pending coupon are handed to the billing query, which
                    // runs once billing is connected.
                    querySubscriptions(subsSkus, iapSkus, itemSkus, listener, pendingSku);
                }
                catch (Exception ex2) {
                    // Neither an object nor an array: the listener, if any, is told through
                    // onError2.
                    if (listener != null)
                        listener.onError2();
                }
            }
        }
    }
    /**
     * Callback for available-purchase requests: onError2 when the reply cannot be parsed,
     * onPurchases with the product list and coupon.
     */
    interface PurchaseListener {
        void onError2();
        void onPurchases(List<PurchaseItem> purchases, String coupon);
    }
    public static class PurchaseItem {
        public SkuDetails details;
        public String[] skuIds;
        public boolean subscription;
        public int position;
        public int quantity;
        public boolean owned;
    }
}
