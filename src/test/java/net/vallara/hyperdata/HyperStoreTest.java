/*
 * Exercises the HyperDataStore key-value store and its lock structure in multi-process mode, on a
 * plain Application so the app's own start does not run. One test writes and reads back a value
 * through separate store objects; the other checks that a lock refuses a second owner until its
 * ttl expires.
 */
package net.vallara.hyperdata;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HyperStoreTest {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The plain Application does nothing at start, so the store has to be initialized here
        // before createStore is used.
        HyperDataStore.initialize(app, HyperDataStore.ProcessMode.MULTI_PROCESS);
    }

    @Test
    public void valueIsReadBackByNewStoreOverSameName() {
        HyperDataStore.createStore("framework_session").putFloat("hs.app.session.total_usage_seconds", 12.5f);

        HyperStore reopened = HyperDataStore.createStore("framework_session");
        // A delta of 0 demands the exact value, which 12.5f can give because it is exactly
        // representable as a float.
        assertEquals(12.5f, reopened.getFloat("hs.app.session.total_usage_seconds", 0f), 0f);
        // The store's data is kept on disk under mmkv in the files directory, in a file named
        // after the store.
        assertTrue(new File(app.getFilesDir(), "mmkv/framework_session").exists());
    }

    @Test
    public void lockIsRefusedToSecondMarkUntilTtlRunsOut() throws Exception {
        LockStore locks = HyperDataStore.createStructure();
        // The arguments are the lock key, the owner's mark and the ttl in milliseconds.
        assertTrue(locks.tryLock("sync", "first", 2000));
        assertFalse(locks.tryLock("sync", "second", 2000));

        // 2100 ms outlasts the 2000 ms ttl by a 100 ms margin.
        Thread.sleep(2100);
        assertTrue(locks.tryLock("sync", "second", 2000));
    }
}
