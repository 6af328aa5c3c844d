/*
 * Hosts one dictionary's menu tree. newInstance reads a JSON resource into the arguments, and
 * onCreate parses it and adds the caller's title. onCreateView then puts an ItemListFragment for
 * the tree's root into the content slot as a back-stack entry named "root". Everything the list
 * later opens is pushed above that entry, so showMlt can unwind to the root and ask the list to
 * open an item. Requests that arrive while this fragment is not resumed wait in pendingMlt until
 * onResume.
 */
package hk.com.belvimex.dicts;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONObject;

public class DictFragment extends Fragment  {
    ItemListFragment itemFragment;
    private String dictName;
    private JSONObject dataObject;
    private String pendingMlt;
    boolean resumed;

    /**
     * The JSON is parsed here only to check it. Any read or parse failure skips setArguments, so
     * the fragment is returned with no arguments and onCreate leaves dictName and dataObject null.
     * A titleId of zero or less stores no title.
     */
    public static DictFragment newInstance(Context context, String dict, String file, int titleId)
    {
        DictFragment f = new DictFragment();
        try {
            String rawData = DictionaryManager.readStream(((MainActivity) context).getSettings().openResource(file));
            new JSONObject(rawData);

            f.setArguments(new Bundle());
            f.getArguments().putString("dict", dict);
            f.getArguments().putString("object", rawData);
            if (titleId>0)
                f.getArguments().putInt("titlekey", titleId);
        }
        catch (Exception e) { e.printStackTrace(); }
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments()!=null) {
            dictName = getArguments().getString("dict");

            try {
            dataObject = new JSONObject(getArguments().getString("object"));
            // The caller's title names the tree's root, whose name ItemListFragment shows.
            if (getArguments().getInt("titlekey")>0) dataObject.put(getString(R.string.ref_key), getString(getArguments().getInt("titlekey")));}
            catch (Exception e) {}

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flat, container, false);
        // Created once per DictFragment, so a view recreated later reuses the same child and its
        // arguments. After a configuration change the child the framework restored is the list.
        if (getChildFragmentManager().findFragmentByTag("root") != null)
            itemFragment = (ItemListFragment) getChildFragmentManager().findFragmentByTag("root");
        if (itemFragment==null) {
            itemFragment = new ItemListFragment();
            itemFragment.setArguments(new Bundle());

            if (dictName!= null)
                itemFragment.getArguments().putString("dict", dictName);
            if (dataObject!= null)
                itemFragment.getArguments().putString("data", dataObject.toString());
        }
        addContentFragment();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Replays a request that showMlt stored while the fragment was paused or its state was
        // saved.
        if (pendingMlt!=null)
        {
            getChildFragmentManager().popBackStackImmediate("root",0);
            itemFragment.openMlt(pendingMlt);
            pendingMlt = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Cleared here as well as in onPause because FragmentManager refuses immediate pops once
        // state is saved, so showMlt must store the request instead.
        resumed = false;

    }

    public void showMlt(String mlt)
    {
            if (itemFragment!=null && getActivity() != null && resumed) {
                getChildFragmentManager().popBackStackImmediate("root", 0);
                itemFragment.openMlt(mlt);
            }
            else
                pendingMlt = mlt;
    }

    /**
     * Commits only when the content slot is empty, so recreating the view over a restored child
     * adds nothing. The entry is both tagged and named "root": the tag lets onCreateView find it,
     * and the name lets showMlt pop back to it. Popping with flag 0 keeps that named entry on
     * screen.
     */
    public void addContentFragment() {
        if (getChildFragmentManager().findFragmentById(R.id.content) == null) {

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.content, itemFragment, "root");
            ft.addToBackStack("root");
            ft.commit();
        }
    }

}
