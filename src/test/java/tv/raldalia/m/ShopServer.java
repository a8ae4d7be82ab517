/*
 * A JUnit rule that starts an HTTPS MockWebServer before each test and shuts it down afterwards.
 * It answers requests from a path-to-body map filled through serve. The certificate and key come
 * from the PKCS12 file named by the shop.keystore system property. await lets tests wait for
 * asynchronous app work by repeatedly idling the Robolectric main looper.
 */
package tv.raldalia.m;

import android.os.Looper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.rules.ExternalResource;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shop's https hosts (m.shop.example, ws.shop.example) for tests: a MockWebServer on
 * 127.0.0.1:443 that surefire's hosts file and trust store point at. Paths not served get 404.
 */
public class ShopServer extends ExternalResource {

    public final MockWebServer server = new MockWebServer();
    /**
     * Concurrent because the dispatcher reads it on server threads while tests write it; serving
     * the same path again replaces the earlier body.
     */
    private final Map<String, MockResponse> responses = new ConcurrentHashMap<>();

    /** Serves body at the path (query ignored). */
    public ShopServer serve(String path, String body) {
        responses.put(path, new MockResponse().setBody(body));
        return this;
    }

    @Override
    protected void before() throws Throwable {
        // One password unlocks both the store and the key entry under alias shop.
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("shop.keystore"))) {
            store.load(in, password);
        }
        X509Certificate cert = (X509Certificate) store.getCertificate("shop");
        PrivateKey key = (PrivateKey) store.getKey("shop", password);
        HandshakeCertificates certificates = new HandshakeCertificates.Builder()
                .heldCertificate(new HeldCertificate(new KeyPair(cert.getPublicKey(), key), cert))
                .build();
        // false means the server does not ask clients for certificates.
        server.useHttps(certificates.sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Matching uses only the encoded path, so queries never affect the choice, and
                // non-ASCII paths must be registered percent-encoded.
                MockResponse response = responses.get(request.getRequestUrl().encodedPath());
                return response != null ? response : new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    @Override
    protected void after() {
        try {
            // A shutdown failure is printed rather than thrown, so it cannot mask the test's own
            // result.
            server.shutdown();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Runs the main looper until the condition holds, for up to 10 s of real time. */
    public static void await(BooleanSupplier condition) {
        // The deadline uses the wall clock because the HTTP work runs on real background threads,
        // not on Robolectric's scheduler.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs whatever is already posted, so a condition that holds after one
            // pass returns without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Checks one last time after the deadline, so a late success still passes and a failure
        // carries the message.
        assertTrue("condition not reached in 10 s", condition.getAsBoolean());
    }
}
