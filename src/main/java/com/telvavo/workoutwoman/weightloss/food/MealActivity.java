/*
 * Detail screen for a single Meal passed in as a Parcelable extra. It lists a cover image, title,
 * ingredients and numbered preparation steps in one RecyclerView, under a toolbar that fades in as
 * the cover scrolls away. onCreate reads the meal and builds the row list before any view setup.
 * If the extra is missing, the activity finishes without touching the views. When started with the
 * notification source value, it logs the open and places a splash view over the content.
 */
package com.telvavo.workoutwoman.weightloss.food;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvavo.workoutwoman.weightloss.BaseActivity;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.food.bean.Meal;
import com.telvavo.workoutwoman.weightloss.view.SplashView;
import com.tormerio.app.analytics.AnalyticsFacade;

import java.util.ArrayList;
import java.util.List;

public class MealActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read directly by the holders for the cover, title, subtitle and step text. Rows carry only
     * ingredient strings or step indices.
     */
    private Meal          meal;
    private List<MealItem> items;
    private MealAdapter   mealAdapter;

    private DisplayImageOptions coverOptions;

    /**
     * When set, buildItems adds an ad row after the ingredients, backed by adContainer.
     */
    private boolean hasAd = false;
    private FrameLayout adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meal);
        // Must come before setupToolbar, because the adapter reads items and the holders read meal
        // and coverOptions.
        initData();
        if (meal == null) {
            return;
        }
        setupToolbar();

        handlePushSource();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties and drops the ad container when the activity is destroyed.
        clearAdView();
    }

    private void initData() {
        meal = getIntent().getParcelableExtra("intent_key_meal");
        // finish() does not return from this method, so stop here. onCreate also skips the setup
        // that would read the null meal.
        if (meal == null) {
            // finish() does not return from this method, so stop here; onCreate also skips the
            // setup that would read the null meal.
            finish();
            return;
        }

        buildItems();

        coverOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(ContextCompat.getDrawable(this, R.drawable.no_image))
                .showImageOnFail(ContextCompat.getDrawable(this, R.drawable.no_image))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    /**
     * One detail row: its view type, and a payload that is the ingredient String for ingredient
     * rows, the step index as an Integer for step rows, and null otherwise.
     */
    class MealItem {
        private int type;
        private Object value;

        MealItem(int type, Object value) {
            this.value = value;
            this.type = type;
        }

        public Object getValue() {
            return value;
        }
    }

    private static final int TYPE_COVER      = 0;
    private static final int TYPE_TITLE      = 1;
    private static final int TYPE_INGREDIENT = 2;
    private static final int TYPE_AD         = 3;
    private static final int TYPE_RECIPE     = 4;
    private static final int TYPE_RECIPE_STEP= 5;

    /**
     * Trace for three ingredients and two steps, with no ad: cover, title, three ingredient rows,
     * recipe header, step 0, step 1, which is eight rows. With no steps, the recipe header is also
     * left out.
     */
    private void buildItems() {
        items = new ArrayList<>();
        items.add(new MealItem(TYPE_COVER, null));
        items.add(new MealItem(TYPE_TITLE, null));

        for (int i = 0; i < meal.getIngredientList().size(); i ++) {
            items.add(new MealItem(TYPE_INGREDIENT,meal.getIngredientList().get(i)));
        }

        if (hasAd) {
            items.add(new MealItem(TYPE_AD, null));
        }

        if (meal.getDetailList().size() > 0) {
            items.add(new MealItem(TYPE_RECIPE, null));
            for (int i = 0; i < meal.getDetailList().size(); i ++) {
                // Stores the index rather than the text. bindStep reads the text from
                // meal.getDetailList() and shows the index plus one as the step number.
                items.add(new MealItem(TYPE_RECIPE_STEP, i));
            }
        }
    }

    private void setupToolbar() {
        final AppCompatImageView back = (AppCompatImageView) findViewById(R.id.iv_back);
        final TextView toolBarTitle = (TextView) findViewById(R.id.tool_bar_title);
        toolBarTitle.setText(meal.getSubTitle());

        // Both back controls route to onClick, which finishes the activity.
        back.setOnClickListener(this);

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mealAdapter = new MealAdapter();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mealAdapter);

        final RelativeLayout toolBar = (RelativeLayout) findViewById(R.id.tool_bar);

        findViewById(R.id.tool_bar_back).setOnClickListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // While the cover is the first visible row, alpha is the fraction of it still on
                // screen. Example: height 600 and bottom 150 give 0.25 for the cover and back
                // arrow and 0.75 for the toolbar. The toolbar title appears once the cover's
                // bottom rises above the toolbar's height.
                if (layoutManager.findFirstVisibleItemPosition() == 0) {
                    View view = layoutManager.findViewByPosition(0);

                    if (view != null) {
                        float alpha = (float) view.getBottom() / view.getHeight();
                        view.setAlpha(alpha);
                        back.setAlpha(alpha);
                        toolBar.setAlpha(1-alpha);
                        if (view.getBottom() < toolBar.getHeight()) {
                            toolBarTitle.setVisibility(View.VISIBLE);
                        } else {
                            toolBarTitle.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    // Any later first row means the cover is gone, so the toolbar is fully opaque.
                    toolBar.setAlpha(1);
                }
            }
        });
    }

    private void handlePushSource() {
        // Defaults to 0 when the extra is absent. Only the value 19 leads to the notification-open
        // event and the splash.
        int source = getIntent().getIntExtra("start_source",0);

        if (source == 19) {
            // recipe_type 0, or a missing extra, is logged as breakfast; any other value is logged
            // as lunch.
            String recipeType = getIntent().getIntExtra("recipe_type", 0) == 0 ?
                    "breakfast" : "lunch";
            AnalyticsFacade.logEvent("Push_FoodNotification_Open", "Detail", recipeType);
            showSplash();
        }
    }

    private void showSplash() {
        // The splash is added as the last child of the root FrameLayout, so it draws above the
        // content. When it finishes, it counts the showing and removes itself.
        final FrameLayout rootView = (FrameLayout) findViewById(R.id.root_view);
        final SplashView splashView = new SplashView(this);
        splashView.setOnSplashFinishedListener(new SplashView.SplashFinishedListener() {
            @Override
            public void onSplashFinished() {
                AppPrefs.incrementSplashShowTimes();
                rootView.removeView(splashView);
            }
        });
        rootView.addView(splashView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tool_bar_back:
            case R.id.iv_back:
                finish();
                break;
        }
    }

    private class MealAdapter extends RecyclerView.Adapter{

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Cover and title holders fill their views in the constructor, because they show fixed
            // data from the one meal.
            if (viewType == TYPE_COVER) {
                return new CoverHolder(LayoutInflater.from(MealActivity.this).inflate(R.layout.meal_item_cover, parent, false));
            } else if (viewType == TYPE_TITLE) {
                return new MealTitleHolder(LayoutInflater.from(MealActivity.this).inflate(R.layout.meal_item_title, parent, false));
            } else if (viewType == TYPE_AD) {
                return new AdHolder(adContainer);
            } else if (viewType == TYPE_INGREDIENT) {
                return new IngredientHolder(LayoutInflater.from(MealActivity.this).inflate(R.layout.meal_item_ingredient, parent, false));
            } else if (viewType == TYPE_RECIPE) {
                return new RecipeTitleHolder(LayoutInflater.from(MealActivity.this).inflate(R.layout.meal_item_recipe_title,
                        parent, false));
            } else {
                // Covers TYPE_RECIPE_STEP, the only type left.
                return new RecipeDetailHolder(LayoutInflater.from(MealActivity.this).inflate(R.layout.meal_item_recipe_detail,
                        parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            // Cover, title, ad and recipe-header rows need nothing bound per position.
            if (type == TYPE_INGREDIENT) {
                IngredientHolder ingredientHolder = (IngredientHolder) holder;
                ingredientHolder.bindIngredient(position);
            } else if (type == TYPE_RECIPE_STEP) {
                RecipeDetailHolder detailHolder = (RecipeDetailHolder) holder;
                detailHolder.bindStep(position);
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

        class CoverHolder extends RecyclerView.ViewHolder {

            CoverHolder(View itemView) {
                super(itemView);
                final AppCompatImageView cover = (AppCompatImageView) itemView.findViewById(R.id.iv_cover);
                ImageLoader.getInstance().displayImage(meal.getCoverImage(), cover, coverOptions);
            }
        }

        class MealTitleHolder extends RecyclerView.ViewHolder {

            MealTitleHolder(View itemView) {
                super(itemView);
                ((TextView) itemView.findViewById(R.id.tv_title)).setText(meal.getTitle());
                ((TextView) itemView.findViewById(R.id.tv_subtitle)).setText(meal.getSubTitle());
            }
        }

        class IngredientHolder extends RecyclerView.ViewHolder {

            private TextView tvIngredient;

            IngredientHolder(View itemView) {
                super(itemView);
                tvIngredient = (TextView) itemView.findViewById(R.id.tv_ingredient);
            }

            void bindIngredient(int position) {
                String ingredient = (String) items.get(position).getValue();
                tvIngredient.setText(ingredient);
            }
        }


        class AdHolder extends RecyclerView.ViewHolder {

            AdHolder(View itemView) {
                super(itemView);
            }
        }

        class RecipeTitleHolder extends RecyclerView.ViewHolder {

            RecipeTitleHolder(View view) {
                super(view);
            }
        }

        class RecipeDetailHolder extends RecyclerView.ViewHolder {
            TextView tvTitle;
            TextView tvContent;

            RecipeDetailHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tv_title);
                tvContent = (TextView) view.findViewById(R.id.tv_content);
            }

            void bindStep(int position) {
                // Unboxes the stored step index. The displayed number is one higher, so index 0
                // shows as step 1.
                int step = (int) items.get(position).getValue();
                tvTitle.setText(getString(R.string.food_step, step + 1));
                tvContent.setText(meal.getDetailList().get(step));
            }
        }
    }

    private void clearAdView() {
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer = null;
        }
    }

}
