/*
 * Runs a foreground service that polls each watched owner site about once a minute and raises one
 * notification per new event. ensure() starts or stops the service from the saved alertsOn flag
 * and the watched() list. onStartCommand posts the ongoing status notification and starts a single
 * worker thread, which calls check() for every watched site on each pass. check() gets a summary
 * from Sites.peek, compares it with per-site state saved under "al."+key in the same preferences,
 * and calls notifyAlert only when something changed. The loop stops itself once alerts are off or
 * no owner site is left; onDestroy clears running and interrupts the sleep.
 */
package com.teldenex.wos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Owner alerts: keeps an approval waiting, a backup-record warning or the
// cabin PC going offline from sitting unseen for hours. Runs only while
// alerts are on and an owner site is watched, checks once a minute, and
// notifies once per event.
public class AlertService extends Service {
    /**
     * This is the sleep between passes. A pass over many sites, each of which may wait on network
     * timeouts, makes the real period longer.
     */
    static final long EVERY = 60_000;            // check cadence
    /**
     * check() compares this with now minus offAt. offAt may be the summary's lastSeen, so a site
     * that has already been down for longer alerts on its first offline pass.
     */
    static final long OFFLINE_AFTER = 5 * 60_000; // offline this long => one alert
    /**
     * CH_ALERT carries event notifications at high importance. CH_WATCH carries the single ongoing
     * status notification at minimum importance.
     */
    static final String CH_ALERT = "smfw_alerts";
    static final String CH_WATCH = "smfw_watch";

    SharedPreferences prefs;
    Thread loop;
    /**
     * The main thread writes this in onStartCommand and onDestroy, and the worker reads it;
     * volatile makes a stop visible to the worker. It also stops a repeated start command from
     * spawning a second thread.
     */
    volatile boolean running;

    // Start or stop the service to match the saved setting.
    static void ensure(Context c) {
        // This is the same "wos" preferences file that onCreate and Sites use.
        SharedPreferences p = c.getSharedPreferences("wos", Context.MODE_PRIVATE);
        // Both conditions must hold. run() re-checks the same two on every pass, so clearing
        // either one later also ends the service from inside.
        boolean want = p.getBoolean("alertsOn", false) && watched(p).length() > 0;
        Intent i = new Intent(c, AlertService.class);
        try {
            if (want) {
                // From API 26 the start must go through startForegroundService, which obliges
                // onStartCommand to call startForeground. The catch drops any refusal to start or
                // stop.
                if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
                else c.startService(i);
            } else c.stopService(i);
        } catch (Exception ignored) {}
    }

    /**
     * Keeps only entries the service can alert on: role "owner" with a non-empty ownerKey, and
     * alerts not switched off. A site with no "alerts" field counts as on.
     */
    static JSONArray watched(SharedPreferences p) {
        JSONArray all = Sites.all(p), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject s = all.optJSONObject(i);
            if (s == null) continue;
            // owners only (peek needs ownerKey), per-site switch honoured
            if (!"owner".equals(s.optString("role")) || s.optString("ownerKey").isEmpty()) continue;
            if (s.optBoolean("alerts", true)) out.put(s);
        }
        return out;
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        // This is loaded before any start command arrives, so the worker thread started later can
        // rely on prefs.
        prefs = getSharedPreferences("wos", Context.MODE_PRIVATE);
        // Channels exist only from API 26. Below that, build() sets a priority instead.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            NotificationChannel watch = new NotificationChannel(CH_WATCH,
                "Watching weighbridges", NotificationManager.IMPORTANCE_MIN);
            watch.setDescription("Shown while SMFW WOS checks your weighbridges for alerts");
            NotificationChannel alerts = new NotificationChannel(CH_ALERT,
                "Weighbridge alerts", NotificationManager.IMPORTANCE_HIGH);
            alerts.setDescription("Approvals waiting, record warnings, weighbridge offline, Symphony remote support");
            alerts.enableVibration(true);
            nm.createNotificationChannel(watch);
            nm.createNotificationChannel(alerts);
        }
    }

    @Override public int onStartCommand(Intent i, int f, int id) {
        // Notification id 1 is shared with run(), which replaces this text on each pass with the
        // site count and the last check time.
        Notification n = build(CH_WATCH, "SMFW alerts on", "Checking your weighbridges every minute", null, false);
        // API 34 requires a declared foreground service type, so the special-use type is passed
        // here.
        if (Build.VERSION.SDK_INT >= 34)
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(1, n);
        // START_STICKY and repeated ensure() calls can deliver several start commands; this flag
        // keeps it to one worker thread.
        if (!running) {
            running = true;
            loop = new Thread(this::run, "smfw-alerts");
            loop.start();
        }
        // START_STICKY asks the system to recreate the service if it is killed. onCreate then
        // reloads prefs, and the next start command restarts the loop.
        return START_STICKY;
    }

    /**
     * Interrupting wakes the worker from Thread.sleep, and run() then returns.
     */
    @Override public void onDestroy() { running = false; if (loop != null) loop.interrupt(); super.onDestroy(); }

    void run() {
        while (running) {
            // The list is re-read every pass, so sites that are paired, removed or switched off
            // take effect within one cycle.
            JSONArray sites = watched(prefs);
            if (!prefs.getBoolean("alertsOn", false) || sites.length() == 0) {
                // stopSelf is called from the worker thread. The service is then destroyed, and
                // onDestroy clears running.
                stopSelf(); return;
            }
            int offline = 0;
            // Checking running here lets a stop take effect between sites instead of after the
            // whole list.
            for (int i = 0; i < sites.length() && running; i++) {
                // A site that throws counts as neither offline nor online and does not stop the
                // others. Its saved state stays as it was, because check() writes state only at
                // its end.
                try { if (check(sites.optJSONObject(i))) offline++; }
                catch (Exception ignored) {}
            }
            // Locale.US keeps the digits ASCII in the status line.
            String t = new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // For example, two sites with one offline, checked at 14:05, reads "Watching 2
            // weighbridges · 1 offline · checked 14:05".
            String body = "Watching " + sites.length() + " weighbridge" + (sites.length() == 1 ? "" : "s")
                + (offline > 0 ? " · " + offline + " offline" : "") + " · checked " + t;
            // A destroy during the pass has removed the status; posting it now would leave it stuck.
            if (!running) return;
            nm.notify(1, build(CH_WATCH, "SMFW alerts on", body, null, false));
            // An interrupt from onDestroy ends the thread here.
            try { Thread.sleep(EVERY); } catch (InterruptedException e) { return; }
        }
    }

    // One site: peek it (LAN first, internet second), fire any new alerts.
    // Returns true if the site is currently offline.
    boolean check(JSONObject s) throws Exception {
        String key = s.optString("key"), name = Sites.label(s);
        JSONObject st;
        // Holds the per-site memory of what has already been announced: off, offAt, offTold, ap,
        // alerts, sup, mnt and sec. A missing or corrupt entry starts empty, which can announce
        // current events once more.
        try { st = new JSONObject(prefs.getString("al." + key, "{}")); } catch (Exception e) { st = new JSONObject(); }
        JSONObject got = Sites.peek(s);
        long now = System.currentTimeMillis();

        // peek sets unpaired when this phone's token hash is missing from the site's ph list.
        if (got.optBoolean("unpaired")) {
            // This phone was unpaired on the cabin PC - stop alerting for it
            synchronized (Sites.LOCK) {
                JSONArray all = Sites.all(prefs);
                JSONObject live = Sites.find(all, key);
                if (live != null) { live.put("alerts", false).put("removed", true).remove("ownerKey"); Sites.save(prefs, all); }
            }
            prefs.edit().remove("al." + key).apply();
            // Slot 300 is shared with record warnings for this key, so this notice replaces any
            // record warning still shown.
            notifyAlert(key, 300, "Removed from " + name,
                "This phone was unpaired on the cabin PC, so its alerts are off. Pair it again to watch this weighbridge.");
            return false;
        }

        // A peek that reached nothing, or that failed, has an error with ok false. Being
        // unreachable therefore counts as offline, just like the summary's own offline flag.
        boolean offline = got.optBoolean("offline") || (!got.optBoolean("ok") && got.has("error"));
        if (offline) {
            long lastSeen = got.optLong("lastSeen", 0);
            // offAt is set once per outage: to lastSeen from the summary if it is present, or else
            // to the first time this phone saw the site offline.
            if (!st.optBoolean("off")) st.put("off", true).put("offAt", lastSeen > 0 ? lastSeen : now).put("offTold", false);
            // With offAt at 10:00 and checks exactly on the minute, the gap at 10:05 is exactly
            // five minutes, not more, so the alert comes at 10:06. offTold limits it to one alert
            // per outage.
            if (!st.optBoolean("offTold") && (now - st.optLong("offAt", now)) > OFFLINE_AFTER) {
                String since = new SimpleDateFormat("hh:mm a", Locale.US).format(new Date(st.optLong("offAt", now)));
                notifyAlert(key, 100, name + " is offline",
                    "Not connected since " + since + ". Weighing at the site is not affected.");
                st.put("offTold", true);
            }
        } else if (st.optBoolean("off")) {
            // Back online is announced only if the offline alert went out, so drops shorter than
            // the threshold stay silent both ways. Using slot 100 makes it replace the offline
            // alert.
            if (st.optBoolean("offTold"))
                notifyAlert(key, 100, name + " is back online", "The cabin PC is connected again.");
            st.put("off", false).put("offTold", false);
        }

        JSONObject data = got.optJSONObject("data");
        if (data != null) {
            JSONObject ap = data.optJSONObject("approval");
            // A missing approval gives "", which is stored below and clears the remembered id.
            String apId = ap == null ? "" : ap.optString("id");
            // An approval is news only if this reading is recent (a stale phone
            // must not ring for something approved hours ago)
            if (!apId.isEmpty() && !apId.equals(st.optString("ap"))
                    && (now - data.optLong("at", now)) < 15 * 60_000)
                notifyAlert(key, 200, "Approval needed · " + name,
                    ap.optString("reason") + " · open to approve or reject");
            // The id is stored even when it was not announced, so a stale approval seen once is
            // never announced later.
            st.put("ap", apId);

            // Only a rise alerts. Stored 2 and now 3 gives one alert; stored 3 and now 1 stays
            // silent and lowers the baseline to 1.
            int alertsNow = data.optInt("alerts", 0);
            if (alertsNow > st.optInt("alerts", 0))
                notifyAlert(key, 300, "Record warning · " + name,
                    data.optString("lastAlert", "Open SMFW on the cabin PC: Settings › Backup & this PC › Record check"));
            st.put("alerts", alertsNow);

            JSONObject sup = data.optJSONObject("support");
            // The identity is tech plus session start: tech "ab" with since 42 gives "ab@42". A
            // new session by the same tech therefore alerts again.
            String supId = sup == null ? "" : sup.optString("tech") + "@" + sup.optLong("since");
            if (!supId.isEmpty() && !supId.equals(st.optString("sup")))
                notifyAlert(key, 400, "Symphony remote support · " + name,
                    sup.optString("name") + " (" + sup.optString("tech") + ") is connected to the cabin PC"
                    + ("control".equals(sup.optString("mode")) ? " with control" : ", view only") + ".");
            st.put("sup", supId);

            JSONObject mnt = data.optJSONObject("maint");
            // A change in either the number or the action count gives a new id, for example "7#2"
            // to "7#3", so each new action alerts.
            String mntId = mnt == null ? "" : mnt.optString("no") + "#" + mnt.optInt("acts");
            if (!mntId.isEmpty() && !mntId.equals(st.optString("mnt")))
                notifyAlert(key, 500, "Symphony records maintenance · " + name,
                    mnt.optString("eng") + ": " + (mnt.optString("last").isEmpty() ? "maintenance access started" : mnt.optString("last")));
            st.put("mnt", mntId);

            // Remote-access security changes from the last day
            JSONObject sec = data.optJSONObject("sec");
            // This is keyed on the event time. Events older than 24 hours are stored but never
            // announced.
            String secId = sec == null ? "" : String.valueOf(sec.optLong("at"));
            if (!secId.isEmpty() && !secId.equals(st.optString("sec"))
                    && (now - sec.optLong("at", now)) < 24 * 3600_000)
                notifyAlert(key, 600, "Remote access changed · " + name,
                    sec.optString("note") + " · by " + sec.optString("by"));
            st.put("sec", secId);
        }
        // State is saved only after every comparison. An exception earlier leaves the old state in
        // place, so the same events are compared again on the next pass.
        prefs.edit().putString("al." + key, st.toString()).apply();
        return offline;
    }

    // One notification per event. `slot` keeps events in separate lanes so an
    // approval alert never replaces an offline alert.
    void notifyAlert(String key, int slot, String title, String text) {
        // The tap opens the app on this site; SINGLE_TOP reuses an instance already on top instead
        // of stacking another.
        Intent open = new Intent(this, MainActivity.class).putExtra("site", key)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code and the notification id both come from key+slot. Each site and event
        // type therefore has its own PendingIntent and its own notification, which a later event
        // of the same type replaces.
        PendingIntent pi = PendingIntent.getActivity(this, (key + slot).hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(
            (key + slot).hashCode(), build(CH_ALERT, title, text, pi, true));
    }

    /**
     * Alert mode shows the time, alerts every time, and uses the given tap intent with
     * auto-cancel. Status mode hides the time, alerts only when first posted, is ongoing, and
     * opens the app's main screen.
     */
    Notification build(String channel, String title, String text, PendingIntent tap, boolean alert) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(this, channel) : new Notification.Builder(this);
        // The app's status icon is looked up by name at run time, with a platform icon as the
        // fallback when it is absent.
        int ic = getResources().getIdentifier("ic_stat_smfw", "drawable", getPackageName());
        b.setSmallIcon(ic == 0 ? android.R.drawable.stat_notify_more : ic)
         .setContentTitle(title).setContentText(text)
         .setStyle(new Notification.BigTextStyle().bigText(text))
         .setColor(0xFFFFC400).setShowWhen(alert).setOnlyAlertOnce(!alert);
        if (tap != null) b.setContentIntent(tap).setAutoCancel(true);
        else b.setContentIntent(PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).setOngoing(true);
        // Below API 26 there are no channels, so priority and the default sound and vibration
        // stand in for the channel importance.
        if (alert && Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        if (!alert && Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_MIN);
        return b.build();
    }
}
