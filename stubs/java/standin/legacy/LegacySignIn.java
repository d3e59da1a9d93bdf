/*
 * Stands in for the legacy cloud sign-in host that MydlinkLoginPageV21 posts to (the URL written
 * at MydlinkLoginPageV21.java:709; stubs/hosts sends its host name to 127.0.0.8). HTTPS on
 * 127.0.0.8:443 with the key store stubs/legacy/standin.p12 (password "standin"): a self-signed
 * certificate for that host name. HttpEngine checks the server's chain with the platform's default
 * trust, so the phone's trust store must hold it: the test JVM's trust store is the same file
 * (javax.net.ssl.trustStore in surefire's argLine). The account table is the cloud stand-in's (stubs/cloud/accounts.json).
 *
 *   POST /m/index.php?signin, form email=&password=
 *     -> "success", then one line per device of the account:
 *        mydlinkno,mac,last_access,model,name,interface,local_ip,upnp_ip,upnp_port,password,site,online
 *        (password URL-encoded, online 1 or 0; last_access is the time of the account's previous
 *        sign-in here, empty on its first)
 *     -> "Invalid Account/Password" for an e-mail it does not hold or a wrong password
 */
package standin.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.cloud.CloudService;

public class LegacySignIn {
    private static final File KEY_STORE = new File("stubs/legacy/standin.p12");
    private static final String KEY_PASS = "standin";

    private final JsonArray accounts;
    /** e-mail -> time (s) of its last sign-in */
    private final Map<String, Long> lastSignIn = new ConcurrentHashMap<>();
    private HttpsServer server;

    public LegacySignIn(File accountTable) throws IOException {
        try (FileReader in = new FileReader(accountTable)) {
            accounts = JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("accounts");
        }
    }

    public LegacySignIn start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.8", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(CloudService.serverSsl(KEY_STORE, KEY_PASS.toCharArray())));
        server.createContext("/m/index.php", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod()) || !"signin".equals(ex.getRequestURI().getRawQuery())) {
                reply(ex, 404, "Not Found");
                return;
            }
            Map<String, String> form = form(ex.getRequestBody());
            JsonObject account = null;
            for (JsonElement a : accounts) {
                JsonObject o = a.getAsJsonObject();
                if (o.get("email").getAsString().equalsIgnoreCase(String.valueOf(form.get("email")))
                        && o.get("password").getAsString().equals(form.get("password"))) {
                    account = o;
                }
            }
            if (account == null) {
                reply(ex, 200, "Invalid Account/Password");
                return;
            }
            Long last = lastSignIn.put(account.get("email").getAsString(), System.currentTimeMillis() / 1000);
            StringBuilder sb = new StringBuilder("success");
            for (JsonElement e : account.getAsJsonArray("devices")) {
                JsonObject d = e.getAsJsonObject();
                sb.append('\n').append(String.join(",", d.get("mydlinkId").getAsString(), d.get("mac").getAsString(),
                        last == null ? "" : String.valueOf(last), d.get("device_model").getAsString(),
                        d.get("device_name").getAsString(), d.get("auth_key").getAsString(),
                        d.get("private_ip").getAsString(), d.get("public_ip").getAsString(),
                        d.get("public_port").getAsString(),
                        URLEncoder.encode(d.get("password").getAsString(), "UTF-8"),
                        d.get("signal_addr").getAsString(), d.get("online").getAsBoolean() ? "1" : "0"));
            }
            reply(ex, 200, sb.toString());
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }
}
