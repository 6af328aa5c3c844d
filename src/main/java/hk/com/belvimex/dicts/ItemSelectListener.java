/*
 * Callback that receives the JSON object of a tapped list row.
 */
package hk.com.belvimex.dicts;

import org.json.JSONObject;

public interface ItemSelectListener{
     void onItemSelected(JSONObject item);
 }
