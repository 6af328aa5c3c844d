/*
 * Three-choice selector stored as an int (0, 1 or 2) in SharedPreferences under the preference's
 * key. Each bind reads the stored value and marks the matching button selected. Tapping a button
 * selects it, clears the other two, writes its index synchronously, then reports the index to the
 * change listener if one is set. The three handlers repeat the same steps, with only the index and
 * the button roles changed.
 */
package hk.com.belvimex.dicts;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class DotPreference extends Preference {

    public DotPreference(Context context) {
        super(context);
    }

    public DotPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DotPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DotPreference(Context context, AttributeSet attrs, int defStyleAttr,
                         int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        final SharedPreferences prefs = getSharedPreferences();
        // A missing key yields 0, so the first button starts selected; a stored value outside 0–2
        // leaves all three unselected until one is tapped.
        int pref = prefs.getInt(getKey(), 0);
        final Button firstButton = (Button)holder.findViewById(R.id.first);
        final Button thirdButton = (Button)holder.findViewById(R.id.third);
        final Button secondButton = (Button)holder.findViewById(R.id.second);

        // Each button is optional in the layout, so every setup and every cross-reference in the
        // handlers is null-checked.
        if (firstButton != null) {
            firstButton.setSelected(pref == 0);

            firstButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Selection state is set on the views directly instead of rebinding, so the
                    // row updates at once.
                    firstButton.setSelected(true);

                    if (secondButton != null) {
                        secondButton.setSelected(false);
                    }

                    if (thirdButton != null) {
                        thirdButton.setSelected(false);
                    }

                    // commit() writes synchronously before the listener runs, so a listener that
                    // reads the preference sees the new value; the listener's boolean result is
                    // ignored, and the value is saved either way.
                    getSharedPreferences().edit().putInt(getKey(), 0).commit();

                    if (getOnPreferenceChangeListener() != null) {
                        // 0 is boxed to Integer as the newValue argument.
                        getOnPreferenceChangeListener().onPreferenceChange(DotPreference.this,0);
                    }
                }
            });
        }

        if (secondButton != null) {
            secondButton.setSelected(pref == 1);

            secondButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    secondButton.setSelected(true);
                    if (firstButton != null) {
                        firstButton.setSelected(false);
                    }

                    if (thirdButton != null) {
                        thirdButton.setSelected(false);
                    }

                    getSharedPreferences().edit().putInt(getKey(), 1).commit();

                    if (getOnPreferenceChangeListener() != null) {
                        getOnPreferenceChangeListener().onPreferenceChange(DotPreference.this,1);
                    }
                }
            });
        }

        if (thirdButton != null) {
            thirdButton.setSelected(pref == 2);

            thirdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    thirdButton.setSelected(true);
                    if (firstButton != null) {
                        firstButton.setSelected(false);
                    }

                    if (secondButton != null) {
                        secondButton.setSelected(false);
                    }

                    getSharedPreferences().edit().putInt(getKey(), 2).commit();

                    if (getOnPreferenceChangeListener() != null) {
                        getOnPreferenceChangeListener().onPreferenceChange(DotPreference.this,2);
                    }
                }
            });
        }

    }

}
