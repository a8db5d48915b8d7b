/*
 * The app's start. It migrates a legacy single pairing into the site list, opens the site that an
 * alert's "site" extra names by making it the current one ("cur"), shows that site's label as the
 * title, asks for the notification permission where the platform needs it, and then matches the
 * alert service to the saved setting. Pairing, settings and the site's pages are not part of it.
 */
package com.teldenex.wos;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONObject;

public class MainActivity extends Activity {
    SharedPreferences prefs;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("wos", Context.MODE_PRIVATE);
        Sites.migrate(prefs);
        open(getIntent());
        // From API 33 notifications show only once the user allows them.
        if (Build.VERSION.SDK_INT >= 33)
            requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 1);
        AlertService.ensure(this);
    }

    // An alert tapped while this activity is on top (the alert intents carry SINGLE_TOP).
    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        open(i);
    }

    void open(Intent i) {
        String key = i == null ? null : i.getStringExtra("site");
        if (key != null) prefs.edit().putString("cur", key).apply();
        JSONObject cur = Sites.find(Sites.all(prefs), prefs.getString("cur", null));
        if (cur != null) setTitle(Sites.label(cur));
    }
}
