package hk.com.belvimex.dicts;

import java.util.Date;

/**
 * Plain data holder with no behaviour. ResultsBlock keeps a list of these as its entries.
 */
public class ProductInfo {
    int index;
    int total;
    int count;

    public String fullName;
    public String shortName;

    public CharSequence label;
    public CharSequence matchText;
    public CharSequence matchContext;
    public CharSequence summary;
    CharSequence originalLabel;

    public boolean highlighted;

    String code;
    String category;
    String tag;
    String searchText;
    String url;
    String note;

    String author;
    String publisher;
    String isbn;
    String senseNote;
    String wordStatus;
    String linkType;

    public Date date;

    String title;
    String subtitle;
    CharSequence description;

    boolean selected;
    boolean locked;
    boolean active;
    boolean subtitleBelow;
    boolean merged;
    boolean styled;
    boolean expired;
    boolean hidden;
    boolean free;
    boolean visible;

    int width;
    int height;
    int level;
    int rank;
    int size;
    int matchCount;
}
