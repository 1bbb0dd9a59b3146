/*
 * Runs the app's Application under Robolectric and checks that it is EasySwitchApp and that its
 * common object reports the EASYSWITCH type and is mobile. It also checks that a config value
 * written twice through DaoConfig reads back as the later write.
 */
package com.v9.easyswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.ralmerel.pdqute.PDQuteAppCommon;
import com.ralmerel.pdqute.db.DaoConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EasySwitchAppTest {

    /** The manifest's Application starts, opens its database, and a config value round-trips. */
    @Test
    public void appStartsAndKeepsConfigValues() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof EasySwitchApp);
        PDQuteAppCommon common = PDQuteAppCommon.getApplication(app);
        assertEquals(PDQuteAppCommon.APP_TYPE.EASYSWITCH, common.getType());

        SQLiteDatabase db = common.getDb();
        DaoConfig config = new DaoConfig();
        assertTrue(config.putValS(DaoConfig.USER_EMAIL, "merchant@shop.example", db));
        // A second put for the same key also reports success, and the read below gets the later
        // value, not the first.
        assertTrue(config.putValS(DaoConfig.USER_EMAIL, "owner@shop.example", db));
        config.putValI(DaoConfig.DEVICE_TYPE, 1, db);

        // Written through getDb but read through getDb1, so the value must be visible through both
        // handles.
        assertEquals("owner@shop.example", config.getValS(DaoConfig.USER_EMAIL, common.getDb1()));
        assertTrue(common.isMobile());
    }
}
