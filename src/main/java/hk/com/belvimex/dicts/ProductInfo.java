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
    public CharSequence price;
    public CharSequence originalPrice;
    public CharSequence summary;

    public boolean featured;

    String code;
    String category;
    String tag;
    String imageUrl;
    String url;
    String note;

    String author;
    String publisher;
    String isbn;
    String edition;

    public Date releaseDate;

    String title;
    String subtitle;
    String description;

    String language;

    boolean selected;
    boolean locked;
    boolean active;
    boolean enabled;
    boolean expired;
    boolean hidden;
    boolean free;
    boolean visible;

    int width;
    int height;
    int level;
    int rank;
    int size;
}
