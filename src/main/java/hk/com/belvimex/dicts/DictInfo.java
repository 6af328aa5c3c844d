package hk.com.belvimex.dicts;

/**
 * Plain data holder with package-private fields and no behavior.
 */
public class DictInfo {
    String title;
    String name;
    String key;
    String type;
    String subtype;
    String reference;
    boolean hasChildren;
    boolean isSection;
    boolean isHidden;
    boolean isSearchable;
    boolean isExpanded;
    boolean isSelected;
    boolean isRequired;
    int position;
}
