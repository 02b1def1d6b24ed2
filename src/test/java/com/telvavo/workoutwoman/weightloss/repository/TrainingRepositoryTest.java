/*
 * Checks that the training repository fetches plans, routines and workouts from the server, keeps
 * them in its cache, answers later calls from that cache, drops a cache older than five days and
 * reports failure when the server cannot be reached. setUp takes the repository singleton and
 * clears its cache before each test, so every test's first load has to go to the server. Server
 * answers reach the callbacks through the main looper, so the tests wait with
 * DataTestSupport.waitFor before asserting, while cache hits call back during the load call
 * itself. The down-server test swaps the ConfigManager source and restores it in a finally block.
 */
package com.telvavo.workoutwoman.weightloss.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvavo.workoutwoman.weightloss.DataTestSupport;
import com.telvavo.workoutwoman.weightloss.repository.bean.Routine;
import com.telvavo.workoutwoman.weightloss.repository.bean.TrainingPlan;
import com.telvavo.workoutwoman.weightloss.repository.bean.Workout;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.vallara.land.config.ConfigManager;
import net.vallara.land.config.ConfigSourceBase;
import net.vallara.land.preference.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Plans, routines and workouts through the repository, against the server replacement at the
 * Domain of assets/config.json (started as .ci/run does).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TrainingRepositoryTest {

    private TrainingRepository repository;

    @Before
    public void setUp() {
        DataTestSupport.init();
        repository = TrainingRepository.getInstance();
        // Without this, plans cached by an earlier test would answer the first load at once, and
        // the assertNull straight after that call would fail.
        repository.clearCache();
    }

    @Test
    public void plansAndRoutinesComeFromServerThenFromCache() throws Exception {
        AtomicReference<List<TrainingPlan>> plans = new AtomicReference<>();
        repository.loadTrainingPlans((success, data) -> plans.set(success ? data : null));
        // The callback has not run yet, which shows the first answer comes back asynchronously and
        // not from the cache.
        assertNull(plans.get());
        DataTestSupport.waitFor(() -> plans.get() != null);
        assertEquals("p1", plans.get().get(0).getId());
        // The third entry in p1's workout list is expected to be a rest day.
        assertTrue(plans.get().get(0).getWorkoutIdList().get(2).isRest());

        AtomicReference<List<Routine>> routines = new AtomicReference<>();
        repository.loadRoutines((success, data) -> routines.set(success ? data : null));
        DataTestSupport.waitFor(() -> routines.get() != null);
        assertEquals("w5", routines.get().get(0).getWorkoutId());

        // The next calls are answered from SQLite at once, before the looper runs.
        AtomicReference<List<TrainingPlan>> cachedPlans = new AtomicReference<>();
        // This callback stores data whatever the success flag is, so the size check below reads
        // whatever list came back.
        repository.loadTrainingPlans((success, data) -> cachedPlans.set(data));
        // There is no wait here: if the answer were not immediate, cachedPlans would still be null
        // and size() would throw.
        assertEquals(plans.get().size(), cachedPlans.get().size());
        assertEquals("Beginner Fat Burn", repository.getTitleById("p1"));
        assertTrue(repository.hasRoutine("w5"));
    }

    @Test
    public void workoutDetailsAreFetchedThenCached() throws Exception {
        AtomicReference<Workout> workout = new AtomicReference<>();
        repository.loadWorkout("w1", (success, data) -> workout.set(success ? data : null));
        DataTestSupport.waitFor(() -> workout.get() != null);
        assertEquals(3, workout.get().getMovementList().size());
        assertNotNull(workout.get().getMovementList().get(0).getAudioUrl().getGuide());

        Workout cached = repository.getWorkout("w1");
        assertEquals("Full Body Warm-Up", cached.getTitle());
        assertEquals(workout.get().getMovementList().get(0).getMediaUrl(), cached.getMovementList().get(0).getMediaUrl());
    }

    @Test
    public void cacheOlderThanFiveDaysIsDroppedAndFetchedAgain() throws Exception {
        AtomicReference<List<TrainingPlan>> plans = new AtomicReference<>();
        repository.loadTrainingPlans((success, data) -> plans.set(data));
        DataTestSupport.waitFor(() -> plans.get() != null);
        assertNotNull(repository.getTrainingPlan("p1"));

        // 6 × 24 × 3600 × 1000 = 518,400,000 ms, six days back, which is past the five-day limit.
        PreferenceHelper.getInstance().putLong("last_chche_data_time", System.currentTimeMillis() - 6 * 24 * 3600 * 1000L);
        plans.set(null);
        repository.loadTrainingPlans((success, data) -> plans.set(data));
        // The stale cache has already been dropped when loadTrainingPlans returns, so p1 stays
        // missing until the new server answer lands.
        assertNull(repository.getTrainingPlan("p1"));
        DataTestSupport.waitFor(() -> plans.get() != null);
        assertNotNull(repository.getTrainingPlan("p1"));
    }

    @Test
    public void serverDownEndsInFailureCallback() throws Exception {
        // Any port nothing listens on stands for a server that is down.
        int port;
        // Port 0 lets the system pick a free port, and try-with-resources closes the socket again,
        // so requests to that port find nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ConfigManager config = ConfigManager.getInstance();
        // The current map is kept so that the finally block can put back the usual server domain
        // for later tests.
        Map<String, ?> saved = config.getConfigMap();
        // The nested maps follow the Application, Connection, Domain path that the config lookup
        // reads.
        config.setSource(sourceOf(Map.of("Application", Map.of("Connection", Map.of("Domain", "http://localhost:" + port)))));
        AtomicReference<Boolean> result = new AtomicReference<>();
        try {
            repository.loadWorkout("w2", (success, data) -> result.set(success));
        } finally {
            // The source is restored as soon as loadWorkout returns, so the expected failure
            // depends on the domain being read during that call.
            config.setSource(sourceOf(saved));
        }
        DataTestSupport.waitFor(() -> result.get() != null);
        assertFalse(result.get());
        // A failed fetch must leave nothing cached for w2.
        assertNull(repository.getWorkout("w2"));
    }

    /**
     * Wraps a fixed map as a config source whose getConfigMap always returns that same map.
     */
    private static ConfigSourceBase sourceOf(final Map<String, ?> map) {
        return new ConfigSourceBase() {
            @Override
            public Map<String, ?> getConfigMap() {
                return map;
            }
        };
    }
}
