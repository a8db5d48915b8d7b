/*
 * Runs Sites.peek and AlertService against CabinPc, a local HTTP server on a free loopback port.
 * It answers both as the site's cabin PC and as the relay, and rebuilds its reply from a
 * properties file on every request. Each test rewrites that file through serve() to change what
 * the server reports. It then either starts the service and polls the notification shadow, or
 * calls check() directly and reads the posted titles. The service remembers events between checks,
 * so a repeated check of the same summary posts nothing.
 */
package com.teldenex.wos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.CabinPc;

// The summary read and the alert service, against the cabin-PC and relay stand-in.
@RunWith(RobolectricTestRunner.class)
public class SiteAlertsTest {
    static final String TOKEN = "phone-token-0123456789abcdef";
    /**
     * A 16-byte AES key in Base64, given both to the server as ownerKey and to the site so the
     * summary decrypts; tests swap in other keys to see the failures.
     */
    static final String KEY = Base64.getEncoder().encodeToString(new byte[16]);

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("wos", 0);
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    Path file;
    HttpServer stub;
    JSONObject site;

    @Before public void start() throws Exception {
        file = tmp.newFile("site.properties").toPath();
        // Written before the server starts, so even the first request finds a complete site file.
        serve("data", "{}");
        stub = CabinPc.start(file, 0);
        // The same base goes into "lan" and "relayHost"; the server tells the two apart only by
        // path, /api/peek versus /r/R1/api/peek.
        String base = "http://127.0.0.1:" + stub.getAddress().getPort();
        site = new JSONObject().put("key", "R1").put("relayId", "R1").put("name", "North Yard").put("lan", base)
            .put("relayHost", base).put("token", TOKEN).put("role", "owner").put("ownerKey", KEY).put("kid", "k1");
        prefs.edit().putString("sites", "[" + site + "]").putBoolean("alertsOn", true).commit();
    }

    @After public void stop() { stub.stop(0); }

    // Writes the stand-in's site: weighbridge R1, owner key KEY as k1, this phone paired, online.
    void serve(String... pairs) throws Exception {
        Properties p = new Properties();
        p.setProperty("id", "R1");
        p.setProperty("kid", "k1");
        p.setProperty("ownerKey", KEY);
        p.setProperty("tokens", TOKEN);
        // Pairs are set after the defaults and override them, so serve("tokens", ...) replaces
        // this phone's token.
        for (int i = 0; i < pairs.length; i += 2) p.setProperty(pairs[i], pairs[i + 1]);
        try (Writer w = Files.newBufferedWriter(file)) { p.store(w, null); }
    }

    List<String> titles() {
        List<String> out = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) out.add(n.extras.getString(Notification.EXTRA_TITLE));
        return out;
    }

    String text(int id) {
        Notification n = shadowOf(nm).getNotification(id);
        // Returns an empty string when nothing is posted under that id, so the polling loops can
        // test the text before the first post without a null check.
        return n == null ? "" : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test public void serviceKeepsStatusCurrent() throws Exception {
        // The ongoing notification with id 1 is posted as soon as the command is handled, while
        // its text is updated only later by the loop thread, hence the polling below.
        ServiceController<AlertService> sc = Robolectric.buildService(AlertService.class).create().startCommand(0, 1);
        assertEquals("SMFW alerts on", shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        // Polls up to 100 times at 100 ms, about ten seconds, until the first pass rewrites the
        // status text.
        for (int i = 0; i < 100 && !text(1).startsWith("Watching"); i++) Thread.sleep(100);
        assertTrue(text(1), text(1).matches("Watching 1 weighbridge · checked \\d\\d:\\d\\d"));
        sc.destroy();

        // With offline set, the relay reports the site offline and the cabin PC answers 503, so
        // the status must count one offline site.
        serve("offline", "true", "lastSeen", "1");
        sc = Robolectric.buildService(AlertService.class).create().startCommand(0, 1);
        for (int i = 0; i < 100 && !text(1).contains("offline"); i++) Thread.sleep(100);
        assertTrue(text(1), text(1).matches("Watching 1 weighbridge · 1 offline · checked \\d\\d:\\d\\d"));
        sc.destroy();
    }

    @Test public void serviceStopsItselfWhenAlertsAreOff() throws Exception {
        prefs.edit().putBoolean("alertsOn", false).commit();
        AlertService s = Robolectric.buildService(AlertService.class).create().startCommand(0, 1).get();
        // loop is the service's worker thread; joining it, for up to ten seconds, waits for it to
        // see alertsOn false and end.
        s.loop.join(10_000);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test public void destroyMidPassLeavesNoStatus() throws Exception {
        // A loopback socket that accepts but never replies, made the site's "lan" with relayId
        // blanked, so a pass hangs inside its request.
        try (ServerSocket pc = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            prefs.edit().putString("sites", "[" + site.put("relayId", "").put("lan", "http://127.0.0.1:" + pc.getLocalPort()) + "]").commit();
            ServiceController<AlertService> sc = Robolectric.buildService(AlertService.class).create().startCommand(0, 1);
            // Destroying right after the connection is accepted lands in the middle of a pass;
            // once the thread has ended, notification 1 must not be present.
            try (Socket waiting = pc.accept()) { sc.destroy(); sc.get().loop.join(10_000); }
        }
        assertEquals(null, shadowOf(nm).getNotification(1));
    }

    @Test public void peekReadsSiteWifiThenRelay() throws Exception {
        serve("data", "{\"alerts\":2}");
        // The cabin PC answers first here, so the summary comes back marked as read over the site
        // Wi-Fi.
        JSONObject got = Sites.peek(site);
        assertEquals("site Wi-Fi", got.getString("via"));
        assertEquals(2, got.getJSONObject("data").getInt("alerts"));

        // The extra path segment makes the cabin-PC request miss /api/peek and get a 404, so peek
        // falls back to the relay and reports "internet".
        got = Sites.peek(new JSONObject(site.toString()).put("lan", site.getString("lan") + "/no-pc"));
        assertEquals("internet", got.getString("via"));
        assertEquals(2, got.getJSONObject("data").getInt("alerts"));
    }

    @Test public void peekRefusesWhatItCannotRead() throws Exception {
        // An empty owner key gives noKey, and a kid other than the server's k1 gives oldKey.
        assertTrue(Sites.peek(new JSONObject(site.toString()).put("ownerKey", "")).getBoolean("noKey"));
        assertTrue(Sites.peek(new JSONObject(site.toString()).put("kid", "k0")).getBoolean("oldKey"));
        // The cabin PC still answers with id R1, so a site stored as R2 rejects the summary by its
        // id.
        JSONObject other = Sites.peek(new JSONObject(site.toString()).put("relayId", "R2"));
        assertEquals("summary from another weighbridge", other.getString("error"));
        // A different 16-byte key fails the GCM tag check, and the error text begins with the
        // exception's class name.
        String wrongKey = Base64.getEncoder().encodeToString(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
        JSONObject bad = Sites.peek(new JSONObject(site.toString()).put("ownerKey", wrongKey));
        assertFalse(bad.getBoolean("ok"));
        assertTrue(bad.optString("error"), bad.optString("error").startsWith("AEADBadTagException"));
    }

    @Test public void eachEventAlertsOnce() throws Exception {
        long now = System.currentTimeMillis();
        // One summary stamped now, carrying five kinds of event: approval, record alert, support
        // session, maintenance and remote-access change; each gives its own notification titled
        // with the site name.
        serve("data", "{\"at\":" + now + ",\"approval\":{\"id\":\"a1\",\"reason\":\"Tare override\"},"
            + "\"alerts\":1,\"lastAlert\":\"Record gap\",\"support\":{\"tech\":\"ab\",\"since\":42,\"name\":\"Ann\"},"
            + "\"maint\":{\"no\":\"7\",\"acts\":2,\"eng\":\"Ben\"},\"sec\":{\"at\":" + now + ",\"note\":\"Relay on\",\"by\":\"Ann\"}}");
        AlertService s = Robolectric.buildService(AlertService.class).create().get();
        // check returns false for an online site; the offline test below sees true.
        assertFalse(s.check(site));
        List<String> t = titles();
        assertEquals(5, t.size());
        assertTrue(t.containsAll(List.of("Approval needed · North Yard", "Record warning · North Yard",
            "Symphony remote support · North Yard", "Symphony records maintenance · North Yard",
            "Remote access changed · North Yard")));
        // cancelAll empties the shadow so titles() shows only what the second check posts; the
        // same data must post nothing.
        nm.cancelAll();
        s.check(site);
        assertEquals(List.of(), titles());

        // A new approval read more than 15 minutes ago stays silent.
        serve("data", "{\"at\":" + (now - 16 * 60_000) + ",\"approval\":{\"id\":\"a2\"}}");
        s.check(site);
        assertEquals(List.of(), titles());
    }

    @Test public void offlineAlertsOnceAndBackOnlineFollows() throws Exception {
        // lastSeen six minutes back; the first check raises one offline alert and the second stays
        // silent while still returning true.
        serve("offline", "true", "lastSeen", "" + (System.currentTimeMillis() - 6 * 60_000));
        AlertService s = Robolectric.buildService(AlertService.class).create().get();
        assertTrue(s.check(site));
        assertEquals(List.of("North Yard is offline"), titles());
        nm.cancelAll();
        assertTrue(s.check(site));
        assertEquals(List.of(), titles());

        // serve() with no pairs drops offline, so the cabin PC answers again and the next check
        // posts one back-online alert.
        serve();
        assertFalse(s.check(site));
        assertEquals(List.of("North Yard is back online"), titles());
    }

    @Test public void unpairedPhoneStopsAlerting() throws Exception {
        // Replacing the tokens leaves this phone's hash out of the "ph" list, which the service
        // takes as being unpaired.
        serve("tokens", "another-phone-token-0123456789");
        // A stored per-site record under "al.R1" that the unpairing must delete.
        prefs.edit().putString("al.R1", "{\"ap\":\"a1\"}").commit();
        AlertService s = Robolectric.buildService(AlertService.class).create().get();
        assertFalse(s.check(site));
        // The site stays in the list but is marked removed, with alerts off and its owner key
        // dropped.
        JSONObject stored = Sites.find(Sites.all(prefs), "R1");
        assertFalse(stored.getBoolean("alerts"));
        assertTrue(stored.getBoolean("removed"));
        assertFalse(stored.has("ownerKey"));
        assertFalse(prefs.contains("al.R1"));
        assertEquals(List.of("Removed from North Yard"), titles());
    }

    @Test public void alertTapOpensThatSite() throws Exception {
        serve("data", "{\"at\":" + System.currentTimeMillis() + ",\"approval\":{\"id\":\"a1\"}}");
        // "cur" starts at another key, so the final check shows that the tap changed it.
        prefs.edit().putString("cur", "R0").commit();
        Robolectric.buildService(AlertService.class).create().get().check(site);
        // The notification's PendingIntent holds the intent it will fire; building MainActivity
        // with it replays a tap.
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("R1", tap.getStringExtra("site"));
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals("R1", prefs.getString("cur", null));
    }
}
