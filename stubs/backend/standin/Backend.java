// Stand-in for the app's backend (api.backend.example, api.cloud.example), which can't be reached
// from here. It runs on this machine as an HTTPS tunnel proxy: start() points the JVM's https proxy
// and trust store at it, so every new OkHttpClient of the app reaches it over the app's own URLs.
// It answers from the accounts and game settings that whoever starts it gives.
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONException;
import org.json.JSONObject;

public class Backend extends okhttp3.mockwebserver.Dispatcher {

    /** Each login request, its Base64 fields decoded, in the order they came. */
    public final List<JSONObject> logins = new CopyOnWriteArrayList<>();
    /** Each device record posted to mime_device.php, in the order they came. */
    public final List<JSONObject> devices = new CopyOnWriteArrayList<>();
    /** Game settings are sent only once this is counted down: a slow settings server. */
    public volatile CountDownLatch settingsHeld = new CountDownLatch(0);
    /** How many of the next login requests get a server error instead of an answer. */
    public volatile int failingLogins;

    /** Held here, so that MockWebServer logs no line for each request. */
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final Map<String, String> accounts;
    private final Map<String, JSONObject> games;
    private final MockWebServer server = new MockWebServer();

    /** accounts maps each user ID to its password; games maps each game id to its settings. */
    public Backend(Map<String, String> accounts, Map<String, JSONObject> games) {
        this.accounts = accounts;
        this.games = games;
    }

    public void start() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("api.backend.example")
                .addSubjectAlternativeName("api.cloud.example")
                .build();
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("backend", certificate.certificate());
        File trustStore = File.createTempFile("backend", ".p12");
        trustStore.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, "backend".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "backend");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        HandshakeCertificates handshake = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        server.useHttps(handshake.sslSocketFactory(), true);
        server.setDispatcher(this);
        SERVER_LOG.setLevel(Level.WARNING);
        server.start();
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    public void stop() throws Exception {
        server.shutdown();
    }

    @Override
    public MockResponse peek() {
        return tunnel();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        if ("CONNECT".equals(request.getMethod())) return tunnel();
        HttpUrl url = request.getRequestUrl();
        try {
            switch (url.encodedPath()) {
                case "/auth/endpoint_url.php":
                    settingsHeld.await();
                    JSONObject game = games.get(url.queryParameter("id"));
                    return game == null ? new MockResponse().setResponseCode(404) : json(game);
                case "/external/api-login.php":
                    if (failingLogins > 0) {
                        failingLogins--;
                        return new MockResponse().setResponseCode(500).setBody("Server error");
                    }
                    return login(new JSONObject(request.getBody().readUtf8()));
                case "/external/mime_device.php":
                    devices.add(new JSONObject(request.getBody().readUtf8()));
                    return json(new JSONObject().put("status", "true"));
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (JSONException | IllegalArgumentException e) {
            return new MockResponse().setResponseCode(400);
        }
    }

    private MockResponse login(JSONObject body) throws JSONException {
        JSONObject login = new JSONObject().put("code", body.getString("code"));
        for (String key : new String[] {"package", "usid", "paid", "devid"}) {
            byte[] value = Base64.getMimeDecoder().decode(body.getString(key));
            login.put(key, new String(value, StandardCharsets.UTF_8));
        }
        logins.add(login);
        String user = login.getString("usid");
        if (!login.getString("paid").equals(accounts.get(user))) {
            return json(new JSONObject().put("status", "false").put("message", "USER ID ATAU PASSWORD SALAH"));
        }
        HttpUrl page = new HttpUrl.Builder().scheme("https").host("www.backend.example")
                .addPathSegment("lobby").addQueryParameter("user", user).build();
        return json(new JSONObject().put("status", "true").put("message", "LOGIN BERHASIL")
                .put("login_url", page.toString()));
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static MockResponse tunnel() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }
}
