/*
 * Shows one node of a JSON menu tree as a RecyclerView. A node with "sections" becomes a header
 * row per section followed by its object children. Otherwise its object "children" are the rows,
 * headed by a synthetic "All" row when its subtype contains "*". getItemCount and getEntry must
 * number rows the same way, and openMlt repeats that numbering to highlight the row it opens. A
 * tapped row reaches openItem through ItemSelectListener, which pushes a nested list, a
 * DictEntryFragment or a ListFragment onto the back stack of the manager holding this list.
 */
package hk.com.belvimex.dicts;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemListFragment extends Fragment implements ItemSelectListener {
    /**
     * True only between onResume and onPause or a state save; openMlt commits transactions only
     * while it is true.
     */
    boolean visible=false;
    RecyclerView list;
    ItemAdapter adapter;
    private JSONObject data;
    private String dictId;
    private String pendingMlt = null;
    /**
     * Set by onResume when the first section's title becomes the action-bar title, so the adapter
     * drops that section's header row.
     */
    private boolean skipFirst;

    /**
     * The literal "infoalert" key wins over the resource-named key, and the value is returned in
     * string form. Returns null when neither key is present, or when item is null because the
     * resulting exception is caught.
     */
    private String getInfoAlert(JSONObject item)
    {
        String infoKey = getResources().getString(R.string.ref_infoalert_key);

        try {
            if (item.has("infoalert"))
                return item.get("infoalert").toString();
            if (item.has(infoKey))
                return item.get(infoKey).toString();
        }
        catch (Exception e ){
        }
        return null;
    }

    /**
     * Finds the row the menu marks for the given value, opens it, and records its row number. The
     * adapter highlights that row when rows are next bound, for instance when this list's view is
     * recreated on returning from the opened item. When the list is not visible, the value is kept
     * for onResume to replay.
     */
    protected void openMlt(String mlt) {

        if (visible && getActivity() != null) {
            // Cleared first so that, when no row matches, no stale row stays highlighted.
            adapter.selectedPosition=-1;
            try {
                if (data.has("sections")) {

                    JSONArray sections = data.getJSONArray("sections");
                    int start = 0;
                    // Within a section whose "mltmlt" key holds "mltmlt", the first child flagged
                    // the same way is opened as a nested list. push_mlt carries the value into
                    // that list's arguments, where onCreate makes it pending, so the search
                    // continues one level down. start advances by one for each section header
                    // passed. Example: a flagged first section with children [a, b] where b is
                    // flagged: start is 1 after the header and j is 1, so row 2 is highlighted.
                    outer:
                    for (int i = 0; i < sections.length(); i++) {
                        String mltmlt = sections.getJSONObject(i).optString("mltmlt");
                        start++;
                        if (mltmlt != null && mltmlt.equals("mltmlt")) {
                            JSONArray children = sections.getJSONObject(i).getJSONArray("children");
                            for (int j = 0; j < children.length(); j++) {
                                // A non-object child has no row, so the rows after it move up one.
                                if (!(children.get(j) instanceof JSONObject)) { start--; continue; }
                                mltmlt = children.getJSONObject(j).optString("mltmlt");
                                if (mltmlt != null && mltmlt.equals("mltmlt")) {
                                    Bundle extras = new Bundle();
                                    extras.putString("push_mlt", mlt);
                                    openItem(children.getJSONObject(j), extras);
                                    adapter.selectedPosition = start + j;
                                    break outer;
                                }
                            }
                            // A flagged section without a flagged child counts all its object rows
                            // before the search moves on.
                            start += children.length();
                        }
                    }
                } else {

                    // Opens the first child with type "mlt" and a matching subtype. A child
                    // lacking either key makes getString throw, which ends the search with nothing
                    // opened. Rows follow getEntry: the "All" row of a "*" subtype comes first, and
                    // a non-object child has none.
                    JSONArray children = data.getJSONArray("children");
                    // Example: subtype "x*" with children [obj, "s", match] gives offset 1, which
                    // drops to 0 at the string, so the match at j 2 is row 2. Row 0 is "All" and
                    // row 1 is the first object.
                    int offset = data.has("subtype") && data.getString("subtype").contains("*") ? 1 : 0;
                    for (int j = 0; j < children.length(); j++) {
                        if (!(children.get(j) instanceof JSONObject)) { offset--; continue; }
                        if (children.getJSONObject(j).getString("type").equals("mlt") && children.getJSONObject(j).getString("subtype").equals(mlt)) {
                            // Goes through onItemSelected, so no push_mlt is passed on to the
                            // opened fragment.
                            onItemSelected(children.getJSONObject(j));
                            adapter.selectedPosition = offset + j;
                            break;
                        }
                    }
                }

            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
            pendingMlt = mlt;
    }

    /**
     * Tries the resource-named key, then "name_en", then "name_simp" only when the simpChars
     * preference is on, then "name_trad". Returns "" for a null item, when no key is present, or
     * on error; it never returns null.
     */
    public String getTitle(JSONObject item){
        if (item==null)
            return "";
        String titleKey = getResources().getString(R.string.ref_key);
        try{
            if (item.has(titleKey))
                return item.get(titleKey).toString();
            if (item.has("name_en") )
                return item.get("name_en").toString();
            if (((MainActivity)getActivity()).getSettings().getBoolPref("simpChars") && item.has("name_simp") )
                return item.get("name_simp").toString();

            if (item.has("name_trad") )
                return item.get("name_trad").toString();
        }
        catch (Exception e ){
            
        }

        return "";
    }

    @Override
    public void onItemSelected(JSONObject item) {
        openItem(item, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dictId = getArguments().getString("dict");

        // A malformed "data" string leaves data null, and getItemCount then reports no rows.
        try {
            data = new JSONObject(getArguments().getString("data"));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The info action is offered only when the node has alert text or an "inforef";
        // getInfoAlert returns null for a null data.
        if (getInfoAlert(data)!=null) {
            setHasOptionsMenu(true);
        }
        else
        if (data != null && data.has("inforef")) {
            setHasOptionsMenu(true);
        }

        // push_mlt comes from a parent list's openMlt through openItem's extras and is replayed in
        // onResume.
        pendingMlt = getArguments().getString("push_mlt");
        // The adapter reads the fragment's data field directly; the data passed here is not
        // stored.
        adapter = new ItemAdapter(this, data);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items already in the shared menu so that only this fragment's info action shows.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.actionbar_justinfo, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        list = (RecyclerView)inflater.inflate(
                R.layout.fragment_item_list, container, false);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        DividerItemDecoration itemDecor = new DividerItemDecoration(list.getContext(),
                DividerItemDecoration.VERTICAL);
        list.addItemDecoration(itemDecor);

        return list;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.main_info) {
            // Alert text takes precedence over "inforef"; with neither, the default handling runs.
            if (getInfoAlert(data)!=null)
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage(getInfoAlert(data));
                dialog.show();
                return true;
            }else
            if (data.has("inforef")) {

                // Opens the reference page as a DictEntryFragment with the file URI
                // "reference/<inforef>". It replaces this list in the same container and manager,
                // so Back returns here.
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("file");
                builder.path(("reference/" + data.optString("inforef")));

                Fragment frag = new DictEntryFragment();
                frag.setArguments(new Bundle());
                frag.getArguments().putParcelable("uri", builder.build());
                frag.getArguments().putString("dictid", dictId);
                frag.getArguments().putBoolean("no_swipe", true);
                frag.getArguments().putBoolean("no_done", true);

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.content, frag);
                ft.addToBackStack(null);
                ft.commit();


                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so that openMlt stores requests rather than committing them while the fragment
        // is paused.
        visible = false;
        if (getTitle(data)!=null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }


    @Override
    public void onResume() {

        // The background is set before super.onResume from the sepia preference. 0xFFFFFF has a
        // zero alpha byte, so the other case gives a transparent background.
        DictionaryManager settings = ((MainActivity)getActivity()).getSettings();
        if (settings!= null && settings.getIntPref("backgroundColor")==1)
            getView().setBackgroundColor(getResources().getColor(R.color.sepia));
        else
            getView().setBackgroundColor(0xFFFFFF);
        super.onResume();

        String title = getTitle(data);


        // With first_item_title, the first section's title replaces the node's own and skipFirst
        // hides that section's header row. With no sections, getJSONObject throws and both stay
        // unchanged.
        if (getArguments().getBoolean("first_item_title") && data.has("sections"))
        {
            try {

                JSONArray sections = data.getJSONArray("sections");
                title = getTitle(sections.getJSONObject(0));
                skipFirst = true;

            }
            catch (Exception e ){

            }
        }


        // getTitle returns "" rather than null, so an untitled node falls back to the reference
        // title string.
        if (title ==null || title.length()==0)
            title = getResources().getString(R.string.title_reference);

        if (title!= null)
        {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        }


        // visible must be set before the replay, or openMlt would only store the value again.
        visible = true;
        if (pendingMlt!=null) {
            openMlt(pendingMlt);
            pendingMlt = null;
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Cleared because a fragment transaction committed after the state is saved throws;
        // openMlt then keeps the value as pending.
        visible = false;

    }

    /**
     * Chooses what to open from the item's keys, in this order: "children" or "sections" open a
     * nested list, "ref" opens a page, and anything else opens a ListFragment built from "type".
     * Each choice replaces the content slot in the manager that holds this list and adds a
     * back-stack entry, so Back returns to this list. A "dict" key on the item overrides the
     * inherited dictionary id. In the first and last cases, extras are copied last and so
     * overwrite any argument of the same name.
     */
    public void openItem(JSONObject item, Bundle extras) {

        if (item.has("children") || item.has("sections"))
        {
            Fragment frag = new ItemListFragment();
            frag.setArguments(new Bundle());
            frag.getArguments().putString("dict", item.has("dict")?item.optString("dict"):dictId);
            frag.getArguments().putString("data", item.toString());

            if (extras!=null)
                frag.getArguments().putAll(extras);

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content, frag);
            ft.addToBackStack(null);
            ft.commit();
        }
        else
        if (item.has("ref"))
        {

            try {
                String ref = item.getString("ref");


                String scheme = "file";

                Uri.Builder builder = new Uri.Builder();

                // "unbox:" is six characters, so "unbox:42" gives unboxid "42". The https URI has
                // path /ub and no host set here.
                if (ref.startsWith("unbox:")) {
                    scheme = "https";
                    builder.scheme(scheme);
                    builder.path("/ub");


                    builder.appendQueryParameter("dictid", dictId);
                    builder.appendQueryParameter("unboxid", ref.substring(6));
                    builder.appendQueryParameter("unboxoffset", "0");
                }
                else {
                    // "MANUAL_PATH/" is twelve characters, so "MANUAL_PATH/a.html" becomes
                    // "anmanual/a.html". Every other ref is placed under "reference/".
                    if (ref.startsWith("MANUAL_PATH/")) {
                        ref = "anmanual/" + ref.substring(12);
                    }
                    else{
                        ref="reference/"+ref;
                    }

                    builder.scheme("file");
                    builder.path(ref);
                    // Only the presence of "az" matters for show_az, not its value; the text of
                    // "anchor" becomes the URI fragment.
                    if (item.has("az"))
                        builder.appendQueryParameter("show_az", "true");
                    if (item.has("anchor")) {
                        builder.fragment(item.optString("anchor"));
                    }
                }


                Fragment frag = new DictEntryFragment();
                frag.setArguments(new Bundle());
                frag.getArguments().putParcelable("uri", builder.build());
                frag.getArguments().putString("dictid", dictId);
                frag.getArguments().putBoolean("sepxref", true);
                frag.getArguments().putBoolean("no_swipe", true);
                frag.getArguments().putBoolean("no_done", true);

                String forceTitle = getTitle(item);
                if (forceTitle!=null) {
                    frag.getArguments().putString("force_title", forceTitle);
                }

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.content, frag);
                ft.addToBackStack(null);
                ft.commit();

            }
            catch (JSONException e) {
            }
        }
        else {

            try {
                Fragment frag = new ListFragment();
                frag.setArguments(new Bundle());
                frag.getArguments().putString("dict", item.has("dict")?item.getString("dict"):dictId);
                // A missing "type" makes getString throw, so nothing opens and the error is only
                // printed.
                frag.getArguments().putString("type", item.getString("type"));

                if (item.has("subtype"))
                    frag.getArguments().putString("subtype", item.getString("subtype"));

                // "search" and a title exclude each other: when "search" is present, no title is
                // passed.
                if (item.has("search"))
                    frag.getArguments().putString("search", item.getString("search"));
                else
                {
                    String forceTitle = getTitle(item);
                    String nameEn = item.optString("name_en");
                    // The synthetic "All" row from getEntry takes the parent node's title instead
                    // of its own name.
                    if (nameEn!=null && nameEn.equals("All")&& getTitle(data)!=null)
                        forceTitle = getTitle(data);

                    if (forceTitle!=null) {
                        frag.getArguments().putString("title", forceTitle);
                    }
                }

                // "inforef" wins over alert text, as in onOptionsItemSelected.
                if (item.has("inforef")) {
                    frag.getArguments().putString("inforef", item.getString("inforef"));
                }
                else if (getInfoAlert(item)!= null) {
                    frag.getArguments().putString("alerttext", getInfoAlert(item));

                }

                if (extras!=null)
                    frag.getArguments().putAll(extras);

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.content, frag);
                ft.addToBackStack(null);
                ft.commit();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Row source for the list. It keeps no row data of its own and rebuilds rows from the outer
     * fragment's data on every call. getItemCount, getEntry and the view-type checks therefore
     * stay consistent only while they share one numbering.
     */
    private class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        ItemSelectListener listener;
        /**
         * Row highlighted in translucent red, or -1 for none; written by openMlt.
         */
        public int selectedPosition=-1;

        public ItemAdapter(ItemSelectListener listener, JSONObject data) {
            this.listener = listener;
        }

        /**
         * Keeps only object entries and drops other values. Of those, it keeps only entries whose
         * "requiredict" is met: "any" needs hasKey true for at least one name in
         * settings.dictNames, and any other value needs hasKey true for that name. Entries without
         * "requiredict" are kept.
         */
        private JSONArray filterEntries(JSONArray a) {
            JSONArray newList = new JSONArray();
            for (int i=0; i<a.length(); i++){
               JSONObject c = a.optJSONObject(i);
               DictionaryManager settings = ((MainActivity)ItemListFragment.this.getActivity()).getSettings();

               if (c!=null) {
                   if (c.has("requiredict")) {
                       String dict = c.optString("requiredict");
                       boolean haveit = false;
                       if (dict.equals("any")) {
                           for (int j = 0; j < settings.dictNames.length; j++) {
                               if (settings.hasKey((settings.dictNames[j]))) {
                                   haveit = true;
                                   break;
                               }
                           }
                           if (!haveit) continue;
                       } else if (!settings.hasKey(dict)) {
                           continue;
                       }
                   }
                   newList.put(c);
               }
            }
            return newList;
        }

        /**
         * Returns a section title String for a header row, a JSONObject for an item row, and ""
         * when the index is past the end or the JSON is malformed. Example: sections S1 [a, b] and
         * S2 [c] give rows "S1", a, b, "S2", c; with skipFirst, index 0 maps to a. Only sections
         * are filtered; their children are not.
         */
        public Object getEntry(int index) {
            try {
                if (data.has("sections")) {
                    // each section is a header row followed by its object children
                    JSONArray sections = filterEntries(data.getJSONArray("sections"));
                    int cursor = 0;

                    int target=index;
                    if (skipFirst)
                        target++;

                    for (int i = 0; i < sections.length(); i++) {
                        JSONObject section = sections.getJSONObject(i);

                        if (cursor == target) {
                            return getTitle(section);
                        }

                        cursor++;
                        JSONArray children = section.getJSONArray("children");

                        int objectCount = 0;

                        for (int j = 0; j < children.length(); j++) {
                            if (children.get(j) instanceof JSONObject) {
                                objectCount++;
                            }
                        }

                        // A whole section is skipped in one step when the target lies beyond its
                        // object children.
                        if (target - cursor >= objectCount) {
                            cursor += objectCount;
                        } else {
                            // The row is the (target - cursor)th object child; non-objects have no row.
                            for (int j = 0; j < children.length(); j++) {
                                if (children.get(j) instanceof JSONObject && cursor++ == target)
                                    return children.getJSONObject(j);
                            }
                        }
                    }
                } else {

                    int target = index;

                    // A "*" subtype adds an "All" row at index 0 that carries the node's type and
                    // subtype, so tapping it opens a ListFragment for them through openItem's last
                    // case.
                    if (data.has("subtype")&& data.getString("subtype").contains("*")) {
                        if (index==0)
                        {
                            JSONObject totalItem = new JSONObject();
                            totalItem.put("name_en", "All");
                            totalItem.put("type", data.getString("type"));
                            totalItem.put("subtype", data.getString("subtype"));
                            return totalItem;
                        }
                        else
                            target--;
                    }

                    // As getItemCount, only object children have rows.
                    JSONArray children = data.getJSONArray("children");
                    for (int j = 0; j < children.length(); j++) {
                        if (children.get(j) instanceof JSONObject && target-- == 0)
                            return children.getJSONObject(j);
                    }
                }
            }
            catch (JSONException e )
            {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Must count exactly as getEntry numbers rows: one header per filtered section plus its
         * object children, or the object children plus one for a "*" subtype. Example: sections S1
         * [a, b] and S2 [c] give 5 rows, or 4 with skipFirst.
         */
        @Override
        public int getItemCount() {
            if (data==null)
                return 0;
            try {
                if (data.has("sections"))
                {
                    JSONArray sections = filterEntries(data.getJSONArray("sections"));
                    int count = 0;
                    for (int i=0;i<sections.length(); i++) {
                        JSONArray children = sections.getJSONObject(i).getJSONArray("children");
                        count++;
                        for (int j=0; j<children.length(); j++)
                        {
                            if (children.get(j) instanceof JSONObject)
                                count++;
                        }
                    }
                    // The count>0 guard keeps the count from going negative when there are no
                    // sections.
                    if (skipFirst && count>0)
                        count--;
                    return count;
                }
                else {                JSONArray children = data.getJSONArray("children");
                    int count = 0;
                    for (int j = 0; j < children.length(); j++) {
                        if (children.get(j) instanceof JSONObject)
                            count++;
                    }
                    if (data.has("subtype")&& data.getString("subtype").contains("*")) {
                        count++;
                    }
                    return count;}

            }
            catch (JSONException e )
            {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // The view type follows getEntry's return class: 0 for item rows and 1 for headers.
            Object o = getEntry(position);
            if (o instanceof JSONObject)
                return 0;
            else if (o instanceof String)
                return 1;
            return -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == 0) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.string_item, parent, false);
                return new ItemHolder(v);
            }
            else if (viewType == 1) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.dict_header_item, parent, false);
                return new HeaderHolder(v);
            }
            return null;

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            Object o = getEntry(position);
            if (o instanceof JSONObject && holder instanceof ItemHolder)
            {
                final JSONObject item = (JSONObject)o;
                final ItemHolder itemHolder = (ItemHolder)holder;

                itemHolder.item = item;
                itemHolder.titleView.setText(getTitle(item));

                // The listener reads itemHolder.item at click time, so a recycled holder reports
                // the item it was last bound to.
                itemHolder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onItemSelected(itemHolder.item);

                    }
                });
                DictionaryManager settings = ((MainActivity)ItemListFragment.this.getActivity()).getSettings();

                // Every bind sets the background, since a recycled holder may still show the
                // highlight of an earlier row. 0x4DFF0000 is red at an alpha of 0x4D out of 0xFF.
                if (position==selectedPosition) {
                    itemHolder.root.setBackgroundColor(0x4DFF0000);
                }
                else
                if (settings!= null && settings.getIntPref("backgroundColor")==1)
                    itemHolder.root.setBackgroundColor(getResources().getColor(R.color.sepia));
                else
                    itemHolder.root.setBackgroundColor(0xFFFFFF);
            }

            else if (o instanceof String && holder instanceof HeaderHolder)
            {
                ((HeaderHolder) holder).contentView.setText((String)o);
            }
        }

        /**
         * Holder for an item row; item is set on each bind.
         */
        public class ItemHolder extends RecyclerView.ViewHolder {
            public final View root;
            public final TextView titleView;
            public JSONObject item;

            public ItemHolder(View view) {
                super(view);
                root = view;
                titleView = view.findViewById(R.id.text);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + item.toString() + "'";
            }
        }
        /**
         * Holder for a section header row.
         */
        public class HeaderHolder extends RecyclerView.ViewHolder {
            public final TextView contentView;
            public HeaderHolder(View view) {
                super(view);
                contentView = view.findViewById(R.id.content);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + contentView.getText() + "'";
            }
        }
    }
}
