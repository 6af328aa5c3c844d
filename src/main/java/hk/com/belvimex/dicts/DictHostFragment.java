/*
 * Shows a SettingsFragment in the content slot of its own view, adding it only when that slot is
 * empty so a recreated view does not add a second one. refresh passes the request on to the
 * settings fragment it created.
 */
package hk.com.belvimex.dicts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class DictHostFragment extends Fragment  {

    SettingsFragment settingsFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flat, container, false);
        if (settingsFragment ==null) {
            settingsFragment = new SettingsFragment();
        }

        if (getChildFragmentManager().findFragmentById(R.id.content) == null) {

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.content, settingsFragment);
            ft.commit();
        }
        return view;
    }

    public void refresh() {
        if (settingsFragment!=null)
            settingsFragment.openMyViewWhenResumed();
    }

}
