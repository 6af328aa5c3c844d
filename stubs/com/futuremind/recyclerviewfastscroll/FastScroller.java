// Stand-in for com.futuremind.recyclerviewfastscroll's FastScroller (a small replacement written
// for this project, not the library's code). A handle at the right edge, tied to a RecyclerView
// with setRecyclerView: dragging it scrolls the list to the same share of its rows and shows the
// adapter's getSectionTitle (when the adapter is a SectionTitleProvider) in a bubble beside it.
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FastScroller extends LinearLayout {
    private final TextView bubble;
    private final View handle;
    private RecyclerView recyclerView;
    private boolean dragging;

    public FastScroller(Context context, AttributeSet attrs) {
        // The attributes go only to LinearLayout, so the handle and bubble keep fixed colours and
        // text size, whereas the library's FastScroller reads its fastscroll__ colour and
        // text-appearance attributes.
        super(context, attrs);
        setOrientation(HORIZONTAL);
        float dp = getResources().getDisplayMetrics().density;
        bubble = new TextView(context);
        bubble.setGravity(Gravity.CENTER);
        bubble.setTextColor(Color.WHITE);
        bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        bubble.setTypeface(Typeface.DEFAULT_BOLD);
        bubble.setBackground(shape(Color.DKGRAY, 28 * dp));
        bubble.setVisibility(INVISIBLE);
        addView(bubble, new LayoutParams((int) (56 * dp), (int) (56 * dp)));
        handle = new View(context);
        handle.setBackground(shape(Color.GRAY, 4 * dp));
        LayoutParams lp = new LayoutParams((int) (8 * dp), (int) (40 * dp));
        lp.leftMargin = (int) (4 * dp);
        lp.rightMargin = (int) (4 * dp);
        addView(handle, lp);
    }

    private static GradientDrawable shape(int color, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        return d;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
                if (!dragging && range > 0) {
                    moveTo(rv.computeVerticalScrollOffset() / (float) range);
                }
            }
        });
    }

    private void moveTo(float share) {
        float y = share * (getHeight() - handle.getHeight());
        handle.setTranslationY(y);
        float b = y + (handle.getHeight() - bubble.getHeight()) / 2f;
        bubble.setTranslationY(Math.max(0, Math.min(getHeight() - bubble.getHeight(), b)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A touch that starts beside the handle column goes on to the list below.
        if (recyclerView == null || (action == MotionEvent.ACTION_DOWN && event.getX() < handle.getLeft())) {
            return false;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            bubble.setVisibility(INVISIBLE);
            return true;
        }
        dragging = true;
        float share = Math.max(0, Math.min(1, event.getY() / getHeight()));
        moveTo(share);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        if (count > 0) {
            int position = Math.min(count - 1, (int) (share * count));
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
            String title = adapter instanceof SectionTitleProvider ? ((SectionTitleProvider) adapter).getSectionTitle(position) : null;
            bubble.setText(title);
            bubble.setVisibility(title == null || title.length() == 0 ? INVISIBLE : VISIBLE);
        }
        return true;
    }
}
