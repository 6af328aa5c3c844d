/*
 * Preference row with an optional action button: binding copies the title and summary into the
 * standard views, and when the layout has a buy view, its clicks are sent to the preference's
 * click listener.
 */
package hk.com.belvimex.dicts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class ButtonPreference extends Preference {
    private Button buyButton;
    /**
     * Label for the buy button, read at each bind; null hides the button, so set it before the row
     * is bound or rebound.
     */
    String buttonText;

    public ButtonPreference(Context context) {
        super(context);
    }

    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ButtonPreference(Context context, AttributeSet attrs, int defStyleAttr,
                            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        title.setText(getTitle());

        TextView summary = (TextView) holder.findViewById(android.R.id.summary);
        summary.setText(getSummary());

        // Re-fetched on every bind, since the holder's views can change between binds; layouts
        // without R.id.buy skip all button setup.
        buyButton = (Button)holder.findViewById(R.id.buy);
        if (buyButton != null) {
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getOnPreferenceClickListener().onPreferenceClick(ButtonPreference.this);
                }
            });

            // GONE rather than INVISIBLE, so the hidden button frees its space in the row.
            if (buttonText == null) {
                buyButton.setVisibility(View.GONE);
            } else {
                buyButton.setText(buttonText);
            }
        }
    }

}
