/*
 * Tests the Sites helpers directly on the "wos" preferences and on hand-built JSON. They cover the
 * one-time migration of a legacy pairing and how a site's key, relay base URL and label come from
 * its fields. They also cover lookups that skip entries which are not objects, and the id that
 * idOf derives from a key.
 */
package com.teldenex.wos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The store and pairing helpers the jobs rest on.
@RunWith(RobolectricTestRunner.class)
public class SitesTest {
    final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("wos", 0);

    @Test public void migrateRunsOnceAndNeedsBaseOrRelayId() throws Exception {
        // A legacy pairing with a relay id; migrate copies the role, adds the default relay host
        // and makes R1 current.
        prefs.edit().putString("relayId", "R1").putString("pcId", "P1").putString("role", "owner").commit();
        Sites.migrate(prefs);
        JSONObject s = Sites.all(prefs).getJSONObject(0);
        assertEquals(1, Sites.all(prefs).length());
        assertEquals("R1", s.getString("key"));
        assertEquals("owner", s.getString("role"));
        assertEquals(Sites.DEFAULT_RELAY, s.getString("relayHost"));
        assertEquals("R1", prefs.getString("cur", null));

        // Once "sites" exists, even a changed legacy pairing is not migrated again.
        prefs.edit().putString("sites", "[]").putString("relayId", "R2").commit();
        Sites.migrate(prefs);
        assertEquals("[]", prefs.getString("sites", null));

        // With no "sites", "base" or "relayId", a lone pcId is not enough: migrate writes an empty
        // list and sets no current site.
        prefs.edit().clear().putString("pcId", "P1").commit();
        Sites.migrate(prefs);
        assertEquals("[]", prefs.getString("sites", null));
        assertFalse(prefs.contains("cur"));
    }

    @Test public void keysRelayBasesAndLabels() throws Exception {
        JSONObject s = new JSONObject().put("relayId", "R1").put("pcId", "P1").put("lan", "http://cabin:8080");
        // keyOf prefers relayId, then "pc:" plus pcId, then "lan:" plus lan; the empty object
        // shows that the last step also covers a missing lan.
        assertEquals("R1", Sites.keyOf(s));
        assertEquals("https://relay-host.example/r/R1", Sites.relayBase(s));
        assertEquals("Weighbridge R1", Sites.label(s));
        // relayHost keeps its scheme as given, and trailing slashes are trimmed before "/r/" and
        // the id are appended.
        s.put("relayHost", "HTTP://localhost:9//").put("name", "North Yard");
        assertEquals("HTTP://localhost:9/r/R1", Sites.relayBase(s));
        assertEquals("North Yard", Sites.label(s));
        s.put("relayHost", "relay.example.org/").put("relayId", "").put("name", "");
        assertEquals("https://relay.example.org/r/", Sites.relayBase(s));
        assertEquals("pc:P1", Sites.keyOf(s));
        assertEquals("Weighbridge cabin:8080", Sites.label(s));
        s.put("pcId", "");
        assertEquals("lan:http://cabin:8080", Sites.keyOf(s));
        assertEquals("lan:", Sites.keyOf(new JSONObject()));
    }

    @Test public void lookupsOnMissingKey() throws Exception {
        // The string "junk" shows that lookups step over entries that are not objects.
        JSONArray all = new JSONArray().put(new JSONObject().put("key", "R1")).put("junk");
        assertNull(Sites.find(all, "R9"));
        assertNull(Sites.find(all, null));
        assertEquals(-1, Sites.indexOf(all, "R9"));
        assertEquals(1, Sites.indexOf(new JSONArray().put("junk").put(new JSONObject().put("key", "R1")), "R1"));
        // without returns a new array with matching entries and non-objects both dropped, leaving
        // the input at two entries.
        assertEquals("[{\"key\":\"R1\"}]", Sites.without(all, "R9").toString());
        assertEquals(2, all.length());
    }

    @Test public void idOfIsBase32OfSpkiHash() throws Exception {
        // Key bytes 0 through 31, a fixed input so the expected id is repeatable.
        byte[] key = new byte[32];
        for (int i = 0; i < 32; i++) key[i] = (byte) i;
        // First 50 bits of SHA-256(ed25519 SPKI prefix || 00 01 .. 1f), worked out outside this code.
        assertEquals("JG44A-YQFT1", Sites.idOf(key));
    }
}
