/*
 * Hosts the add-ons catalog as a child fragment. onCreateView inflates the flat layout and puts
 * one CatalogFragment into its content container, and reload asks that same catalog to refresh.
 */
package hk.com.belvimex.dicts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class AddonsFragment extends Fragment  {

    CatalogFragment catalogFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flat, container, false);
        if (catalogFragment ==null) {
            catalogFragment = new CatalogFragment();
        }

        // The child manager is checked first so that a recreated view does not stack a second
        // catalog over the one already attached.
        if (getChildFragmentManager().findFragmentById(R.id.content) == null) {

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.content, catalogFragment);
            ft.commit();
        }
        return view;
    }

    public void reload() {
        if (catalogFragment!=null)
            catalogFragment.refreshContent();
    }

}
