/*
 * Checks that values written through the PreferenceHelper singleton, whose context comes from
 * AppContextHolder's provider, are read back by a second helper built directly on the application
 * context. The second helper is created through the private constructor by reflection, so the read
 * uses a different instance from the one that wrote.
 */
package net.vallara.land.preference;

import android.app.Application;
import android.content.Context;

import net.vallara.land.context.AppContextHolder;
import net.vallara.land.context.ContextSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferenceHelperTest {

    @Test
    public void valuesPutThroughProviderAreReadBackByAnotherHelper() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // The singleton takes its context from this provider, so the provider has to be set before
        // getInstance.
        AppContextHolder.getInstance().setProvider(new ContextSupplier() {
            @Override
            public Context getContext() {
                return app;
            }
        });
        PreferenceHelper writer = PreferenceHelper.getInstance();
        writer.putString("name", "Anna");
        writer.putInt("level", 3);
        // This value lies beyond the int range, so it shows the long is stored without truncation.
        writer.putLong("installed", 1234567890123L);
        writer.putBoolean("registered", true);

        // The constructor is not public, so setAccessible is needed before newInstance.
        Constructor<PreferenceHelper> constructor = PreferenceHelper.class.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        PreferenceHelper reader = constructor.newInstance(app);
        assertEquals("Anna", reader.getString("name", null));
        assertEquals(3, reader.getInt("level", 0));
        assertEquals(1234567890123L, reader.getLong("installed", 0L));
        assertTrue(reader.getBoolean("registered", false));
        // contains tells a stored key from one that only has a default; weight was never written.
        assertTrue(reader.contains("level"));
        assertFalse(reader.contains("weight"));
    }
}
