/*
 * Drives MainActivity with Robolectric against the same "wos" preferences the activity opens. Each
 * test seeds them with commit() before building the activity and reads them back afterwards. The
 * tests cover three start paths: a legacy pairing folded into the site list, the alert service
 * started or not according to "alertsOn", and a "site" extra switching the current site.
 */
package com.teldenex.wos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The app's start, launched as the launcher would launch it.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE, the mode the activity uses, so values written here are the ones
     * onCreate reads.
     */
    final SharedPreferences prefs = app.getSharedPreferences("wos", 0);

    @Test public void startMigratesLegacyPairingAndMakesItCurrent() throws Exception {
        // commit() rather than apply() makes the write land before setup() runs onCreate, which
        // migrates and then looks up "cur".
        prefs.edit().putString("base", "http://cabin-pc.lan").putString("relayId", "R1").putString("token", "t").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONArray sites = new JSONArray(prefs.getString("sites", null));
        assertEquals(1, sites.length());
        assertEquals("R1", sites.getJSONObject(0).getString("key"));
        assertEquals("http://cabin-pc.lan", sites.getJSONObject(0).getString("lan"));
        assertEquals("R1", prefs.getString("cur", null));
        // No name was stored, so the title falls back to "Weighbridge " plus the relay id.
        assertEquals("Weighbridge R1", a.getTitle().toString());
    }

    @Test public void startMatchesAlertServiceToSetting() throws Exception {
        JSONObject owner = new JSONObject().put("key", "R1").put("relayId", "R1").put("role", "owner").put("ownerKey", "k");
        prefs.edit().putString("sites", "[" + owner + "]").putBoolean("alertsOn", false).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // With alertsOn false no service start is recorded; after the flip, the next activity's
        // start must show up in the same queue.
        assertNull(shadowOf(app).getNextStartedService());

        prefs.edit().putBoolean("alertsOn", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(AlertService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test public void siteExtraOpensThatSite() throws Exception {
        JSONObject one = new JSONObject().put("key", "R1").put("relayId", "R1").put("name", "North Yard");
        JSONObject two = new JSONObject().put("key", "R2").put("relayId", "R2").put("name", "South Yard");
        prefs.edit().putString("sites", new JSONArray().put(one).put(two).toString()).putString("cur", "R1").commit();
        // The extra overrides the stored "cur" of R1 because open() writes the key before it looks
        // the site up.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
            new Intent(app, MainActivity.class).putExtra("site", "R2")).setup();
        assertEquals("R2", prefs.getString("cur", null));
        assertEquals("South Yard", c.get().getTitle().toString());

        // Delivers to the running activity instead of building a new one, so the switch back to R1
        // must come through onNewIntent.
        c.newIntent(new Intent(app, MainActivity.class).putExtra("site", "R1"));
        assertEquals("R1", prefs.getString("cur", null));
        assertEquals("North Yard", c.get().getTitle().toString());
    }
}
