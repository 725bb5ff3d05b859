/*
 * Checks that the id from CuidProvider and the id from UniqueId survive a wipe of the app's data.
 * clearAppData nulls the class's static cache by reflection and clears the hj_cuid_cache
 * preferences. After that, the next getCuid call can only return the earlier value from somewhere
 * outside that memory and those preferences. setUp grants external storage write permission and
 * initialises AppContext before any id is read.
 */
package com.zendalia.ssp.base.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import adserver.StandIn;

import app.net.config.AppContext;
import app.util.UniqueId;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdBackupTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppContext.init(app, false);
    }

    /** Drops the id from memory and from the app's own data, as clearing the app's data does. */
    private void clearAppData(Class<?> owner, String cacheField) throws Exception {
        Field cached = owner.getDeclaredField(cacheField);
        cached.setAccessible(true);
        // Passing null as the target works only because the field is static; for an instance
        // field, set would throw.
        cached.set(null, null);
        // commit rather than apply, so the preferences are empty before the next getCuid runs.
        app.getSharedPreferences("hj_cuid_cache", 0).edit().clear().commit();
    }

    @Test
    public void theSspAndTheFusionIdComeBackFromTheirBackupAfterTheAppDataIsCleared() throws Exception {
        // The first clear makes getCuid start from a blank state; the second clear then checks
        // that the same value comes back.
        clearAppData(CuidProvider.class, "cuid");
        String cuid = CuidProvider.getCuid();
        clearAppData(CuidProvider.class, "cuid");
        assertEquals(cuid, CuidProvider.getCuid());

        clearAppData(UniqueId.class, "cachedCuid");
        String id = UniqueId.getCuid();
        clearAppData(UniqueId.class, "cachedCuid");
        assertEquals(id, UniqueId.getCuid());
    }
}
