/*
 * Plain data holder with package-private strings, flags and a level, and no behaviour of its own.
 */
package hk.com.belvimex.dicts;

public class DictInfo {
    String query;
    String exactHeadword;
    String parentDict;
    String parentWord;
    String forcedTitle;
    String defaultDict;
    boolean hasChildren;
    boolean isSection;
    boolean excludeShort;
    boolean isSearchable;
    boolean isExpanded;
    boolean groupCollocations;
    boolean isRequired;
    int level;
}
