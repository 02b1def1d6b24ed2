/*
 * Shows a scrolling list of daily meal plans loaded through RecipeRepository, with a cover header
 * that fades out and a floating date title that stays pinned above the list. When the view is
 * created, the fragment either asks for a food preference first (VegetarianDialog, then a
 * UserUpdateTask) or loads recipes directly. A successful load is flattened into the items list of
 * typed FoodItem rows, and dateIndices records where the date rows sit. The adapter reads items by
 * position, while the scroll listener uses dateIndices to pick the pinned title and push it up as
 * the next date row arrives. Tapping a meal opens MealActivity with that Meal as an extra.
 */
package com.telvavo.workoutwoman.weightloss.food;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.connection.UserUpdateTask;
import com.telvavo.workoutwoman.weightloss.food.bean.DailyRecipe;
import com.telvavo.workoutwoman.weightloss.food.bean.Meal;
import com.telvavo.workoutwoman.weightloss.food.bean.RecipeData;
import com.telvavo.workoutwoman.weightloss.food.cache.RecipeRepository;
import com.telvavo.workoutwoman.weightloss.food.cache.ResultCallback;
import com.telvavo.workoutwoman.weightloss.util.ActivityLauncher;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.view.CustomLoadLayout;
import com.tormerio.app.analytics.AnalyticsFacade;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FoodFragment extends Fragment {

    private CustomLoadLayout loadLayout;
    private RecyclerView     recyclerView;
    private FoodAdapter      adapter;
    /**
     * Flat row list for the adapter. An index here is the same as an adapter position, so it is
     * rebuilt as a whole on each successful load.
     */
    private List<FoodItem>   items;
    private TextView         titleView;
    /**
     * Positions in items of the TYPE_DATE rows, in ascending order. It must be rebuilt after
     * items, because the header lookups below search it.
     */
    private List<Integer>    dateIndices;

    private AppCompatImageView bgImage;

    private DisplayImageOptions            imageOptions;
    private ViewGroup      adContainer;
    private boolean        hasAd  = false;
    /**
     * Index in items at which an ad row is inserted when hasAd is set.
     */
    private int            adPosition = 3;

    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity, used for inflation, image options and the preference dialog.
        // VegetarianDialog.show does nothing unless this is an Activity that is not finishing.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_food, container, false);
        bindViews(rootView);
        initImageOptions();
        // On the first visit, recipes load only after the preference dialog is dismissed and the
        // user update returns. Later views skip the dialog because onDismiss sets the joined flag.
        if (!AppPrefs.hasJoinedFood()) {
            showPreferenceDialog();
        } else {
            loadRecipes();
        }
        return rootView;
    }

    private void showPreferenceDialog() {
        new VegetarianDialog(context, new VegetarianDialog.PreferenceListener() {
            @Override
            public void onDismiss() {
                // The flag is set before the update task runs, so the dialog is not offered again
                // even if the update fails.
                AppPrefs.setJoinedFood(true);
                new UserUpdateTask(new UserUpdateTask.UserUpdateCallback() {
                    @Override
                    public void onResult(boolean isSuccess) {
                        // Loads whatever isSuccess is, so a failed update still shows recipes.
                        loadRecipes();
                    }
                }).execute();
            }
        }).show();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Empties and drops the shared ad container when the fragment leaves its activity.
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer = null;
        }
    }

    private void initImageOptions() {
        // Used by MealHolder for meal covers. The same placeholder shows while loading and on
        // failure, and images are cached in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(ContextCompat.getDrawable(context, R.drawable.no_image))
                .showImageOnFail(ContextCompat.getDrawable(context, R.drawable.no_image))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    private void bindViews(View rootView) {
        bgImage = (AppCompatImageView) rootView.findViewById(R.id.iv_bg);
        loadLayout = (CustomLoadLayout) rootView.findViewById(R.id.load_layout);
        // Tapping the error view starts a fresh load, which shows the loading state again.
        loadLayout.setOnClickErrorListener(new CustomLoadLayout.ErrorClickListener() {
            @Override
            public void onErrorClick() {
                loadRecipes();
            }
        });

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_food);
        // The floating date title drawn over the list. Its text and Y offset are driven by the
        // scroll listener.
        titleView = (TextView) rootView.findViewById(R.id.tv_suspension_title);
    }

    /**
     * Shows the loading state, then the repository callback switches to content or error. Each
     * success rebuilds items and dateIndices and sets up a new adapter.
     */
    private void loadRecipes() {
        showLoading();
        RecipeRepository.getInstance().loadRecipes(new ResultCallback<RecipeData>() {
            @Override
            public void onResult(boolean success, RecipeData result) {
                // The callback can arrive after the fragment is detached. Returning here avoids
                // getString and getResources, which throw on a detached fragment.
                if (!isAdded()) {
                     return;
                }

                if (success) {
                    // An empty result shows the error view, which offers a retry.
                    if (result == null || result.getDailyRecipeList() == null ||
                            result.getDailyRecipeList().size() == 0) {
                        showError();
                        return;
                    }

                    // The order matters: buildItems fills items, buildDateIndices scans items, and
                    // setupRecyclerView reads dateIndices.get(0) for the first title.
                    showContent();
                    buildItems(result);
                    buildDateIndices();
                    setupRecyclerView();
                } else {
                    showError();
                }
            }
        });
    }

    /**
     * One list row: its view type, and a payload that is null for cover and ad rows, the date
     * title String for date rows, and a Meal for meal rows.
     */
    class FoodItem {
        private int type;
        private Object value;

        FoodItem(int type, Object value) {
            this.value = value;
            this.type = type;
        }

        public Object getValue() {
            return value;
        }
    }

    /**
     * Row kinds, also returned as RecyclerView view types. TOP, MIDDLE and BOTTOM choose the
     * layout for the first, inner and last meal of a day.
     */
    private static final int TYPE_COVER = 0;
    private static final int TYPE_DATE = 1;
    private static final int TYPE_ITEM_TOP = 2;
    private static final int TYPE_ITEM_MIDDLE = 3;
    private static final int TYPE_ITEM_BOTTOM = 4;
    private static final int TYPE_AD_CONTAINER = 5;

    /**
     * Trace for two days of three meals each: cover, date, top, middle, bottom, date, top, middle,
     * bottom, which is nine rows. A day with one meal gives only TOP, because j == 0 is tested
     * first; two meals give TOP then BOTTOM.
     */
    private void buildItems(RecipeData recipeData) {
        items = new ArrayList<>();
        items.add(new FoodItem(TYPE_COVER, null));
        List<DailyRecipe> dailyRecipeList = recipeData.getDailyRecipeList();

        for (int i = 0; i < dailyRecipeList.size(); i ++) {
            DailyRecipe dailyRecipe = dailyRecipeList.get(i);

            String dateString = dailyRecipe.getDate();
            String dateTitle;
            // Recipe dates are yyyy-MM-dd strings. They are matched against today and against now
            // plus 24 hours; any other date is parsed and reformatted with the localized month-day
            // pattern in the app's locale.
            if (isSameDay(dateString, new Date())) {
                dateTitle = getString(R.string.food_today);
            } else if (isSameDay(dateString, new Date(System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS))) {
                dateTitle = getString(R.string.food_tomorrow);
            } else {
                Locale locale = CommonUtils.getLocale(context);
                dateTitle = new SimpleDateFormat(getString(R.string.date_format_month_day), locale)
                        .format(CommonUtils.parseDate(dateString, "yyyy-MM-dd"));
            }

            items.add(new FoodItem(TYPE_DATE, dateTitle));

            // A day with an empty meal list still adds its date row, but no meal rows.
            int mealSize = dailyRecipe.getMealList().size();
            for (int j = 0; j < mealSize; j ++) {
                Meal meal = dailyRecipe.getMealList().get(j);
                int type;
                if (j == 0) {
                    type = TYPE_ITEM_TOP;
                } else if (j == mealSize - 1) {
                    type = TYPE_ITEM_BOTTOM;
                } else {
                    type = TYPE_ITEM_MIDDLE;
                }
                items.add(new FoodItem(type, meal));
            }

            // When ads are on, this check runs after each day. Once items has at least adPosition
            // entries, an ad row is inserted at that fixed index and the later rows shift down by
            // one.
            if (hasAd && items.size() >= adPosition) {
                items.add(adPosition, new FoodItem(TYPE_AD_CONTAINER, null));
            }
        }
    }

    /**
     * Scans items in order, so the indices come out ascending. The nine-row example above gives
     * [1, 5].
     */
    private void buildDateIndices() {
        dateIndices = new ArrayList<>();
        for (int i = 0; i < items.size(); i ++) {
            if (items.get(i).type == TYPE_DATE) {
                dateIndices.add(i);
            }
        }
    }

    private boolean isSameDay(String dateString, Date date) {
        // Locale.US keeps the digits ASCII, so the text matches the data's date strings. The
        // device's default time zone decides which day "today" is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return TextUtils.equals(dateString, format.format(date));
    }

    private void setupRecyclerView() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // There is always at least one date row here, because loadRecipes rejects an empty day
        // list and every day adds a date row.
        titleView.setText((String) items.get(dateIndices.get(0)).getValue());

        // Read once at setup and used as the distance over which the next date row pushes the
        // pinned title up.
        final int itemHeaderHeight = titleView.getHeight();
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FoodAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Skips the zero-offset callbacks that RecyclerView sends after layout changes.
                if (dx != 0 || dy != 0) {
                    int bgImageMaxTop = (int) getResources().getDimension(R.dimen.food_header_height);
                    int index = layoutManager.findFirstVisibleItemPosition();
                    int imageAlpha;

                    // While the cover row is the first visible row, bgImageTop is how far it has
                    // scrolled off the top. Example: if bgImageMaxTop is 200 and bgImageTop is 50,
                    // imageAlpha is 255 * 150 / 200 = 191 by integer division and the cover alpha
                    // is 0.75; the pinned title stays hidden.
                    if (index == 0) {
                        View view = layoutManager.findViewByPosition(0);
                        if (view == null) {
                            return;
                        }

                        int bgImageTop = -view.getTop();
                        if (bgImageTop <= 0) {
                            bgImage.setImageAlpha(255);
                            view.setAlpha(1);
                            titleView.setVisibility(View.INVISIBLE);
                        } else if (bgImageTop >= bgImageMaxTop) {
                            bgImage.setImageAlpha(0);
                            view.setAlpha(0);
                            titleView.setVisibility(View.VISIBLE);
                        } else {
                            imageAlpha = 255 * (bgImageMaxTop - bgImageTop) / bgImageMaxTop;
                            bgImage.setImageAlpha(imageAlpha);
                            view.setAlpha((float)(bgImageMaxTop - bgImageTop) / bgImageMaxTop);
                            titleView.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // Past the cover, the background is hidden and the pinned title is shown.
                        // index2 is the date row of the section at the top, and dateIndex is the
                        // first date row at or below it.
                        imageAlpha = 0;
                        titleView.setVisibility(View.VISIBLE);
                        bgImage.setImageAlpha(imageAlpha);

                        final int index2 = findPreviousHeader(index);

                        int dateIndex = findNextHeader(index);
                        View dateView = layoutManager.findViewByPosition(dateIndex);
                        if (dateView != null) {
                            // Scrolling up: while the next date row is lower than the title
                            // height, the title sits at 0 with the top section's date. Inside that
                            // band it is pushed up by the overlap. Example: itemHeaderHeight 40
                            // and a row top of 25 give y = -15.
                            if (dy < 0) {
                                if (dateView.getTop() > itemHeaderHeight) {
                                    titleView.setY(0);
                                    String title = (String) items.get(index2).getValue();
                                    titleView.setText(title);
                                } else if (dateView.getTop() >= 0) {
                                    titleView.setY(dateView.getTop() - itemHeaderHeight);
                                    String title = (String) items.get(index2).getValue();
                                    titleView.setText(title);
                                }
                            } else {
                                // Scrolling down: the title is pushed up as the next date row
                                // enters the band. Once that row reaches the top, it becomes the
                                // first visible row, so index2 equals it and its date takes over
                                // at y = 0.
                                if (dateView.getTop() > 0 && dateView.getTop() <= itemHeaderHeight) {
                                    titleView.setY(dateView.getTop() - itemHeaderHeight);
                                } else if (dateView.getTop() <= 0) {
                                    String title = (String) items.get(index2).getValue();
                                    titleView.setText(title);
                                    titleView.setY(0);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns the largest date position at or before position, or -1 if there is none. With [1,
     * 5], position 3 gives 1 and position 5 gives 5.
     */
    private int findPreviousHeader(int position) {
        for (int i = dateIndices.size() - 1; i >= 0; i --) {
            int dataPosition = dateIndices.get(i);
            if (dataPosition <= position) {
                return dataPosition;
            }
        }

        return -1;
    }

    /**
     * Returns the smallest date position at or after position, or -1 if there is none. With [1,
     * 5], position 2 gives 5 and position 6 gives -1.
     */
    private int findNextHeader(int position) {
        for (int i = 0; i < dateIndices.size(); i ++) {
            int dataPosition = dateIndices.get(i);
            if (dataPosition >= position) {
                return dataPosition;
            }
        }

        return -1;
    }

    /**
     * Returns the zero-based day for a row strictly between two consecutive date rows. Any other
     * position, including one after the last date row, gives the last day. With [1, 5], position 3
     * gives 0 and position 7 gives 1.
     */
    private int findHeaderIndex(int position) {
        for (int i = 0; i < dateIndices.size() - 1; i ++) {
            if (position > dateIndices.get(i) && position < dateIndices.get(i + 1)) {
                return i;
            }
        }

        return dateIndices.size() - 1;
    }

    private void showContent() {
        loadLayout.hideLoading();
        loadLayout.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadLayout.setVisibility(View.VISIBLE);
        loadLayout.showLoading();
    }

    /**
     * Leaves loadLayout visible, because showLoading already made it visible.
     */
    private void showError() {
        loadLayout.showError();
    }

    /**
     * View types come straight from FoodItem.type. Cover and ad rows carry no data to bind.
     */
    private class FoodAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_COVER) {
                return new HeaderHolder(LayoutInflater.from(context).inflate(R.layout.item_recipe_header, parent, false));
            } else if (viewType == TYPE_DATE) {
                return new DateHolder(LayoutInflater.from(context).inflate(R.layout.item_recipe_title, parent, false));
            } else if (viewType == TYPE_AD_CONTAINER) {
                // Wraps the one shared adContainer view instead of inflating a new one.
                return new AdContainerHolder(adContainer);
            } else if (viewType == TYPE_ITEM_TOP) {
                return new MealHolder(LayoutInflater.from(context).inflate(R.layout.item_day_recipe_top, parent, false));
            } else if (viewType == TYPE_ITEM_MIDDLE){
                return new MealHolder(LayoutInflater.from(context).inflate(R.layout.item_day_recipe_middle, parent, false));
            } else {
                // Covers TYPE_ITEM_BOTTOM, the only type left.
                return new MealHolder(LayoutInflater.from(context).inflate(R.layout.item_day_recipe_bottom, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FoodItem foodItem = items.get(position);
            int type = getItemViewType(position);
            // Cover and ad rows need nothing bound per position.
            if (type == TYPE_DATE) {
                DateHolder dateHolder = (DateHolder) holder;
                dateHolder.bindDate(foodItem);
            } else if (type == TYPE_ITEM_TOP || type == TYPE_ITEM_MIDDLE || type == TYPE_ITEM_BOTTOM) {
                MealHolder mealHolder = (MealHolder) holder;
                mealHolder.bindMeal((Meal) foodItem.getValue());
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).type;
        }


        class HeaderHolder extends RecyclerView.ViewHolder {

            HeaderHolder(View itemView) {
                super(itemView);
            }
        }

        class DateHolder extends RecyclerView.ViewHolder {
            TextView titleText;

            DateHolder(View view) {
                super(view);
                titleText = (TextView) view.findViewById(R.id.tv_title);
            }

            void bindDate(FoodItem foodItem) {
                String title = (String) foodItem.getValue();
                titleText.setText(title);
            }
        }

        class MealHolder extends RecyclerView.ViewHolder {
            AppCompatImageView cover;
            TextView titleText, subtitleText;
            ConstraintLayout itemLayout;

            MealHolder(View view) {
                super(view);
                itemLayout = (ConstraintLayout) view.findViewById(R.id.layout_item);
                cover = (AppCompatImageView) view.findViewById(R.id.iv_cover);
                titleText = (TextView) view.findViewById(R.id.tv_title);
                subtitleText = (TextView) view.findViewById(R.id.tv_subtitle);
            }

            void bindMeal(final Meal meal) {

                ImageLoader.getInstance().displayImage(meal.getCoverImage(), cover, imageOptions);
                titleText.setText(meal.getTitle());
                subtitleText.setText(meal.getSubTitle());
                // The listener is replaced on each bind and captures this row's Meal.
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // findHeaderIndex plus one turns the adapter position into a one-based day
                        // number for the event.
                        AnalyticsFacade.logEvent("Food_Detail_Show", "type", meal.getTitle(),
                                "Day", String.valueOf(findHeaderIndex(MealHolder.this.getAdapterPosition()) + 1),
                                "Which", meal.getSubTitle());
                        Intent intent = new Intent(context, MealActivity.class);
                        intent.putExtra("intent_key_meal", meal);
                        // The position is read at click time. TOP rows add the breakfast extra,
                        // BOTTOM rows add the dinner extra, and MIDDLE rows add neither.
                        FoodItem foodItem = items.get(MealHolder.this.getAdapterPosition());
                        switch (foodItem.type) {
                            case TYPE_ITEM_TOP:
                                intent.putExtra("intent_key_interstitial_ad_flurry", "Dragon_Food_Breakfast");
                                break;
                            case TYPE_ITEM_BOTTOM:
                                intent.putExtra("intent_key_interstitial_ad_flurry", "Dragon_Food_Dinner");
                                break;
                        }
                        ActivityLauncher.startActivitySafely(context, intent);
                    }
                });
            }
        }

        class AdContainerHolder extends RecyclerView.ViewHolder {
            AdContainerHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
