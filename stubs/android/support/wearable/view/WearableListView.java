/*
 * Stand-in for the Wearable Support Library's WearableListView, which no registry serves here:
 * a vertical scrolling list built on ScrollView, one row per adapter item. A tap on a row reaches
 * ClickListener.onClick, a tap off the rows onTopEmptyRegionClick; scrolling is reported to the
 * OnScrollListeners, and rows that implement OnCenterProximityListener are told whether they are
 * the row nearest the list's centre.
 */
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class WearableListView extends ScrollView {
    private final LinearLayout mRows;
    private final List<OnScrollListener> mScrollListeners = new ArrayList<>();
    private final GestureDetector mTapDetector;
    private ClickListener mClickListener;
    private int mCentralPosition = -1;

    public WearableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRows = new LinearLayout(context);
        mRows.setOrientation(LinearLayout.VERTICAL);
        addView(mRows);
        // Taps on a row are taken by the row itself, so a tap that reaches the list is off the rows.
        mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mClickListener != null) {
                    mClickListener.onTopEmptyRegionClick();
                }
                return true;
            }
        });
    }

    /** Every row is built when the adapter is set, so the size is always fixed. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setClickListener(ClickListener clickListener) {
        mClickListener = clickListener;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        mScrollListeners.add(listener);
    }

    public void setAdapter(Adapter adapter) {
        mRows.removeAllViews();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            // Every item gets its own holder, built with view type 0 and bound once. The library
            // list, built on RecyclerView, creates holders only for rows near the screen, reuses
            // them while scrolling and asks the adapter for each item's view type.
            final ViewHolder holder = adapter.onCreateViewHolder(mRows, 0);
            adapter.onBindViewHolder(holder, position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickListener != null) {
                        mClickListener.onClick(holder);
                    }
                }
            });
            mRows.addView(holder.itemView);
        }
        mCentralPosition = -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mTapDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateCentralPosition(false);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (OnScrollListener listener : mScrollListeners) {
            listener.onScroll(t - oldt);
            listener.onAbsoluteScrollChange(t);
        }
        updateCentralPosition(true);
    }

    private void updateCentralPosition(boolean animate) {
        int center = getScrollY() + getHeight() / 2 - mRows.getTop();
        int central = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < mRows.getChildCount(); i++) {
            View row = mRows.getChildAt(i);
            int distance = Math.abs((row.getTop() + row.getBottom()) / 2 - center);
            if (distance < bestDistance) {
                bestDistance = distance;
                central = i;
            }
        }
        for (int i = 0; i < mRows.getChildCount(); i++) {
            View row = mRows.getChildAt(i);
            if (row instanceof OnCenterProximityListener) {
                if (i == central) {
                    ((OnCenterProximityListener) row).onCenterPosition(animate);
                } else {
                    ((OnCenterProximityListener) row).onNonCenterPosition(animate);
                }
            }
        }
        if (central != mCentralPosition) {
            mCentralPosition = central;
            for (OnScrollListener listener : mScrollListeners) {
                listener.onCentralPositionChanged(central);
            }
        }
    }

    public interface ClickListener {
        void onClick(ViewHolder viewHolder);

        void onTopEmptyRegionClick();
    }

    public interface OnScrollListener {
        void onScroll(int scroll);

        void onAbsoluteScrollChange(int scroll);

        /**
         * Never called in this stub; the library list reports when scrolling goes idle, is dragged
         * or settles.
         */
        void onScrollStateChanged(int scrollState);

        void onCentralPositionChanged(int centralPosition);
    }

    public interface OnCenterProximityListener {
        void onCenterPosition(boolean animate);

        void onNonCenterPosition(boolean animate);
    }

    public abstract static class Adapter {
        public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(ViewHolder holder, int position);

        public abstract int getItemCount();
    }

    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
