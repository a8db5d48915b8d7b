/*
 * Stand-in for the two servers that Sites.peek reads and that this code does not hold: the
 * weighbridge's cabin PC on the site Wi-Fi and the relay. One port on 127.0.0.1 answers
 *   GET /api/peek              as the cabin PC (a site's "lan"), and
 *   GET /r/{id}/api/peek       as the relay (a site's "relayHost", relayId = id),
 * with the site summary built afresh on every request from a properties file:
 *   id        the weighbridge's id
 *   kid       the owner key's id
 *   ownerKey  the owner key, Base64 (AES); without it the summary carries no kid, iv or c
 *   tokens    the paired phones' tokens, comma separated (they become the "ph" list)
 *   offline   true: the cabin PC answers 503 and the relay answers offline true
 *   lastSeen  ms; what the relay reports while offline (else when the cabin PC last answered)
 *   data      the owner summary JSON, encrypted with AES/GCM under the owner key
 * Run: java stubs/CabinPc.java site.properties 8080
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class CabinPc {
    private CabinPc() {}

    public static void main(String[] args) throws Exception {
        HttpServer s = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("cabin PC and relay stand-in on http://127.0.0.1:" + s.getAddress().getPort());
    }

    // Port 0 takes a free port; getAddress() tells which.
    public static HttpServer start(Path file, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        long[] seen = { 0 };
        server.createContext("/", ex -> {
            int code = 200;
            String body;
            try {
                Properties p = new Properties();
                try (Reader r = Files.newBufferedReader(file)) { p.load(r); }
                String id = p.getProperty("id", "");
                boolean offline = Boolean.parseBoolean(p.getProperty("offline"));
                String path = ex.getRequestURI().getPath();
                boolean relay = path.equals("/r/" + id + "/api/peek");
                if (!relay && !path.equals("/api/peek")) { code = 404; body = "{\"error\":\"no such site\"}"; }
                else if (offline && !relay) { code = 503; body = "{\"error\":\"offline\"}"; }
                else {
                    if (!offline) seen[0] = System.currentTimeMillis();
                    long lastSeen = offline ? Long.parseLong(p.getProperty("lastSeen", "" + seen[0])) : seen[0];
                    body = summary(p, id, offline, lastSeen);
                }
            } catch (Exception e) { code = 500; body = "{\"error\":" + quote(String.valueOf(e)) + "}"; }
            byte[] b = body.getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        server.start();
        return server;
    }

    static String summary(Properties p, String id, boolean offline, long lastSeen) throws Exception {
        StringBuilder ph = new StringBuilder();
        for (String t : p.getProperty("tokens", "").split(",")) {
            if (t.isBlank()) continue;
            if (ph.length() > 0) ph.append(',');
            ph.append(quote(sha256Hex("peek|" + sha256Hex("tok|" + t.trim())).substring(0, 16)));
        }
        String out = "{\"id\":" + quote(id) + ",\"offline\":" + offline + ",\"lastSeen\":" + lastSeen
            + ",\"ph\":[" + ph + "]";
        String key = p.getProperty("ownerKey", "");
        if (!key.isEmpty()) {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"),
                new GCMParameterSpec(128, iv));
            c.updateAAD(("smfw-peek|" + id).getBytes(UTF_8));
            byte[] sealed = c.doFinal(p.getProperty("data", "{}").getBytes(UTF_8));
            out += ",\"kid\":" + quote(p.getProperty("kid", "")) + ",\"iv\":" + quote(Base64.getEncoder().encodeToString(iv))
                + ",\"c\":" + quote(Base64.getEncoder().encodeToString(sealed));
        }
        return out + "}";
    }

    static String sha256Hex(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8))) hex.append(String.format("%02x", x & 0xff));
        return hex.toString();
    }

    static String quote(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
