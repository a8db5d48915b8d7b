/*
 * Keeps the list of paired weighbridge sites as one JSON string in preferences, with lookup,
 * removal, migration, key and label helpers over it. Each read parses the whole string again and
 * each write replaces it. LOCK is shared so that read-modify-write callers such as AlertService
 * can serialise their edits. The class also computes the short pairing fingerprint of a PC key and
 * does the background summary fetch. That fetch tries the LAN address, falls back to the relay,
 * checks that this phone is still paired, and then decrypts the owner summary with AES-GCM.
 */
package com.teldenex.wos;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

// The set of weighbridges this phone is paired to (multi-site). Persisted
// under "sites" as a JSON array; entries carry keys such as
//   name, relayId, relayHost, lan, pcId, token, role, ownerKey, kid, alerts.
// "key" is the site id (relayId, else "pc:"+pcId, else "lan:"+lan).
final class Sites {
    private Sites() {}

    // One lock for the whole multi-site store: read-merge-write paths
    // must never interleave
    static final Object LOCK = new Object();

    // Base32 (no I, L, O, U) and the ed25519 SPKI prefix for idOf()
    static final String B32 = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    /**
     * idOf puts these 12 bytes before the 32-byte key, giving a 44-byte hash input.
     */
    static final byte[] ED_PREFIX = { 0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00 };
    /**
     * This is used when a site or a legacy pairing has no relayHost.
     */
    static final String DEFAULT_RELAY = "relay-host.example";

    // The whole stored list; an unreadable store reads as empty
    static JSONArray all(SharedPreferences p) {
        synchronized (LOCK) {
            // Each call parses a fresh array, so callers get their own copy to edit and must
            // save() it to keep changes. A missing key reads as "[]".
            try { return new JSONArray(p.getString("sites", "[]")); }
            catch (Exception e) { return new JSONArray(); }
        }
    }

    // Writes the full store. Callers doing a read-modify-write must hold
    // Sites.LOCK across it so concurrent writers cannot lose each other's
    // changes; save() itself only guards against torn writes
    static void save(SharedPreferences p, JSONArray sites) {
        synchronized (LOCK) {
            // apply() writes to disk in the background, while the in-memory preferences see the
            // new value at once.
            p.edit().putString("sites", sites.toString()).apply();
        }
    }

    // Find a site by key (null-safe): returns the JSONObject or null
    static JSONObject find(JSONArray sites, String key) {
        // Returns the first match, so with duplicate keys the later entries are never found.
        if (key == null) return null;
        for (int i = 0; i < sites.length(); i++) {
            JSONObject s = sites.optJSONObject(i);
            if (s != null && key.equals(s.optString("key"))) return s;
        }
        return null;
    }

    /**
     * Matches the same way as find but returns the position, or -1 if the key is absent.
     */
    static int indexOf(JSONArray sites, String key) {
        for (int i = 0; i < sites.length(); i++) {
            JSONObject s = sites.optJSONObject(i);
            if (s != null && key.equals(s.optString("key"))) return i;
        }
        return -1;
    }

    /**
     * Builds a new array without any entry whose key matches, and drops non-object entries as
     * well. The input array is not changed.
     */
    static JSONArray without(JSONArray sites, String key) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < sites.length(); i++) {
            JSONObject s = sites.optJSONObject(i);
            if (s != null && !key.equals(s.optString("key"))) out.put(s);
        }
        return out;
    }

    // One-time migration from the legacy single pairing. A fresh install
    // writes an empty "sites" so it does not re-run. The legacy keys are
    // left in place.
    static void migrate(SharedPreferences p) {
        // The presence of "sites", even as "[]", marks the migration as done.
        if (p.contains("sites")) return;
        JSONArray arr = new JSONArray();
        String base = p.getString("base", null);
        String rid = p.getString("relayId", null);
        String pcId = p.getString("pcId", null);
        // A pairing is migrated if it had a LAN base or a relay id; a pcId alone is not enough.
        if (base != null || rid != null) {
            try {
                JSONObject s = new JSONObject();
                // ownerKey and kid are not carried over, so watched() skips a migrated owner until
                // it is paired again.
                s.put("lan", base == null ? "" : base)
                 .put("relayId", rid == null ? "" : rid)
                 .put("pcId", pcId == null ? "" : pcId)
                 .put("relayHost", p.getString("relayHost", DEFAULT_RELAY))
                 .put("token", p.getString("token", ""))
                 .put("role", p.getString("role", "staff"))
                 .put("name", "")
                 .put("alerts", true);
                s.put("key", keyOf(s));
                arr.put(s);
                // make the migrated site the current one
                p.edit().putString("cur", s.getString("key")).apply();
            } catch (Exception ignored) {}
        }
        // If building the entry throws, arr stays empty, and the empty list is still saved.
        save(p, arr);
    }

    /**
     * The order is relayId, then pcId, then lan. An empty relayId with pcId "A1" gives "pc:A1";
     * with nothing set the key is "lan:".
     */
    static String keyOf(JSONObject s) {
        String rid = s.optString("relayId");
        if (!rid.isEmpty()) return rid;
        String pc = s.optString("pcId");
        if (!pc.isEmpty()) return "pc:" + pc;
        return "lan:" + s.optString("lan");
    }

    // The site's relay base URL (host normalised, no trailing slash)
    static String relayBase(JSONObject s) {
        String host = s.optString("relayHost");
        if (host.isEmpty()) host = DEFAULT_RELAY;
        if (!host.matches("(?i)^https?://.*")) host = "https://" + host;
        return host.replaceAll("/+$", "") + "/r/" + s.optString("relayId");
    }

    // Human label: name, else the relayId, else the LAN host
    static String label(JSONObject s) {
        String n = s.optString("name");
        if (!n.isEmpty()) return n;
        String rid = s.optString("relayId");
        if (!rid.isEmpty()) return "Weighbridge " + rid;
        String lan = s.optString("lan");
        return "Weighbridge " + lan.replace("http://", "");
    }

    // PC pairing fingerprint from its raw 32-byte ed25519 public key:
    // SHA-256(SPKI prefix || key), first 50 bits as base32 (10 chars), "XXXXX-XXXXX"
    static String idOf(byte[] pub) throws Exception {
        // 44 is 12 prefix bytes plus 32 key bytes. A key shorter than 32 bytes throws in
        // arraycopy, and a longer one is cut to its first 32.
        byte[] b = new byte[44];
        System.arraycopy(ED_PREFIX, 0, b, 0, 12);
        System.arraycopy(pub, 0, b, 12, 32);
        byte[] h = MessageDigest.getInstance("SHA-256").digest(b);
        StringBuilder bits = new StringBuilder();
        // Seven hash bytes give 56 bits, enough for the 50 that are used.
        for (int i = 0; i < 7; i++) {
            String s = Integer.toBinaryString(h[i] & 0xff);
            while (s.length() < 8) s = "0" + s;
            bits.append(s);
        }
        StringBuilder out = new StringBuilder();
        // Makes ten 5-bit groups, each an index into B32. Bits 00011 map to '3' and 01010 map to
        // 'A'.
        for (int i = 0; i + 5 <= 50; i += 5)
            out.append(B32.charAt(Integer.parseInt(bits.substring(i, i + 5), 2)));
        String r = out.toString();
        return r.substring(0, 5) + "-" + r.substring(5, 10);
    }

    static String sha256Hex(byte[] b) throws Exception {
        byte[] h = MessageDigest.getInstance("SHA-256").digest(b);
        StringBuilder s = new StringBuilder();
        // Produces lower-case hex, two digits per byte, 64 characters in all.
        for (byte x : h) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    // ----- plain HTTP used by the background thread (no MainActivity deps) -----

    static final class Resp { int code; byte[] body; String sig; String key; String type; }

    /**
     * Does a single GET and returns the status, body, two response headers and content type. It
     * throws on connection or read failures but not on HTTP error statuses.
     */
    static Resp get(String url, int connMs, int readMs, String ua) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(connMs);
            c.setReadTimeout(readMs);
            c.setUseCaches(false);
            if (ua != null) c.setRequestProperty("User-Agent", ua);
            Resp r = new Resp();
            r.code = c.getResponseCode();
            // For 4xx and 5xx the error stream is read, so an error body is still returned. When
            // that stream is null the body is empty.
            InputStream is = r.code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            if (is != null) {
                byte[] buf = new byte[16384]; int n;
                while ((n = is.read(buf)) > 0) {
                    o.write(buf, 0, n);
                    // Reading stops once more than 8,000,000 bytes have arrived, so a larger body
                    // comes back cut off at the end of a buffer.
                    if (o.size() > 8000000) break;
                }
            }
            r.body = o.toByteArray();
            r.sig = c.getHeaderField("X-SMFW-Page-Sig");
            r.key = c.getHeaderField("X-SMFW-Page-Key");
            r.type = c.getContentType();
            return r;
        } finally { c.disconnect(); }
    }

    // Background summary read of one site: LAN /api/peek first, internet relay
    // /api/peek second. Never throws: returns {ok:boolean, ...}. The token is
    // only used to check this phone against the "ph" list and is never
    // returned.
    static JSONObject peek(JSONObject s) {
        // out starts with ok false and gains flags on each early return. Callers tell the cases
        // apart by which of unpaired, offline, error, noKey, oldKey or data is present.
        JSONObject out = new JSONObject();
        try {
            out.put("ok", false);
            Resp r = null; String src = "";
            String lan = s.optString("lan");
            if (!lan.isEmpty()) {
                try {
                    // Short timeouts mean an absent site Wi-Fi costs under four seconds before the
                    // relay is tried.
                    r = get(lan + "/api/peek", 1200, 2500, null);
                    // Any non-200 LAN answer also falls through to the relay.
                    if (r.code == 200) src = "site Wi-Fi"; else r = null;
                } catch (Exception ignored) { r = null; }
            }
            if (r == null && !s.optString("relayId").isEmpty()) {
                // The relay response is kept whatever its status. A non-JSON error body then
                // throws during parsing below and is reported as an error.
                r = get(relayBase(s) + "/api/peek", 10000, 20000, null);
                src = "internet";
            }
            // This is reached with no LAN address and no relayId, or after a LAN failure when
            // there is no relay.
            if (r == null) { out.put("error", "not reachable"); return out; }
            JSONObject body = new JSONObject(new String(r.body, "UTF-8"));
            out.put("via", src).put("offline", body.optBoolean("offline"))
               .put("lastSeen", body.optLong("lastSeen", 0));
            // Removed on the cabin PC: the summary lists the paired phones as
            // token hashes ("ph" = first 16 hex of sha256("peek|" + sha256("tok|" + token))).
            JSONArray ph = body.optJSONArray("ph");
            // The check is skipped when there is no ph list or the token is 20 characters or
            // shorter.
            if (ph != null && s.optString("token").length() > 20) {
                String mine = sha256Hex(("peek|" + sha256Hex(("tok|" + s.optString("token")).getBytes("UTF-8"))).getBytes("UTF-8")).substring(0, 16);
                boolean paired = false;
                for (int i = 0; i < ph.length(); i++) if (mine.equals(ph.optString(i))) { paired = true; break; }
                if (!paired) { out.put("unpaired", true); return out; }
            }
            // An encrypted summary ("c") needs the owner key. Entries without that key get ok with
            // noKey and no data.
            if (body.has("c")) {
                String key = s.optString("ownerKey");
                if (key.isEmpty()) { out.put("ok", true).put("noKey", true); return out; }
                // The summary must be from the weighbridge this site is paired to
                if (!s.optString("relayId").isEmpty() && !s.optString("relayId").equals(body.optString("id"))) {
                    out.put("error", "summary from another weighbridge"); return out;
                }
                // If kid differs from the stored kid, the result is ok with oldKey and no
                // decryption is tried.
                if (!body.optString("kid").equals(s.optString("kid"))) { out.put("ok", true).put("oldKey", true); return out; }
                Cipher d = Cipher.getInstance("AES/GCM/NoPadding");
                d.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"),
                    new GCMParameterSpec(128, Base64.decode(body.getString("iv"), Base64.NO_WRAP)));
                // The summary's id is bound as associated data, so a ciphertext presented under
                // another id fails the tag check in doFinal.
                d.updateAAD(("smfw-peek|" + body.optString("id")).getBytes("UTF-8"));
                // A wrong key or an altered ciphertext throws here and becomes an error through
                // the catch below.
                byte[] pt = d.doFinal(Base64.decode(body.getString("c"), Base64.NO_WRAP));
                out.put("ok", true).put("data", new JSONObject(new String(pt, "UTF-8")));
            } else {
                // A summary with no ciphertext counts as reachable and carries no data.
                out.put("ok", true);
            }
        } catch (Exception e) {
            // Report only the exception class and message.
            try { out.put("error", e.getClass().getSimpleName() + ": " + e.getMessage()); } catch (Exception ignored) {}
        }
        return out;
    }
}
