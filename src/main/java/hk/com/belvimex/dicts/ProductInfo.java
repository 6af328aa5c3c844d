/*
 * Data holder for one result entry: display text, identifiers, positions and flags, grouped in
 * ResultsBlock.entries. It has no methods, and its public or package-private fields are read and
 * written directly by other classes in the package.
 */
package hk.com.belvimex.dicts;

import java.util.Date;

public class ProductInfo {
    int contextId;
    int marker;
    int rowId;

    public String refPhrase;
    public String subtype;

    public CharSequence label;
    public CharSequence matchText;
    public CharSequence matchContext;
    public CharSequence summary;
    CharSequence originalLabel;

    public boolean highlighted;

    String code;
    String synonymIform;
    String norm;
    String searchText;
    String iform;
    String dictId;

    String childPos;
    String entryPos;
    String highlightId;
    String senseNote;
    String synonymPos;
    String highlightType;

    public Date date;

    String itemEid;
    String subtitle;
    CharSequence originalSummary;

    boolean selected;
    boolean hasDuplicates;
    boolean detailsLoaded;
    boolean subtitleBelow;
    boolean merged;
    boolean styled;
    boolean subtitleFixed;
    boolean strictMatch;
    boolean free;
    boolean subsOnly;

    int uid;
    int homnum;
    int ftUid;
    int resultKind;
    int size;
    int matchCount;
}
