package hk.com.belvimex.dicts;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Fragment that shows a dictionary entry. This part builds the entry XML:
// it applies highlights, adds the stylesheets and the unbox and navigation links.
// Members used here and declared in other parts:
//   private String buildFontSizeCss(DictionaryManager manager)
//   private String insertSequence(String text, String[] parts, CharSequence sequence, boolean flag)
//   public static boolean shouldHideChinese(boolean flag, DictionaryManager manager)
//   public static boolean shouldHideEnglish(boolean flag, DictionaryManager manager)
//   public static String getSectionTitle(String type, boolean flag, DictionaryManager manager)
public class DictEntryFragment extends Fragment {

	private String dictId;
	private String forceTitle, currentEntry, currentDictId;
	private int listPosition = 0;
	private boolean isBackNavigation = false;
	private String headword;
	private ArrayList<Uri> linkUris = new ArrayList<Uri>();
	private ArrayList<String> boxTypes = new ArrayList<String>();
	private ArrayList<String> boxTitles = new ArrayList<String>();
	private ArrayList<String> boxIds = new ArrayList<String>();
	private ArrayList<String> shortcutLabels = new ArrayList<String>();
	private Uri currentUri;
	private MenuItem copyMenuItem, backMenuItem, backMenuItem2, forwardMenuItem;
	private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
	private int audioAutoPlay;
	private Handler handler = new Handler();
	private ArrayList<ProductInfo> entries;
	private int entryIndex;
	private String highlightType, highlightId, addlHighlight, addlHighlightSub;
	private String lastAnchor = null;
	private int entryPosition;
	private String imagePath;
	private ArrayList<BookmarkItem> entries2;
	private boolean fromSearch;
	private boolean hasPhrasalVerbs;
	private boolean skeletonMode;
	private boolean loaded;
	int selectedPosition;

	private String buildEntryXml(String xml) {
		MainActivity act = (MainActivity)getActivity();
		DictionaryManager settings = act.getSettings();
		// The fragment must be attached to a MainActivity, or the cast fails. Without settings, no
		// XML is built and null is returned.
		if( settings == null )
			return null;
		String cssFolder = settings.getCssFolder();
		String dictImagePath = settings.getDictImagePath(dictId);
		String dictThumbImagePath = settings.getThumbPath(dictId);

		// Cleared on every build so the collected lists describe only this entry and box indices
		// start at 0.
		linkUris.clear();
		boxTypes.clear();
		boxTitles.clear();
		boxIds.clear();
		shortcutLabels.clear();

		// drop the illustrations of a few BEDEC entries
		if (dictId.equals("obedec") && headword != null
				&& (headword.equals("_file_5") || headword.equals("_store_7") || headword.equals("_transport_6"))) {
			xml = xml.replaceAll("<ill>.*?</ill>", "");
		}

		// OID illustrations become images
		if (dictId.equals("oid")) {
			xml = xml.replaceAll("<ill [^>]*?ref=\"([^\"]*)\"[^>]*>", "<xhtml:img class=\"ill\" src=\"OUP_IMAGE_PATHoid/$1\"/>");
		}

		// OAD: map private-use characters and fix an image name
		if (dictId.equals("oad")) {
			// Character.toChars returns a surrogate pair for these code points above U+FFFF, so
			// each one-unit match becomes two UTF-16 units.
			xml = xml.replaceAll("\uEEC3", new String(Character.toChars(0x247E5)));
			xml = xml.replaceAll("\uEEA3", new String(Character.toChars(0x25ED7)));
			if (settings.getBoolPref("simpChars")) {
				String mapChar = "魟";
				xml = xml.replaceAll(mapChar, "<xhtml:span style=\"font-face:OALECD8;\">魟</xhtml:span>");
			}
			// The dot in the pattern matches any character.
			xml = xml.replaceAll("fire hydrant.jpg", "fire_hydrant.jpg");
		}

		lastAnchor = xml;
		loaded = xml.contains("<id-g") || xml.contains("<idm-g");
		hasPhrasalVerbs = xml.contains("<pv-g");

		imagePath = null;
		Pattern imgPattern = Pattern.compile("<xhtml:a href=\"expandimg:([^\"]*)");
		Matcher imgMatcher = imgPattern.matcher(xml);
		if (imgMatcher.find() && imgMatcher.groupCount() > 0)
			imagePath = imgMatcher.group(1);
		else {
			// Falls back to the first illustration image. This must run before OUP_IMAGE_PATH is
			// replaced further down, since the pattern needs the placeholder.
			imgPattern = Pattern.compile("<xhtml:img class=\"ill\" src=\"OUP_IMAGE_PATH/([^\"]*)");
			imgMatcher = imgPattern.matcher(xml);
			if (imgMatcher.find() && imgMatcher.groupCount() > 0) {
				imagePath = imgMatcher.group(1);
			}
		}

		if (dictId.equals("obedec")) {
			// The listed obedec images are shown at 50% width instead of 80%, and $1 keeps the
			// image name.
			xml = xml.replaceAll(
					"(bar_graph1|flow_chart9|gatefold5|histogram1|kitemark13|line_graph1|pictogram1|pie_chart1|scatter_daigram1).png\" width=\"80%\"",
					"$1.png\" style=\"min-width: 50%;\" width=\"50%\"");
		}

		if (dictId.equals("oalecd9")) {
			// oalecd9 labels come from shcut content with inner tags stripped. Other dictionaries
			// take the text attribute of sd-g elements, in document order.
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
		if (highlightType != null && highlightId != null) {
			String elemName = highlightType;
			String attrValue = highlightId;
			Matcher m;
			// For oalecd9 the field itself becomes "e_id" and queryAttr stays null, so only the
			// e_id rule below marks elements. The field keeps the new value after this call.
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
				// Element-name pattern: dr followed by any run of '-', 'g' and 'e', such as dr-g
				// or dr-ge.
				elemName = "dr[-ge]*";
			}
			else if (highlightType.equals("dv")) {
				// a variant inside a derivative highlights the whole derivative
				String tmpAttrName = "id";
				String tmpAttrValue = highlightId;
				String tmpElemName = "vs?";
				// "vs?" matches both v and vs elements. If nothing matches, or no dr-g precedes
				// the match, the variant itself is highlighted by its id.
				Pattern p = Pattern.compile(String.format("(<%s [^>]*%s=\"%s\"[^>]*)(>)", tmpElemName, tmpAttrName, tmpAttrValue), Pattern.CASE_INSENSITIVE);
				m = p.matcher(xml);
				String revName = "dr-g";
				String revSearchKey = "<dr-g eid=\"";
				// This must equal the length of revSearchKey, which is 11 characters, so that pos1
				// lands on the first character of the attribute value.
				int revSearchKeyLength = 11;
				if (m.find()) {
					// lastIndexOf on the prefix finds the closest derivative group opening before
					// the matched variant.
					int pos1 = xml.substring(0, m.start()).lastIndexOf(revSearchKey);
					if (pos1 >= 0) {
						tmpAttrName = "eid";
						tmpElemName = revName;
						pos1 += revSearchKeyLength;
						int pos2;
						// Scans to the closing quote; with no quote, the value runs to the end of
						// xml.
						for (pos2 = pos1; pos2 < xml.length() && xml.charAt(pos2) != '"'; pos2++) {
						}
						tmpAttrValue = xml.substring(pos1, pos2);
					}
				}
				// From here on, element, attribute and value point either at the enclosing dr-g or
				// at the variant.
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
				Pattern r = Pattern.compile(String.format("(>([^<]*[^a-z])?)(%s)([^a-z])", highlightId),
						Pattern.CASE_INSENSITIVE);
				// replaceAll does not rescan its own output, so each pass marks at most one more
				// occurrence per text run; the ten passes bound the work. highlightId is used as
				// regex syntax here, not as literal text.
				for (int k = 0; k < 10; k++)
					xml = r.matcher(xml).replaceAll("$1<highlight>$3</highlight>$4");
			}
			else if (highlightType.equals("plaintext")) {
				// Same repeated passes as above, without the word-boundary groups, so matches
				// inside longer words are marked too.
				Pattern r = Pattern.compile(String.format("(>[^<]*)(%s)", highlightId), Pattern.CASE_INSENSITIVE);
				for (int k = 0; k < 10; k++)
					xml = r.matcher(xml).replaceAll("$1<highlight>$2</highlight>");
			}
			// This is tested outside the chain above, so it is reached after the oalecd9 rewrite.
			if (highlightType.equals("e_id")) {
				xml = xml.replaceAll(String.format("(<[^>]* e_id=\"%s\"[^>]*)(>)", attrValue), "<highlight/>$1 highlight=\"y\"$2");
			}
			if (queryAttr != null) {
				// obedec ids here carry a prefix ending in "_x_". A bare id matches any attribute
				// value that ends with "_x_" plus the id.
				if (dictId.equals("obedec") && highlightType.equals("x") && !attrValue.contains("_x_")) {
					m = Pattern.compile(String.format("(<%s [^>]*%s=\"[^\"]*_x_%s\"[^>]*)(>)", elemName, queryAttr, attrValue), Pattern.CASE_INSENSITIVE).matcher(xml);
					xml = m.replaceAll("<highlight/>$1 highlight=\"y\"$2");
				}
				else {
					// attrValue may list several ids separated by commas; each one is marked in
					// turn.
					for (String id : attrValue.split(",")) {
						m = Pattern.compile(String.format("(<%s [^>]*%s=\"%s\"[^>]*)(>)", elemName, queryAttr, id), Pattern.CASE_INSENSITIVE).matcher(xml);
						xml = m.replaceAll("<highlight/>$1 highlight=\"y\"$2");
					}
				}
			}
		}

		// A self-closing element matched as "(<name ...)(>)" ends up as ".../ highlight=\"y\">".
		// This moves the slash back, so <x eid="7"/> becomes <x eid="7" highlight="y"/>.
		xml = xml.replaceAll("/ highlight=\"y\">", " highlight=\"y\"/>");

		if (addlHighlight != null && addlHighlightSub != null) {
			for (String id : addlHighlightSub.split(",")) {
				Pattern p = Pattern.compile(String.format("(<%s [^>]*%s=\"%s\")([^>]*>)", addlHighlight, addlHighlight, id));
				Matcher m = p.matcher(xml);
				xml = m.replaceAll("<addlhighlight/>$1 highlight=\"y\"$2");
			}
			// An element hit by both highlights would carry the attribute twice, which is not
			// well-formed XML, so the pair is collapsed into one.
			xml = xml.replaceAll("highlight=\"y\" highlight=\"y\"", "highlight=\"y\"");
		}

		// collect the unbox links of the entry
		Pattern r;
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
		int insertPos = 0;
		while (m.find()) {
			if (m.groupCount() > 3) {
				// Ids in the attribute are separated by exactly "; ".
				String[] ids = m.group(4).split("; ");
				if (dictId.equals("oad")) {
					// oad irregular-verb links become one fixed item pointing at the irregular
					// verb page, and the box lookup is skipped.
					if (ids[0].startsWith("oad_irregular_verb")) {
						String substituteType = "oad_iv";
						String attrs = String.format(
								"<unbox-list-item type=\"%s\" unleft=\"leftmost\" untop=\"ipdh\"%s%s>" +
										"<xhtml:a href=\"h:oad_show_irregular_verbs\" class=\"xref\">&#x2002;<arrow>&#x27a1;</arrow>&#x2002;%s</xhtml:a></unbox-list-item>",
								substituteType, "", "", "verb forms");
						// The matcher keeps scanning the text as it was before this loop, while
						// xml is rebuilt. insertPos is the total growth from earlier splices and
						// maps matcher offsets onto the current string. For example, replacing a
						// 40-character tag with a 300-character item adds 260 to every later
						// offset.
						xml = xml.substring(0, m.start() + insertPos) + attrs + xml.substring(m.end() + insertPos);
						insertPos += attrs.length() - (m.end() - m.start());
						continue;
					}
				}
				String attrs = "";
				// opvd carries the ng flag of the original tag over onto the generated item.
				if (dictId.equals("opvd") && xml.substring(m.start() + insertPos, m.end() + insertPos).contains("ng=\"ng\"")) {
					attrs = " ng=\"ng\"";
				}
				// once set, the flag stays set for the remaining ids of this link
				boolean found = false;
				for (int k = 0; k < ids.length; k++) {
					String id1 = ids[k];
					// Counts earlier identical ids in the same link, so the nth repeat asks for
					// the nth box of that id. For ids "a; b; a", the third gets occurrence 1. The
					// comparison is made before trimming.
					int occurence = 0;
					for (int i = 0; i < k; i++)
						if (ids[i].equals(id1))
							occurence++;
					id1 = id1.trim();
					DictionaryManager.UnboxedEntry unboxed = settings.getUnboxed(dictId, id1, occurence);
					// When no box is stored, oalecd9 ids with this prefix fall back to an mlt list
					// query. The untrimmed id goes into the URI.
					if (unboxed == null && dictId.equals("oalecd9") && id1.startsWith("u4cdebea65f7df6b4")) {
						ArrayList<BookmarkItem> mltEntries = settings.queryListItems(dictId, "mlt", id1, null, false);
						if (mltEntries != null && mltEntries.size() > 0) {
							found = true;
							linkUris.add(Uri.fromParts("mlt", ids[k], null));
							boxTypes.add("mlt");
						}
					}
					if (unboxed != null) {
						Uri.Builder builder = new Uri.Builder();
						builder.scheme("https");
						builder.path("/ub");
						builder.appendQueryParameter("dictid", dictId);
						builder.appendQueryParameter("unboxid", id1);
						builder.appendQueryParameter("unboxoffset", Integer.toString(occurence));
						Uri uri = builder.build();
						boolean found2 = false;
						// A link already collected for the same dictionary, id and occurrence is
						// not added again, so each box is listed once.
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
					if (found && (dictId.equals("oalecd9") || dictId.equals("opvd") || dictId.equals("oad"))) {
						// The oupshowbox index is the position in boxTypes. That list stays
						// parallel to linkUris because every branch adds to both, so adding to
						// only one list would make the links open the wrong box.
						String boxType = boxTypes.get(boxTypes.size() - 1);
						String title = getSectionTitle(boxType, skeletonMode, settings);
						// Only the default pattern has a fifth group, so only oad copies the
						// remaining attributes of the link onto the item.
						String otherAttrs = m.groupCount() > 4 ? m.group(5) : "";
						String entry1 = String.format("<unbox-list-item type=\"%s\"%s%s><xhtml:a href=\"oupshowbox:%d\" class=\"xref\">&#x2002;<arrow>&#x27a1;</arrow>&#x2002;%s</xhtml:a></unbox-list-item>",
								boxType, attrs, otherAttrs, boxTypes.size() - 1, title);
						xml = xml.substring(0, m.start() + insertPos) + entry1 + xml.substring(m.end() + insertPos);
						// Same bookkeeping as the verb-forms splice. It has to be updated after
						// every splice, or later items land in the wrong place.
						insertPos += entry1.length() - (m.end() - m.start());
					}
				}
			}
		}

		Matcher m2 = null;
		// m2 is kept only when at least one illustration reference exists.
		if (dictId.equals("colloc")) {
			Pattern r2 = Pattern.compile("<ill ref=\"([^\"]*)\" */>");
			m2 = r2.matcher(xml);
			if (m2.find()) {
				// find() advanced past the first match, so reset rewinds it and the list loop
				// below sees every illustration reference. m2 keeps reading the text from before
				// the link tags were removed.
				m2.reset();
			}
			else {
				m2 = null;
			}
		}
		if ( !dictId.endsWith("oalecd9") && !dictId.endsWith("opvd") && !dictId.endsWith("oad") ) {
			// For dictionaries other than oalecd9, opvd and oad, m still reads the text it was
			// created on at the unbox scan. replaceAll resets it and rewrites that text, deleting
			// every matched link tag. Any change made to xml between that scan and this line would
			// be lost for those dictionaries.
			xml = m.replaceAll("");
		}

		// oalecd9, opvd and oad already got inline items, so the separate box list is built only
		// for the other dictionaries, and not when skeleton mode hides notes.
		if ((m2 != null || boxTypes.size() > 0)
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
			if (m2 != null) {
				while (m2.find() && m2.groupCount() > 0) {
					String a1 = m2.group(0);
					String a2 = m2.group(1);
					String title = getSectionTitle("colloctopic", skeletonMode, settings);
					// Spaces in the reference become underscores in the otherref link.
					bob.append(String.format("<unbox-list-item type=\"illref\"><xhtml:a href=\"otherref:%s\" class=\"xref\">&#x2002;<arrow>&#x27a1;</arrow>&#x2002;%s</xhtml:a></unbox-list-item>",
							a2.replace(" ", "_"), title));
				}
			}
			bob.append("</unbox-list>");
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
			// These arrays have a fixed capacity. An entry with more than 100 verb-form blocks
			// throws ArrayIndexOutOfBoundsException at the hundred-and-first.
			int[] starts = new int[100];
			int[] ends = new int[100];
			int count = 0;
			while (m.find()) {
				starts[count] = m.start();
				ends[count] = m.end();
				count++;
			}
			// Blocks are spliced from last to first so the recorded offsets of earlier blocks stay
			// valid while the text grows.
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
				String q = xml.substring(starts[counter], ends[counter]).replaceAll("</vp-gs>", "</vp-gs></xhtml:span>")
						.replaceAll("(<vp-gs[^>]*>)",
								String.format("%s<xhtml:span class='clgcontents%d' style='display:%s'>$1", s, counter, expansionState));
				xml = xml.substring(0, starts[counter]) + q + xml.substring(ends[counter]);
			}
		}

		if (dictId.equals("olect")) {
			boolean b = false;
			if (highlightId != null) {
				int idx1 = xml.indexOf("<cl-g>");
				int idx2 = xml.indexOf("</cl-g>");
				// Only the first <cl-g> block is checked for the highlighted id, and only when it
				// does not start at offset 0.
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
			// Pattern.quote and Matcher.quoteReplacement keep the tags and the script text
			// literal, so no character in them acts as regex or group syntax.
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

		if (dictId.equals("opvd")) {
			String s = "none";
			String q = "<pv-g-head><xhtml:a onclick=\"var el = document.querySelector('.pvicontents');el.style.display = (el.style.display != 'block' ? 'block' : 'none' );var head = document.querySelector('.pviheadtri');head.innerHTML = (el.style.display != 'block' ? '►' : '▼');\"><xhtml:span class='pviheadtri'>"
					+ (s.equals("block") ? "▼" : "►") + "</xhtml:span> SEE ALL</xhtml:a></pv-g-head><pv-g-list>";
			// The replacement ends with "<pv-g-list>" again, so the next line wraps that same tag.
			// The result is the header followed by a hidden span around the list.
			xml = xml.replaceAll(Pattern.quote("<pv-g-list>"), Matcher.quoteReplacement(q));
			xml = xml.replaceAll(Pattern.quote("<pv-g-list>"), Matcher.quoteReplacement("<xhtml:span class='pvicontents' style='display:" + s + "'><pv-g-list>"));
			xml = xml.replaceAll(Pattern.quote("</pv-g-list>"), Matcher.quoteReplacement("</pv-g-list></xhtml:span>"));
		}

		if (dictId.equals("oid")) {
			String s = "none";
			String q = "<id-g-head><xhtml:a onclick=\"var el = document.querySelector('.pvicontents');el.style.display = (el.style.display != 'block' ? 'block' : 'none' );var head = document.querySelector('.pviheadtri');head.innerHTML = (el.style.display != 'block' ? '►' : '▼');\"><xhtml:span class='pviheadtri'>"
					+ (s.equals("block") ? "▼" : "►") + "</xhtml:span> SEE ALL</xhtml:a></id-g-head><id-g-list>";
			// Same two-step wrapping for the id-g lists, reusing the pvi class names.
			xml = xml.replaceAll(Pattern.quote("<id-g-list>"), Matcher.quoteReplacement(q));
			xml = xml.replaceAll(Pattern.quote("<id-g-list>"), Matcher.quoteReplacement("<xhtml:span class='pvicontents' style='display:" + s + "'><id-g-list>"));
			xml = xml.replaceAll(Pattern.quote("</id-g-list>"), Matcher.quoteReplacement("</id-g-list></xhtml:span>"));
		}

		// gather the "see also" references into one collapsible list
		Pattern xr = Pattern.compile("(<xr xt=\"see.c\">(.*?)</xr>)");
		Matcher m4 = xr.matcher(xml);
		while (m4.find() && m4.groupCount() > 1) {
			String a1 = m4.group(2);
			boxIds.add(a1);
		}
		// replaceAll resets the matcher, so every collected reference is removed from the body and
		// shown again only in the list below.
		xml = m4.replaceAll("");

		if (boxIds.size() > 0 && !(skeletonMode && settings.getBoolPref("defaultHideXref"))) {
			StringBuilder seeCtitle = new StringBuilder();
			seeCtitle.append("<xr-list><xr-title><xhtml:a onclick=\"var el = document.querySelector('.xritems');el.style.display = (el.style.display != 'block' ? 'block' : 'none' );var head = document.querySelector('.seecheadtri');head.innerHTML = (el.style.display != 'block' ? '►' : '▼');\"><xhtml:span class='seecheadtri'>►</xhtml:span> SEE ALSO</xhtml:a></xr-title>");
			seeCtitle.append("<xhtml:span class='xritems'>");
			for (int k = 0; k < boxIds.size(); k++) {
				String title1 = boxIds.get(k);
				seeCtitle.append(String.format("<xr-item><xr xt=\"see.c\">%s</xr></xr-item>", title1));
			}
			seeCtitle.append("</xhtml:span></xr-list>");
			// The list goes before the first <d> when that precedes both the first <s> and the
			// first sense group. Otherwise it goes before the sense group when that comes no later
			// than <s>, or when there is no <s>; failing that, before <s>. With none of the three
			// present, the list is not inserted and the removed references do not appear.
			int idx = dictId.equals("obedec") ? xml.indexOf("<n-blk") : xml.indexOf("<n-g");
			int idx2 = xml.indexOf("<s>");
			int idx3 = xml.indexOf("<d>");
			if (idx3 < 0 && dictId.equals("obedec")) {
				idx3 = xml.indexOf("<d ");
			}
			if (idx3 >= 0 && dictId.equals("obedec")) {
				// In obedec, an id-g or pv-g block earlier than the first definition moves the
				// insertion point up to that block.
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
		boolean hasAudio = skeletonMode || shouldHideEnglish(skeletonMode, settings) || shouldHideChinese(skeletonMode, settings)
				|| settings.getBoolPref("audioHideBrEHead") || settings.getBoolPref("audioHideBrESent")
				|| settings.getBoolPref("audioHideNAmEHead") || settings.getBoolPref("audioHideNAmESent");
		// The paths are used as regex replacements, so '$' or '\' in them would act as group
		// syntax. Every placeholder added above, including the oid images, must still be present
		// here.
		xml = xml.replaceAll("OUP_IMAGE_PATH", dictImagePath);
		xml = xml.replaceAll("OUP_THUMB_IMAGE_PATH", dictThumbImagePath);
		xml = xml.replaceAll("↔", "⇔");
		if (hasAudio) {
			StringBuilder set1 = new StringBuilder();
			set1.append("<xsl:stylesheet id=\"hides\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xhtml=\"http://www.w3.org/1999/xhtml\" version=\"1.0\" hidden=\"y\">");
			// The identity template copies every node and attribute. Each template added below
			// overrides it for what it matches, and an empty template drops the matched nodes.
			String ut = "<xsl:template match=\"node()|@*\"><xsl:copy><xsl:apply-templates select=\"node()|@*\"/></xsl:copy></xsl:template>";
			set1.append(ut);
			String set2 = set1.toString();
			if (shouldHideEnglish(skeletonMode, settings)) {
				StringBuilder build1 = new StringBuilder(set2);
				String build2;
				if (dictId.equals("obedec")) {
					build1.append("<xsl:template match=\"chn\" priority=\"2\"><chn><xsl:apply-templates/></chn></xsl:template>");
					build1.append("<xsl:template match=\"savepunct\" priority=\"2\"><savepunct><xsl:apply-templates/></savepunct></xsl:template>");
					build1.append("<xsl:template match=\"spunc\" priority=\"2\"><spunc><xsl:apply-templates/></spunc></xsl:template>");
					build1.append("<xsl:template match=\"sd/text()|d/text()|ud/text()|dc/text()|ds/text()|s//text()[not(ancestor::chn) and not(ancestor::spunc)]|help//text()[not(ancestor::chn) and not(ancestor::x) and not(ancestor::x-blk) and not(ancestor::help-head)]|help//xhtml:br|etym/text()|althead/text()|sd//*|d//*|ud//*|dc//*|ds//*|etym//*|xrex|und//*|althead//*\"/>");
					build1.append("<xsl:template match=\"subhead[descendant::chn]/text()|cm[descendant::chn]/text()|subhead[descendant::chn]//*|cm[descendant::chn]//*|u[descendant::chn]//text()\"/>");
					// In obedec with English hidden, Chinese text outside cl and x loses one
					// leading space.
					build1.append("<xsl:template match=\"chn[not(ancestor::cl) and not(ancestor::x)]//text()\" priority=\"3\"><xsl:choose><xsl:when test=\"substring(., 1, 1) = ' '\"><xsl:copy-of select=\"substring(., 2)\"/></xsl:when><xsl:otherwise><xsl:copy-of select=\".\"/></xsl:otherwise></xsl:choose></xsl:template>");
					build2 = build1.toString();
				} else {
					if (dictId.equals("olect")) {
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
					build1.append("<xsl:template match=\"text()[following-sibling::chn]\"><xsl:choose><xsl:when test=\"substring(., string-length(.) - 1, string-length(.)) = ' '\"><xsl:copy-of select=\"substring(., 0, string-length(.) - 1)\"/></xsl:when><xsl:otherwise><xsl:copy-of select=\".\"/></xsl:otherwise></xsl:choose></xsl:template>");
					build2 = build1.toString();
				}
				else {
					xml = xml.replaceAll("SYNONYM SCALE 詞義標尺", "SYNONYM SCALE");
					xml = xml.replaceAll("SYNONYM SCALE 词义标尺", "SYNONYM SCALE");
					xml = xml.replaceAll("PATTERNS AND COLLOCATIONS 句型和搭配", "PATTERNS AND COLLOCATIONS");
					build1.append("<xsl:template match=\"chn\"/>");
					build1.append("<xsl:template match=\"chnsep\"/>");
					build1.append("<xsl:template match=\"*/text()[following-sibling::chn or following-sibling::chnsep or parent::*/following-sibling::chn or parent::*/following-sibling::chnsep]\"><xsl:choose><xsl:when test=\"substring(., string-length(.) - 1, string-length(.)) = ' '\"><xsl:copy-of select=\"substring(., 0, string-length(.) - 1)\"/></xsl:when><xsl:otherwise><xsl:copy-of select=\".\"/></xsl:otherwise></xsl:choose></xsl:template>");
					build2 = build1.toString();
				}
				set2 = build2;
			}
			StringBuilder build3 = new StringBuilder(set2);
			if (skeletonMode) {
				if (settings.getBoolPref("defaultHideExample")) {
					if (dictId.equals("oalecd9")) {
						build3.append("<xsl:template match=\"x-g-blk[not(ancestor::un)]\"/>");
					}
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
						// The line break is inserted only when pronunciations are hidden, since
						// the pron-gs that separated these forms is dropped.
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
					// For oalecd9 and oad, any bare middle dot character is removed; elsewhere
					// only the linked dot is removed, matched literally. This edits xml itself
					// rather than going through the stylesheet.
					String u = "<xhtml:a href=\"help:w\">\u0387</xhtml:a>"; // middle dot
					if (dictId.equals("oalecd9") || dictId.equals("oad")) {
						u = "[\u0387\u00b7]";
					}
					else {
						u = Pattern.quote(u);
					}
					xml = xml.replaceAll(u, "");
				}
			}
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
			xml = build3.toString() + xml;
		}

		// links to the previous and next entries
		ProductInfo prevEntry = null, nextEntry = null;
		// Neighbour links are built only at list position 0 and not on back navigation. A negative
		// entryPosition makes the lookup use the entryidstring of currentUri, so currentUri must
		// be set then.
		if (listPosition == 0 && !isBackNavigation) {
			int uid = entryPosition;
			if (uid < 0) {
				String idstring = currentUri.getQueryParameter("entryidstring");
				uid = settings.getUidOfEntry(dictId, idstring);
			}
			if (uid >= 0) {
				int position = uid;
				// Neighbours are taken one step either side after subtractOffset, then converted
				// back with addOffset.
				position = settings.subtractOffset(dictId, position);
				prevEntry = settings.buildEntry(dictId, settings.addOffset(dictId, position-1));
				nextEntry = settings.buildEntry(dictId, settings.addOffset(dictId, position+1));
			}
		}

		if (prevEntry != null || nextEntry != null) {
			StringBuilder bob = new StringBuilder();
			String str = "", str2 = "";
			bob.append("<xhtml:div style=\"padding-bottom:6px; overflow:hidden;\">");
			settings.loadEntryDetails(prevEntry);
			settings.loadEntryDetails(nextEntry);
			// Labels are filled only when entries is null or non-empty, or for oid, opvd and oad.
			// Otherwise both links are emitted with empty text.
			if ((entries == null || entries.size() > 0) || dictId.equals("oid") || dictId.equals("opvd") || dictId.equals("oad") ) {
				if (dictId.equals("olect") && entries != null) {
					ProductInfo item = null, item2 = null;
					// olect labels come from the neighbours of entryIndex in entries, not from
					// prevEntry and nextEntry. A neighbour outside the list leaves its label
					// empty.
					if (entryIndex > 0 && entryIndex - 1 < entries.size())
						item = entries.get(entryIndex - 1);
					if (entryIndex + 1 < entries.size())
						item2 = entries.get(entryIndex + 1);
					if (item != null) {
						// Labels are HTML-encoded because they are placed in the XML as text.
						str = TextUtils.htmlEncode(item.label.toString());
						if (item.isbn == null || item.isbn.length() == 0) {
							String poses = item.publisher != null ? item.publisher : item.subtitle;
							str += String.format(" <p>%s</p>", settings.abbreviatePos(poses));
							int shCount = settings.getShCount(item.note, item.width);
							if (shCount > 0)
								str += String.format(" %d", shCount);
						}
					}
					if (item2 != null) {
						str2 = TextUtils.htmlEncode(item2.label.toString());
						if (item2.isbn == null || item2.isbn.length() == 0) {
							String poses = item2.publisher != null ? item2.publisher : item2.subtitle;
							str2 += String.format(" <p>%s</p>", settings.abbreviatePos(poses));
							int shCount = settings.getShCount(item2.note, item2.width);
							if (shCount > 0)
								str2 += String.format(" %d", shCount);
						}
					}
				} else if (dictId.equals("colloc")) {
					if (prevEntry != null) {
						str = TextUtils.htmlEncode(prevEntry.label.toString());
						str += String.format(" <p>%s</p>", settings.abbreviatePos(prevEntry.subtitle));
						if (prevEntry.size > 0)
							str += String.format(" %d", prevEntry.size);
					}
					if (nextEntry != null) {
						str2 = TextUtils.htmlEncode(nextEntry.label.toString());
						str2 += String.format(" <p>%s</p>", settings.abbreviatePos(nextEntry.subtitle));
						if (nextEntry.size > 0)
							str2 += String.format(" %d", nextEntry.size);
					}
				} else {
					if (prevEntry != null) {
						str = TextUtils.htmlEncode(prevEntry.label.toString());
						int homnum = settings.getHomnum(prevEntry.note, prevEntry.width);
						if (homnum > 0) {
							// The homonym number is shown for every dictionary except oalecd8,
							// oalecd9, oid and oad.
							if (dictId != null && !dictId.equals("oalecd8") && !dictId.equals("oalecd9") && !dictId.equals("oid") && !dictId.equals("oad"))
								str += String.format("<xhm>%d</xhm>", homnum);
						}
						if (settings.hasMultiPos(prevEntry.note, prevEntry.width))
							str += String.format(" <p>%s</p>", settings.abbreviatePos(prevEntry.subtitle));
						if (dictId.equals("olect")) {
							int shCount = settings.getShCount(prevEntry.note, prevEntry.width);
							if (shCount > 0)
								str += String.format(" %d", shCount);
						}
					}
					if (nextEntry != null) {
						str2 = TextUtils.htmlEncode(nextEntry.label.toString());
						int homnum = settings.getHomnum(nextEntry.note, nextEntry.width);
						if (homnum > 0) {
							if (dictId != null && !dictId.equals("oalecd8") && !dictId.equals("oalecd9") && !dictId.equals("oid") && !dictId.equals("oad"))
								str2 += String.format("<xhm>%d</xhm>", homnum);
						}
						if (settings.hasMultiPos(nextEntry.note, nextEntry.width))
							str2 += String.format(" <p>%s</p>", settings.abbreviatePos(nextEntry.subtitle));
						if (dictId.equals("olect")) {
							int shCount = settings.getShCount(nextEntry.note, nextEntry.width);
							if (shCount > 0)
								str2 += String.format(" %d", shCount);
						}
					}
				}
			}
			// Without an entries list, the links use the preventryint: and nextentryint: schemes.
			String src = entries == null ? "int" : "";
			// %% is the String.format escape for a literal percent sign.
			bob.append(String.format("<xhtml:div style=\"float: left; font-size: 13pt; width:50%%;\"><xhtml:a href=\"preventry%s:\">%s</xhtml:a></xhtml:div>", src, str));
			bob.append(String.format("<xhtml:div style=\"float: right; font-size: 13pt; width:50%%; text-align: right;\"><xhtml:a href=\"nextentry%s:\">%s</xhtml:a></xhtml:div>", src, str2));
			bob.append("</xhtml:div>");
			xml = bob + xml;
		}

		String css = dictId.equals("oalecd9") ? "dict9.css" : "dict.css";
		xml = "<link rel=\"stylesheet\" type=\"text/css\" href=\"https://dict/" + cssFolder + css + "\"/>" + xml;
		// Each later step prepends. The final order is the XML declaration, the CSS instructions,
		// the XSL instruction and DOCTYPE, then the entry root holding the dictId element.
		xml = "<entry xmlns:xhtml=\"http://www.w3.org/1999/xhtml\">" + String.format("<%s>", dictId) + xml + String.format("</%s>", dictId);
		// move the AWL tag behind the headword and homonym number
		if (xml.contains("<hawl> <xhtml:a href=\"help:awl\"><boxtag type=\"awl\">AW</boxtag></xhtml:a> </hawl>")) {
			xml = xml.replaceAll(Pattern.quote("<hawl> <xhtml:a href=\"help:awl\"><boxtag type=\"awl\">AW</boxtag></xhtml:a> </hawl>"), "");
			xml = xml.replaceAll("(</h>(<homonym hm=\".\"/><hm>.*?</hm>)?)",
					"$1 " + Matcher.quoteReplacement("<hawl> <xhtml:a href=\"help:awl\"><boxtag type=\"awl\">AW</boxtag></xhtml:a> </hawl>"));
		}
		// The processing instruction points at "#hides". The inline DOCTYPE declares the id of
		// xsl:stylesheet as an ID attribute, so that reference can resolve to the stylesheet
		// placed inside the entry.
		if (hasAudio)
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
		// 0 selects white, 2 black, and any other value brown.
		if (settings.getIntPref("backgroundColor") == 0) {
			xml = "<?xml-stylesheet type=\"text/css\" href=\"https://dict/" + cssFolder + "background-white.css\"?>" + xml;
		}
		else if (settings.getIntPref("backgroundColor") == 2) {
			xml = "<?xml-stylesheet type=\"text/css\" href=\"https://dict/" + cssFolder + "background-black.css\"?>" + xml;
		}
		else {
			xml = "<?xml-stylesheet type=\"text/css\" href=\"https://dict/" + cssFolder + "background-brown.css\"?>" + xml;
		}
		// This is added last so the XML declaration stays the very first thing in the document.
		xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><?xml-stylesheet type=\"text/css\" href=\"https://dict/fontface1.css\"?><?xml-stylesheet type=\"text/css\" href=\"https://dict/fontface2.css\"?>"
				+ "<?xml-stylesheet type=\"text/css\" href=\"https://dict/" + cssFolder + css + "\"?>" + xml + "</entry>";

		// play the headword audio automatically, one clip every two seconds
		if (audioAutoPlay > 0) {
			String top = xml;
			String contentXml;
			// Audio is looked for from the start up to the end of the first top-g, with side
			// groups and verb forms removed. If no audio link is found there, the first pron-gs
			// (oalecd9) or ei-g of the whole document is used.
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
				// Link targets are percent-encoded, so they are decoded before the checks and
				// playback.
				String xml2 = Uri.decode(m.group(1));
				// Mode 1 skips US clips, and any other positive mode skips GB clips. Skipped clips
				// do not advance count, so played clips stay two seconds apart; the third one
				// starts at 4000 ms.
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

}
