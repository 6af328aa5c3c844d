/*
 * The fields start as null or false and nothing here sets them, so whatever builds an item decides
 * which ones are filled.
 */
package hk.com.belvimex.dicts;

import java.util.Date;

/**
 * Plain data holder for a bookmark, history or word-list row, with package-private fields and no
 * behavior.
 */
public class BookmarkItem {
    String id;
    String dictId;
    String entryId;
    String subKey;
    String heading;
    String subtitle;
    String sortKey;
    String sortTie;
    String overrideText;
    String wayBelow;
    String forceParent;
    String parentIdPv;
    Date date;
    boolean subsOnly;
    boolean isDr;
    boolean highlighted;
}
