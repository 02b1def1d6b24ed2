/*
 * Lets the user pick a water bottle size from a three-column grid. loadBottles builds one
 * BottleItem per icon in WaterPrefs, with capacities from the table matching the current unit
 * type, and indexes them by id in bottleMap. The adapter reads that list, and a tap moves the
 * selected flag, saves the choice to WaterPrefs and rebinds the grid.
 */
package com.telvavo.workoutwoman.weightloss.water;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.BaseActivity;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.util.ViewFinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WaterBottleActivity extends BaseActivity implements View.OnClickListener {

    private View toolBarBack;
    private RecyclerView recyclerView;

    private List<BottleItem> bottles;
    private Map<Integer, BottleItem> bottleMap;

    /**
     * Id of the selected bottle, which is also its index in bottles.
     */
    private int selectedBottle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottle);

        // The adapter is attached before loadBottles runs, so getItemCount treats a null list as
        // empty.
        applyStatusBarStyle();
        loadBottles();
        selectedBottle = WaterPrefs.getBottleCapacityIndex();
        setBottleSelected(selectedBottle, true);
    }

    /**
     * Binds the back button and configures the grid: three spans, spacing from the dimension
     * resource, and no outer edge spacing.
     */
    private void applyStatusBarStyle() {
        toolBarBack = ViewFinder.findView(this, R.id.tool_bar_back);
        toolBarBack.setOnClickListener(this);
        recyclerView = ViewFinder.findView(this, R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        int interval = (int) getResources().getDimension(R.dimen.water_bottle_interval);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, interval, false));
        recyclerView.setAdapter(new BottleAdapter());
    }

    private void loadBottles() {
        bottles = new ArrayList<>();
        bottleMap = new HashMap<>();

        // Unit type 0 takes OUNCE_CAPACITIES, anything else BOTTLE_CAPACITIES_ML; the chosen table
        // is read at the same index as the icons, so it needs at least as many entries.
        int[] capacities = WaterPrefs.getUnitType() == 0
                ? WaterPrefs.OUNCE_CAPACITIES
                : WaterPrefs.BOTTLE_CAPACITIES_ML;
        for (int i = 0; i < WaterPrefs.BOTTLE_ICONS.length; i++) {
            // The loop index becomes the id, so map key, list position and stored selection all
            // match.
            BottleItem bottleItem = new BottleItem(i, WaterPrefs.BOTTLE_ICONS[i], capacities[i]);
            bottles.add(bottleItem);
            bottleMap.put(i, bottleItem);
        }
    }

    /**
     * Unknown ids are ignored, so a stored selection outside the list does not throw.
     */
    private void setBottleSelected(int id, boolean value) {
        BottleItem bottleItem = bottleMap.get(id);
        if (bottleItem != null) {
            bottleItem.selected = value;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tool_bar_back:
                finish();
                break;
            default:
                break;
        }
    }

    public class BottleAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == ViewType.BOTTLE.ordinal()) {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                return new BottleViewHolder(layoutInflater.inflate(R.layout.layout_bottle, parent, false));
            } else if (viewType == ViewType.ADD.ordinal()) {
                return null;
            } else {
                return null;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type == ViewType.BOTTLE.ordinal()) {
                final BottleItem bottleItem = bottles.get(position);
                ((BottleViewHolder) holder).bind(bottleItem);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the current bottle does nothing; otherwise the old flag is
                        // cleared, the new one set and saved, and every cell rebound so both cells
                        // redraw.
                        if (selectedBottle != bottleItem.id) {
                            setBottleSelected(selectedBottle, false);
                            setBottleSelected(bottleItem.id, true);
                            WaterPrefs.setBottleCapacityIndex(bottleItem.id);
                            selectedBottle = bottleItem.id;
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return bottles == null ? 0 : bottles.size();
        }

        @Override
        public int getItemViewType(int position) {
            return bottles == null ? -1 : ViewType.BOTTLE.ordinal();
        }
    }

    private class BottleViewHolder extends RecyclerView.ViewHolder {

        private AppCompatImageView icon;
        private TextView capacityText;

        public BottleViewHolder(View itemView) {
            super(itemView);
            icon = (AppCompatImageView) itemView.findViewById(R.id.bottle_icon);
            capacityText = (TextView) itemView.findViewById(R.id.bottle_capacity);
        }

        /**
         * Sets the cell's selected state and tints the icon with the selected or default colour,
         * so both cells must be rebound when the selection moves.
         */
        public void bind(BottleItem bottleItem) {
            icon.setImageResource(bottleItem.iconRes);
            capacityText.setText(String.format(getString(R.string.format_int_capacity),
                                               bottleItem.capacity, WaterPrefs.getUnitName(
                            capacityText.getContext())));
            itemView.setSelected(bottleItem.selected);
            icon.setColorFilter(
                    getResources().getColor(bottleItem.selected ? R.color.color_bottle_icon_selected : R.color.color_bottle_icon_default));
        }
    }

    private enum ViewType {
        BOTTLE, ADD
    }

    /**
     * Spreads spacing across grid columns so every cell keeps the same width.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // With edges, spanCount 3 and spacing 30 give left and right of 30 and 10, 20 and
                // 20, 10 and 30, so outer edges get the full spacing and each cell loses 40.
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;

                // Only the first row gets top spacing; every row gets it below.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
                if (position == bottles.size()) {
                    outRect.right = outRect.left;
                }
            } else {
                // Without edges, as used here, spanCount 3 and spacing 30 give column 0 left 0
                // right 20, column 1 left 10 right 10, column 2 left 20 right 0: each cell loses
                // 20 and only the gaps between columns get spacing.
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                // Rows after the first get top spacing, so no gap sits above the grid.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
                // A position one past the last bottle gets no offsets at all.
                if (position == bottles.size()) {
                    outRect.left = outRect.top = outRect.right = outRect.bottom = 0;
                }
            }
        }
    }

    private class BottleItem {
        boolean selected     = false;
        int     id;
        int     capacity;
        int     iconRes;

        /**
         * Items start unselected; onCreate marks the stored choice after loading.
         */
        public BottleItem(int id, int iconRes, int capacity) {
            this.id = id;
            this.capacity = capacity;
            this.iconRes = iconRes;
        }
    }
}
