/*
 * A ListPreference whose row lets the title wrap over several lines and the summary show up to 100
 * lines; the four constructors only pass their arguments to ListPreference.
 */
package hk.com.belvimex.dicts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

public class MultiLineListPreference extends ListPreference {
    public MultiLineListPreference(Context context) {
        super(context);
    }

    public MultiLineListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiLineListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MultiLineListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The views are changed after the standard binding, so these settings apply on top of what
        // the base class set.
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        title.setSingleLine(false);
        TextView summary = (TextView) holder.findViewById(android.R.id.summary);
        summary.setMaxLines(100);
    }
}
