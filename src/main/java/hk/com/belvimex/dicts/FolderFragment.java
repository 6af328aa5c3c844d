/*
 * Shows the bookmark list for one folder inside its own container. newInstance stores the folder
 * name in the arguments bundle and onCreate reads it back. onCreateView inflates the container
 * layout and places a BookmarkFragment built for that folder into the R.id.content slot through
 * the child fragment manager.
 */
package hk.com.belvimex.dicts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class FolderFragment extends Fragment {

    BookmarkFragment listFragment;
    String folder;

    public FolderFragment() {
    }

    /**
     * The folder travels in the arguments bundle rather than a constructor parameter, so the
     * framework can rebuild the fragment with the same value.
     */
    public static FolderFragment newInstance(String folder) {
        FolderFragment fragment = new FolderFragment();
        Bundle args = new Bundle();
        args.putString("folder", folder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            folder = getArguments().getString("folder");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flat, container, false);
        // The child is kept in a field, so a later view creation on the same object reuses it
        // instead of building another one.
        if (listFragment == null)
            listFragment = BookmarkFragment.newInstance(folder);
        // The child is added only when findFragmentById returns null for R.id.content.
        if (getChildFragmentManager().findFragmentById(R.id.content) == null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.content, listFragment);
            ft.commit();
        }
        return view;
    }

}
