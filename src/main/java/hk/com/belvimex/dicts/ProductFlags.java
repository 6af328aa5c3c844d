package hk.com.belvimex.dicts;

/**
 * Bit values. modeLegacy is Extended|Full (6); modeCurrent combines all three bits (7).
 * The status values are the learned state of a word in a word list.
 */
public class ProductFlags {
    static public int modeUnset = 0;
    static public int modeBasic = 1;
    static public int modeExtended = 2;
    static public int modeFull = 4;
    static public int modeLegacy = 2 + 4;
    static public int modeCurrent = 1 + 2 + 4;
    static public int statusUncategorized = 0;

    static public int statusUnlearned = modeBasic;
    static public int statusLearned = modeExtended;
}
