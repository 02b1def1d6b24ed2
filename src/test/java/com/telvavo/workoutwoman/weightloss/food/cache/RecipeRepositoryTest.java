/*
 * Loads today's recipes through RecipeRepository and checks where each result comes from. With the
 * cache cleared, the first call answers only later, with a server result dated today; a second
 * call answers from the cache before it returns. A cache whose stored time is a day old counts as
 * invalid, so the next call waits for the server again and the cache is filled anew.
 */
package com.telvavo.workoutwoman.weightloss.food.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.telvavo.workoutwoman.weightloss.DataTestSupport;
import com.telvavo.workoutwoman.weightloss.food.bean.RecipeData;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

import java.util.concurrent.atomic.AtomicReference;

import net.vallara.land.preference.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Today's recipes through the repository, against the server replacement (started as .ci/run does).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecipeRepositoryTest {

    @Before
    public void setUp() {
        DataTestSupport.init();
        // Empties the cache so each test's first load has to reach the server.
        new RecipeCache().clear();
    }

    @Test
    public void todaysRecipesComeFromServerThenFromCache() throws Exception {
        AtomicReference<RecipeData> fetched = new AtomicReference<>();
        RecipeRepository.getInstance().loadRecipes(new ResultCallback<RecipeData>() {
            @Override
            public void onResult(boolean success, RecipeData data) {
                // A failed load stores null, so waitFor keeps polling and the test fails on its
                // timeout rather than on a null result.
                fetched.set(success ? data : null);
            }
        });
        // Null straight after the call shows that with an empty cache the answer does not come
        // back synchronously.
        assertNull(fetched.get());
        DataTestSupport.waitFor(() -> fetched.get() != null);
        String today = CommonUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd");
        assertEquals(today, fetched.get().getDailyRecipeList().get(0).getDate());
        assertFalse(fetched.get().getDailyRecipeList().get(0).getMealList().isEmpty());

        // Served from the cache at once, before the looper runs.
        AtomicReference<RecipeData> cached = new AtomicReference<>();
        RecipeRepository.getInstance().loadRecipes(new ResultCallback<RecipeData>() {
            @Override
            public void onResult(boolean success, RecipeData data) {
                cached.set(data);
            }
        });
        // Non-null with no wait or looper step, so this answer came from the cache inside
        // loadRecipes.
        assertNotNull(cached.get());
        assertEquals(today, cached.get().getDailyRecipeList().get(0).getDate());
    }

    @Test
    public void recipesCachedYesterdayAreFetchedAgain() throws Exception {
        RecipeCache cache = new RecipeCache();
        AtomicReference<RecipeData> fetched = new AtomicReference<>();
        RecipeRepository.getInstance().loadRecipes(new ResultCallback<RecipeData>() {
            @Override
            public void onResult(boolean success, RecipeData data) {
                fetched.set(data);
            }
        });
        DataTestSupport.waitFor(() -> fetched.get() != null);

        // Stores a cache time exactly 24 hours back, which makes the cache from the first load
        // invalid.
        PreferenceHelper.getInstance().putLong("last_cache_recipe_data_time", System.currentTimeMillis() - 24 * 3600 * 1000L);
        assertFalse(cache.isCacheValid());
        fetched.set(null);
        RecipeRepository.getInstance().loadRecipes(new ResultCallback<RecipeData>() {
            @Override
            public void onResult(boolean success, RecipeData data) {
                fetched.set(data);
            }
        });
        // Still null after the call shows the stale cache was not served and a new fetch began.
        assertNull(fetched.get());
        DataTestSupport.waitFor(() -> fetched.get() != null);
        assertNotNull(cache.load());
    }
}
