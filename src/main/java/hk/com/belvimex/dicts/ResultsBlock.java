/*
 * A titled group of result entries of one ResultsBlockType. entries starts as an empty list, so
 * callers can add to it without a null check.
 */
package hk.com.belvimex.dicts;

import java.util.ArrayList;

public class ResultsBlock {
    // enums
    enum ResultsBlockType {
        ResultsBlockTypeHead,
        ResultsBlockTypePartial,
        ResultsBlockTypePhrase,
        ResultsBlockTypePhrasalVerbs,
        ResultsBlockTypeIdioms,
        ResultsBlockTypeExample,
        ResultsBlockTypeForcedWords,
        ResultsBlockTypeDefinition,
        ResultsBlockTypeCollocation,
        ResultsBlockTypeExpandedCollocation
    };

    // data
    public ResultsBlockType type;
    public String title;
    public String collapseKey;
    public ArrayList<ProductInfo> entries = new ArrayList<ProductInfo>();
}
