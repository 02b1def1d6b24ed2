/*
 * Checks that registering this install's user and then updating it both report success through
 * their callbacks, polling with DataTestSupport.waitFor until each result arrives.
 */
package com.telvavo.workoutwoman.weightloss.connection;

import static org.junit.Assert.assertTrue;

import com.telvavo.workoutwoman.weightloss.DataTestSupport;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Register and update of this install's user, against the server replacement (started as .ci/run
 * does).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserRequestsTest {

    @Before
    public void setUp() {
        DataTestSupport.init();
    }

    @Test
    public void registerThenUpdateSucceed() throws Exception {
        // Stays null until the callback runs, so a non-null value means the request finished and
        // false can still be told apart from no answer yet.
        AtomicReference<Boolean> registered = new AtomicReference<>();
        new UserRegisterRequest(registered::set).execute();
        DataTestSupport.waitFor(() -> registered.get() != null);
        assertTrue(registered.get());

        AtomicReference<Boolean> updated = new AtomicReference<>();
        new UserUpdateTask(updated::set).execute();
        DataTestSupport.waitFor(() -> updated.get() != null);
        assertTrue(updated.get());
    }
}
