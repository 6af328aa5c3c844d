/*
 * A settings row showing a title, a summary, a left icon and a tappable right icon button. Each
 * setter stores its value in a field and, if the views are already bound, pushes it to the
 * matching view at once. onBindViewHolder finds the views by id, clears them, then reapplies the
 * stored values, so setters work both before and after binding. Clicks on the right button go to
 * rightClickListener, which subclasses assign.
 */
package hk.com.belvimex.dicts;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class MultiIconPreference extends Preference {

    private TextView titleView;
    private TextView summaryView;
    private ImageView leftImageView;
    private ImageButton rightImageButton;

    private int titleColor;
    /**
     * Read at click time, so a subclass may assign or replace it after binding; while it is null,
     * taps on the right button do nothing.
     */
    protected View.OnClickListener rightClickListener;

    private String titleText;
    private String summaryText;
    private Drawable leftIcon;
    private Drawable rightIcon;
    /**
     * 0 is light grey, 1 blue, 2 green; any other value is stored but leaves the button's colour
     * filter as it was.
     */
    private int rightIconTint;

    public MultiIconPreference(Context context) {
        super(context);

    }

    public MultiIconPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public MultiIconPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    public MultiIconPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

    }

    // 0 uses the theme's primary text colour, anything else the secondary one
    protected void setTitleColor(int value) {
        // Before the first bind the views are null, so only the value is stored; onBindViewHolder
        // applies it later, but only when titleText is set.
        if (titleView == null) { } else {
            Resources.Theme theme = getContext().getTheme();
            TypedArray ta;
            if (value == 0) {
                ta = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary });
            } else {
                ta = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary });
            }
            // Falls back to 0, a fully transparent colour, if the theme attribute does not
            // resolve.
            int textColor = ta.getColor(0, 0);
            ta.recycle();
            titleView.setTextColor(textColor);
        }
        titleColor = value;
    }

    protected void setTitleText(String text) {
        if (titleView == null) { } else {
            titleView.setText(text);
        }
        titleText = text;
    }

    protected void setLeftIconDrawable(Drawable drawable) {
        if(leftImageView == null) { } else {
            leftImageView.setImageDrawable(drawable);
        }
        leftIcon = drawable;
    }

    protected void setRightIconDrawable(Drawable drawable) {
        if (rightImageButton == null) { } else {
            rightImageButton.setImageDrawable(drawable);
        }
        rightIcon = drawable;
    }

    protected void setRightIconTint(int value) {
        if (rightImageButton == null) { } else {
            if(value == 0) {
                rightImageButton.setColorFilter(Color.LTGRAY);
            } else if (value == 1) {
                rightImageButton.setColorFilter(0xFF32ADE6); // Blue
            } else if (value == 2) {
                rightImageButton.setColorFilter(0xFF34C759); // Green
            }
        }
        rightIconTint = value;
    }

    protected void setSummaryText(String text) {
        if (summaryView == null) { } else {
            summaryView.setText(text);
        }
        summaryText = text;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Stops RecyclerView from reusing this holder for another row while the view fields here
        // still point at its views.
        holder.setIsRecyclable(false);

        titleView = (TextView) holder.findViewById(R.id.title);
        summaryView = (TextView) holder.findViewById(R.id.summary);
        leftImageView = (ImageView) holder.findViewById(R.id.left_image);
        rightImageButton = (ImageButton) holder.findViewById(R.id.right_image);
        rightImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rightClickListener != null) {
                    rightClickListener.onClick(v);
                }
            }
        });

        // Clearing first means a value that was never set shows as empty rather than keeping
        // whatever the layout held.
        titleView.setText("");
        summaryView.setText("");
        leftImageView.setImageDrawable(null);
        rightImageButton.setImageDrawable(null);

        if (titleText != null) {
            titleView.setText(titleText);
            // The title colour is reapplied only alongside a non-null title, so a colour set
            // without text has no effect.
            setTitleColor(titleColor);
        }
        if (summaryText != null) {
            summaryView.setText(summaryText);
        }
        if (leftIcon != null) {
            leftImageView.setImageDrawable(leftIcon);
        }
        if(rightIcon != null) {
            rightImageButton.setImageDrawable(rightIcon);
            // The tint is reapplied only when a right icon exists; without one the button keeps
            // its previous filter.
            setRightIconTint(rightIconTint);
        }
    }

}
