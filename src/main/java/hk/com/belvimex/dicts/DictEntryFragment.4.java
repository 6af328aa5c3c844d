package hk.com.belvimex.dicts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Shows one dictionary entry. It builds the XML page with its stylesheets and keeps the
 * navigation, bookmark and theme menu icons in step with its state.
 */
public class DictEntryFragment extends Fragment {

  /**
   * Int pref read by buildPageXml: 0 selects the white background, 2 black, and any other value
   * brown.
   */
  private static final String BACKGROUND_SIZE_PRM = "backgroundColor";

  private String dictId;
  private Uri currentUri;
  private String currentEntry;
  private int entryPosition;
  private int fthzJumpIndex;
  private boolean loaded;
  private String highlightType;
  private String highlightId;
  private String addlHighlight;
  private String addlHighlightSub;
  private boolean skeletonMode;
  private int audioAutoPlay;
  private String headword;
  private String currentDictId;
  private MenuItem menuHistory;
  private MenuItem backMenuItem2;
  private MenuItem backMenuItem;
  private MenuItem forwardMenuItem;
  private MenuItem copyMenuItem;

  private ArrayList<BookmarkItem> entries2;
  private int entryIndex;
  private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
  private boolean isBackNavigation = false;
  private ArrayList<String> pendingStrings = new ArrayList<String>();

  private void updateNavButtons() {
    if (backMenuItem == null || copyMenuItem == null)
      return;

    // With no entry list, both arrows are hidden. Otherwise back is enabled above index 0 and
    // forward below the last index, so a one-item list disables both.
    if (entries2 != null) {
      backMenuItem.setVisible(true);
      copyMenuItem.setVisible(true);
      backMenuItem.setEnabled(entryIndex > 0);
      copyMenuItem.setEnabled(entryIndex < entries2.size() - 1);

      if (backMenuItem.isEnabled()) {
        backMenuItem.setIcon(R.drawable.ic_arrow_back_white_24dp);
      } else {
        // mutate() keeps the half alpha (128 of 255) from changing other users of the same
        // drawable.
        Drawable icon = getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp).mutate();
        icon.setAlpha(128);
        backMenuItem.setIcon(icon);
      }
      if (copyMenuItem.isEnabled()) {
        copyMenuItem.setIcon(R.drawable.ic_arrow_forward_white_24dp);
      } else {
        Drawable icon = getResources().getDrawable(R.drawable.ic_arrow_forward_white_24dp).mutate();
        icon.setAlpha(128);
        copyMenuItem.setIcon(icon);
      }
    } else {
      backMenuItem.setVisible(false);
      copyMenuItem.setVisible(false);
    }
  }

  /**
   * Apply stylesheets to the document being loaded
   */
  private String buildPageXml(String scheme, String result) {
    String text;
    // Returns null when settings are not available, so callers must handle a null page.
    DictionaryManager dictManager = ((MainActivity) getActivity()).getSettings();
    if (dictManager == null)
      return null;

    // Trim to the first <unbox and last </unbox>, drop every xhtml: prefix, then put it back on a
    // and br only. The prefix strip must come first, or it would undo the re-added prefixes.
    // Without DOTALL the trims only apply when no line break comes before or after them.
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
    String backgroundCSS = dictManager.getIntPref(BACKGROUND_SIZE_PRM) == 0 ? "<?xml-stylesheet type=\"text/css\" href=\"https://dict/cssfiles/background-white.css\"?>" :
        dictManager.getIntPref(BACKGROUND_SIZE_PRM) == 2 ? "<?xml-stylesheet type=\"text/css\" href=\"https://dict/cssfiles/background-black.css\"?>" :
            "<?xml-stylesheet type=\"text/css\" href=\"https://dict/cssfiles/background-brown.css\"?>";

    /*
     *  Add the xhtml namespace to the root element
     */
    String unbox = String.format("<%s-unbox>", scheme) + text + String.format("</%s-unbox>", scheme);
    // Offset just past the opening tag of the entry's own root, not the scheme wrapper. It stays 0
    // if no tag is found, and then the hide stylesheet goes before the wrapper.
    int insertAt = 0;
    if (text.startsWith("<wf-g-blk>")) {
      // replaceAll adds the namespace to every such tag, not only the first. Repeating a namespace
      // declaration is valid XML.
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
      // The identity template copies every node and attribute. The empty templates added below
      // remove just the matched elements. In skeleton mode this block is built even when nothing
      // is hidden.
      String xslt = "<xsl:stylesheet id=\"hides\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xhtml=\"http://www.w3.org/1999/xhtml\" version=\"1.0\">"
          + "<xsl:template match=\"node()|@*\"><xsl:copy><xsl:apply-templates select=\"node()|@*\"/></xsl:copy></xsl:template>";

      // Removes chn and chnsep. Text directly before a chn goes through a choose, and its
      // otherwise branch copies it unchanged.
      if (shouldHideChinese(skeletonMode, dictManager)) {
        xslt += "<xsl:template match=\"chn\"/>";
        xslt += "<xsl:template match=\"chnsep\"/>";
        xslt += "<xsl:template match=\"*/text()[following-sibling::chn]\"><xsl:choose>"
            + "<xsl:when test=\"substring(., string-length(.) - 1, string-length(.)) = ' '\"><xsl:copy-of select=\"substring(., 0, string-length(.) - 1)\"/></xsl:when>"
            + "<xsl:otherwise><xsl:copy-of select=\".\"/></xsl:otherwise></xsl:choose></xsl:template>";
      }

      // Cross-references are hidden only in skeleton mode and only when defaultHideXref is set.
      if (skeletonMode && dictManager.getBoolPref("defaultHideXref")) {
        xslt += "<xsl:template match=\"xr[@xt='see' or @xt='see.c' or @xt='cp' or @xt='picat' or @xt='rn' or @xt='useat']\"/>";
        xslt += "<xsl:template match=\"xr[@xt='id' and preceding-sibling::seealso[@xt='id']]\"/>";
        xslt += "<xsl:template match=\"seealso[@xt='see' or @xt='see.c' or @xt='cp' or @xt='id' or @xt='picat' or @xt='useat' or @xt='rn']\"/>";
      }

      // The href="#hides" processing instruction finds the embedded stylesheet through its id. The
      // DOCTYPE declares that id as an ID attribute so the fragment reference can resolve. The
      // stylesheet is placed as the first child of the root.
      unbox = "<?xml-stylesheet type=\"text/xsl\" href=\"#hides\"?> <!DOCTYPE entry [<!ATTLIST xsl:stylesheet id    ID    #REQUIRED>]>" + unbox.substring(0, insertAt) + xslt
          + "</xsl:stylesheet>" + unbox.substring(insertAt);
    }

    // The XML declaration must come first. The CSS processing instructions must sit in the prolog
    // before the root, so the order is base CSS, size, font, background, then the entry. Entries
    // from oalecd9 get dict9.css and all others dict.css.
    text = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + String.format("<?xml-stylesheet type=\"text/css\" href=\"https://dict/cssfiles/%s\"?>", dictId.equals("oalecd9") ? "dict9.css" : "dict.css") + textSizeCSS + fontCSS + backgroundCSS + unbox;
    return text;
  }

  /**
   * Skeleton mode reads only the skel* pref and normal mode only the perm* pref.
   */
  public static boolean shouldHideChinese(boolean skeletonMode, DictionaryManager dm) {
    return (!skeletonMode && dm.getBoolPref("permHideChinese")) || (skeletonMode && dm.getBoolPref("skelHideChinese"));
  }

  public static boolean shouldHideEnglish(boolean skeletonMode, DictionaryManager dm) {
    return (!skeletonMode && dm.getBoolPref("permHideEnglish")) || (skeletonMode && dm.getBoolPref("skelHideEnglish"));
  }

  private void openModal(Uri uri, String title) {
    Fragment frag = newInstance(uri);
    // Any arguments set by newInstance are replaced by this fresh bundle, so the uri is put in
    // again below.
    frag.setArguments(new Bundle());
    frag.getArguments().putBoolean("modal", true);
    frag.getArguments().putString("dictid", dictId);
    frag.getArguments().putParcelable("uri", uri);
    if (title != null)
      frag.getArguments().putString("force_title", title);

    showChildFragment(frag);
  }

  private void showChildFragment(Fragment frag) {
    getChildFragmentManager();
    FragmentTransaction ft = getChildFragmentManager().m();
    ft.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
    ft.g(null);
    ft.r(R.id.modal, frag);
    ft.i();
    // Rebuilds the options menu so it reflects the modal now on top.
    getActivity().invalidateOptionsMenu();
  }

  private void showNoteDialog(final String id) {
    final DictionaryManager dictManager = ((MainActivity) getActivity()).getSettings();
    final JSONObject item = dictManager.getBookmark(id);
    if (item == null) {
      return;
    }

    // optString gives "" for a missing key, so a bookmark without a note counts as having none.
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
      // The same removeBookmark call runs whichever label is shown.
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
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

  public static void showEditNoteDialog(MainActivity activity, final String id, final Runnable onComplete) {
    final DictionaryManager dictManager = activity.getSettings();
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(activity.getString(R.string.book_notes));
    final EditText note = new EditText(activity);
    final JSONObject item = dictManager.getBookmark(id);
    // The builder is already made, but no dialog is shown when the bookmark is gone.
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
        // onComplete must not be null. It runs after the note is saved and before the dialog
        // closes.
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

  private void updateNoteIcon() {
    if (menuHistory == null || getActivity() == null)
      return; // The menu may not have been created yet
    DictionaryManager dictManager = ((MainActivity) getActivity()).getSettings();
    String id = dictManager.findBookmarkId(headword, currentDictId);
    String note = null;
    if (id != null) {
      JSONObject item = dictManager.getBookmark(id);
      if (item != null) {
        note = item.optString("note");
      }
    }
    // A note icon takes priority over the star. A filled star means bookmarked without a note, and
    // an outline means not bookmarked.
    if (note != null && note.length() > 0) {
      menuHistory.setIcon(R.drawable.ic_note_white_24dp);
    } else {
      menuHistory.setIcon((id != null ? R.drawable.ic_star_white_24dp : R.drawable.ic_star_border_white_24dp));
    }
  }

  private void parseArguments(Uri uri) {
    currentUri = uri;

    dictId = currentUri.getQueryParameter("dictid");
    highlightId = currentUri.getQueryParameter("highlight_id");
    highlightType = currentUri.getQueryParameter("highlight_type");

    // These are only overwritten when addlhighlight is present, so earlier values stay otherwise.
    if (currentUri.getQueryParameter("addlhighlight") != null) {
      addlHighlight = currentUri.getQueryParameter("addlhighlight");
      addlHighlightSub = currentUri.getQueryParameter("addlhighlightsub");
    }

    // A missing or non-numeric value makes parseInt throw, leaving -1 as "no position".
    try {
      entryPosition = Integer.parseInt(currentUri.getQueryParameter("entryuid"));
    } catch (Exception e) {
      entryPosition = -1;
    }

    try {
      fthzJumpIndex = Integer.parseInt(currentUri.getQueryParameter("fthz_jump_index"));
    } catch (Exception e) {
      fthzJumpIndex = -1;
    }

    // parseBoolean never throws and treats anything but "true" (any case) as false. The stored
    // lastSkeletonMode applies only when the parameter is missing or empty.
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

    currentEntry = currentUri.getQueryParameter("display_head");

    // display_head wins. Otherwise the form comes from entryuid, or else from entryidstring when
    // it resolves to a uid of 0 or more. If neither works, currentEntry keeps its null or empty
    // value.
    if (currentEntry == null || currentEntry.length() == 0) {
      if (dictId != null) {
        if (entryPosition >= 0)
          currentEntry = dictManager.getIForm(dictId, entryPosition);
        else if (currentUri.getQueryParameter("entryidstring") != null) {
          String entryid = currentUri.getQueryParameter("entryidstring");
          int uid = dictManager.getUidOfEntry(dictId, entryid);
          if (uid >= 0)
            currentEntry = dictManager.getIForm(dictId, uid);
        }
      }
    }

    try {
      isBackNavigation = Boolean.parseBoolean(currentUri.getQueryParameter("no_scrollheads"));
    } catch (Exception e) {
      isBackNavigation = false;
    }

    updateMenuVisibility(false);

  }

  private void updateThemeIcon() {
    if (backMenuItem2 == null || getActivity() == null)
      return; // The menu may not have been created yet

    boolean inverted = isSkeletonMode();
    Drawable icon = getResources().getDrawable(inverted ? R.drawable.ic_brightness_3_white_24dp : R.drawable.ic_brightness_1_white_24dp);
    // Tints the moon icon (skeleton mode) or the circle icon white. mutate() keeps the tint off
    // the shared drawable.
    icon.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    backMenuItem2.setIcon(icon);

  }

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
      sectionName = isSimpChar ? "用语库" : "用語庫\t";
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

    // Hiding Chinese wins when both are hidden. Unknown types fall back to NOTE, and langbank and
    // writing keep LANGUAGE BANK. For example, "grammar" with simplified characters and nothing
    // hidden gives "GRAMMAR POINT 语法说明".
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
    uri.appendQueryParameter("dictid", product.note);
    uri.appendQueryParameter("entryuid", Integer.toString(product.width));
    // Highlight parameters are added only when both values are set.
    if (product.fullName != null && product.shortName != null) {
      uri.appendQueryParameter("highlight_type", product.fullName);
      uri.appendQueryParameter("highlight_id", product.shortName);
    }

    // A total of 3 gives fthz_jump_index=2. With a total of 0 or less the parameter is left out,
    // and parseArguments then uses -1.
    if (product.total > 0) {
      int index = product.total - 1;
      uri.appendQueryParameter("fthz_jump_index", Integer.toString(index));
    }

    return uri;
  }

}
