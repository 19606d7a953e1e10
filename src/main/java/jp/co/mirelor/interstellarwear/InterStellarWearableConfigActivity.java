/*
 * Shows a scrollable picker of light-speed fractions plus a Reset row, and passes the chosen row
 * to the watch face through the DataManager singleton before closing. The two static lists run in
 * parallel: index i of the labels pairs with index i of the descriptions, and the last index is
 * treated as the Reset row purely by position. When the adapter binds a row, it marks that row as
 * current if its converted value equals the float stored under "speed" in the "savedInfo"
 * preferences. A tap reads the row's label text back, converts it with transSpeed, and calls
 * either resetCruise or triggerSpeedChange, so the watch face must already be registered with
 * DataManager.
 */
package jp.co.mirelor.interstellarwear;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click and scroll listener, but only onClick, onTopEmptyRegionClick and
 * onAbsoluteScrollChange do anything.
 */
public class InterStellarWearableConfigActivity extends Activity implements WearableListView.ClickListener, WearableListView.OnScrollListener{
    /**
     * Row labels: the speed labels must match the transSpeed cases character for character, and
     * "Reset" must stay last because binding styles the final index as Reset while onClick matches
     * on the text.
     */
    private static List<String> list = new ArrayList<>();
    /**
     * One sub-label per row, in the same order and count as list, with an empty entry for the
     * Reset row.
     */
    private static List<String> descList = new ArrayList<>();
    private TextView mHeader;

    static {
        list.add("99%");
        list.add("99.9%");
        list.add("99.99%");
        list.add("99.999%");
        list.add("99.9999%");
        list.add("Reset");

        descList.add("the speed of light");
        descList.add("the speed of light");
        descList.add("the speed of light");
        descList.add("the speed of light");
        descList.add("the speed of light");
        descList.add("");

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interstellar_wearable_config);

        mHeader = findViewById(R.id.header);

        WearableListView listView = findViewById(R.id.speed_picker);
        // The row count never changes, since both lists are filled once in the static block.
        listView.setHasFixedSize(true);
        listView.setClickListener(this);
        listView.addOnScrollListener(this);

        listView.setAdapter(new Adapter(this));
    }

    @Override
    public void onScroll(int scrollOffset) {

    }

    @Override
    public void onAbsoluteScrollChange(int scroll) {
        // The header rises with the list and never goes below its resting place: a scroll of 30
        // gives -30, and a scroll of -10 gives 0.
        float newTranslation = Math.min(-scroll, 0);
        mHeader.setTranslationY(newTranslation);
    }

    @Override
    public void onScrollStateChanged(int scrollState) {

    }

    @Override
    public void onCentralPositionChanged(int centralPosition) {

    }

    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        // Only the visible label text decides the action; the position tag set during binding is
        // not read here.
        TextView textView = viewHolder.itemView.findViewById(R.id.name);
        String strVal = String.valueOf(textView.getText());
        Log.d("CLICK", "me! : " + strVal);

        if("Reset".equals(strVal)) {
            DataManager.getInstance().resetCruise();
        } else {
            // For example, "99.9%" becomes 0.999f, and any label without a transSpeed case would
            // send 0.
            float speed = transSpeed(strVal);
            DataManager.getInstance().triggerSpeedChange(speed);
        }
        // The picker closes after a single choice.
        finish();
    }

    @Override
    public void onTopEmptyRegionClick() {
        Log.d("EMPTY", "empty!");
    }

    private class Adapter extends WearableListView.Adapter {
        private Context mContext;
        private LayoutInflater mInflater;

        private Adapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each holder wraps a new ListItem, whose inflated layout supplies the name, desc and
            // icon views used in binding.
            return new ListItemViewHolder(new ListItem(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
            // The last position is the Reset row, so it gets its own colours, icon and label
            // offset.
            if(position == list.size() - 1) {
                TextView view = holder.itemView.findViewById(R.id.name);
                view.setTextColor(Color.rgb(0xFF, 0x33, 0x66));
                view.setText(list.get(position));
                // Moves the Reset label down, scaled by the watch face's PX_SCALE.
                view.setTranslationY(14.00f * InterStellarWatchFace.PX_SCALE);

                TextView descview = holder.itemView.findViewById(R.id.desc);
                descview.setTextColor(Color.rgb(0xFF, 0x33, 0x66));
                descview.setText(descList.get(position));

                ImageView image = holder.itemView.findViewById(R.id.icon);
                image.setImageResource( R.drawable.config_reset_icon);
                holder.itemView.setTag(position);
            } else {
                TextView view = holder.itemView.findViewById(R.id.name);
                TextView descview = holder.itemView.findViewById(R.id.desc);
                // Views are recycled between positions, so this branch must clear the Reset offset
                // and set icon and colours again, or a reused view would keep the Reset styling.
                view.setTranslationY(0.00f);

                // A missing key yields 0, which matches no speed row.
                SharedPreferences savedInfo = getSharedPreferences("savedInfo", Context.MODE_PRIVATE);
                float speed = savedInfo.getFloat("speed", 0.0f);
                ImageView image = holder.itemView.findViewById(R.id.icon);

                // Exact float equality: a stored 0.9999f marks only the "99.99%" row, and any
                // value that matches no constant in transSpeed leaves every row unmarked.
                if(transSpeed(list.get(position)) == speed) {
                    image.setImageResource(R.drawable.config_current_icon);
                    view.setTextColor(Color.rgb(0x33, 0xFF, 0xFF));
                    descview.setTextColor(Color.rgb(0x33, 0xFF, 0xFF));
                } else {
                    image.setImageResource(R.drawable.config_speed_icon);
                    view.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
                    descview.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
                }
                view.setText(list.get(position));
                descview.setText(descList.get(position));
                holder.itemView.setTag(position);
            }
        }

        @Override
        public int getItemCount() {
            // The item count follows list, so descList must never be shorter than list or binding
            // would go out of bounds.
            return list.size();
        }
    }

    private static class ListItemViewHolder extends WearableListView.ViewHolder {
        private final ListItem mListItem;

        public ListItemViewHolder(ListItem listItem) {
            super(listItem);
            mListItem = listItem;
        }
    }

    /**
     * A row view that fades its label, description and icon together, depending on whether it sits
     * at the centre of the list.
     */
    private static class ListItem extends LinearLayout implements WearableListView.OnCenterProximityListener {
        private static final float FOCUS_LABEL_ALPHA = 1.0f;
        private static final float NONFOCUS_LABEL_ALPHA = 0.5f;

        private final TextView mLabel;
        private final TextView mDesc;
        private final ImageView mIcon;

        public ListItem(Context context) {
            super(context);
            View.inflate(context, R.layout.list_item, this);
            mLabel = findViewById(R.id.name);
            mDesc = findViewById(R.id.desc);
            mIcon = findViewById(R.id.icon);
        }

        @Override
        public void onCenterPosition(boolean animate) {
            if (animate) {
                // An animated focus moves alpha halfway toward 1.0 on each call, so 0.5 becomes
                // 0.75 and then 0.875; a call without animation jumps straight to full opacity.
                float alpha = FOCUS_LABEL_ALPHA - (FOCUS_LABEL_ALPHA - mLabel.getAlpha()) / 2;
                mLabel.setAlpha(alpha);
                mDesc.setAlpha(alpha);
                mIcon.setAlpha(alpha);
            } else {
                mLabel.setAlpha(FOCUS_LABEL_ALPHA);
                mDesc.setAlpha(FOCUS_LABEL_ALPHA);
                mIcon.setAlpha(FOCUS_LABEL_ALPHA);
            }
        }

        @Override
        public void onNonCenterPosition(boolean animate) {
            if (animate) {
                // An animated loss of focus moves alpha halfway toward 0.5, so 1.0 becomes 0.75
                // and then 0.625.
                float alpha = NONFOCUS_LABEL_ALPHA + (mLabel.getAlpha() - NONFOCUS_LABEL_ALPHA) / 2;
                mLabel.setAlpha(alpha);
                mDesc.setAlpha(alpha);
                mIcon.setAlpha(alpha);
            } else {
                mLabel.setAlpha(NONFOCUS_LABEL_ALPHA);
                mDesc.setAlpha(NONFOCUS_LABEL_ALPHA);
                mIcon.setAlpha(NONFOCUS_LABEL_ALPHA);
            }
        }
    }

    /**
     * Converts a picker label to a fraction of light speed, for example "99.99%" to 0.9999f. Any
     * label without a case, including "Reset", returns 0.
     */
    private float transSpeed(String strVal) {
        float speed = 0;
        switch(strVal) {
            case "99%" : speed = 0.99f;
                break;
            case "99.9%" : speed = 0.999f;
                break;
            case "99.99%" : speed = 0.9999f;
                break;
            case "99.999%" : speed = 0.99999f;
                break;
            case "99.9999%" : speed = 0.999999f;
                break;
        }
        return speed;
    }
}
