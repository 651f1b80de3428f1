package edu.washington.idp.intercept.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import edu.washington.nws.NwsStandIn;
import edu.washington.shibboleth.tools.UWHttpClient;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import net.shibboleth.idp.authn.context.SubjectContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opensaml.profile.context.ProfileRequestContext;

public class GoogleInterceptTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static HttpServer nws;

    @BeforeClass
    public static void startNws() throws Exception {
        File data = tmp.newFile("nws.txt");
        // All three users hold subscription 144, the code the intercept is set to; alice is
        // permitted but Disabled, bob permitted and Active, carol not permitted and Expired.
        Files.write(data.toPath(), "alice|144|true|Disabled\nbob|144|true|Active\ncarol|144|false|Expired\n".getBytes());
        // Port 0 lets the server pick a free port, which tests read back through getAddress.
        nws = NwsStandIn.start(0, data.toPath());
    }

    @AfterClass
    public static void stopNws() {
        nws.stop(0);
    }

    private static GoogleIntercept intercept(int port) {
        GoogleIntercept intercept = new GoogleIntercept();
        intercept.setWebClient(new UWHttpClient());
        intercept.setNwsUrlbase("http://127.0.0.1:" + port + "/nws/v1/uwnetid/");
        intercept.setGoogleSubscription("144");
        return intercept;
    }

    private static ProfileRequestContext request(String user) {
        ProfileRequestContext prc = new ProfileRequestContext();
        if (user != null) {
            prc.getSubcontext(SubjectContext.class, true).setPrincipalName(user);
        }
        return prc;
    }

    @Test
    public void subscriptionStatus() {
        GoogleIntercept intercept = intercept(nws.getAddress().getPort());
        // Only alice is refused; carol passes despite permitted false and Expired.
        assertFalse(intercept.testGoogle(request("alice")));
        assertTrue(intercept.testGoogle(request("bob")));
        assertTrue(intercept.testGoogle(request("carol")));
    }

    @Test
    public void failedLookupAllows() throws Exception {
        assertTrue(intercept(nws.getAddress().getPort()).testGoogle(request("nobody")));
        assertTrue(intercept(nws.getAddress().getPort()).testGoogle(request(null)));
        int closed;
        // Closing the socket frees its port, which then has no listener, so the GET fails to
        // connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertTrue(intercept(closed).testGoogle(request("alice")));
    }

    @Test
    public void urlEncode() {
        GoogleIntercept intercept = new GoogleIntercept();
        // The query is joined with ? when the URL has none and with & after an existing one, and
        // the whole is percent-encoded.
        assertEquals("https%3A%2F%2Fsp.example.org%2Fa%3Fx%3D1", intercept.urlEncode("https://sp.example.org/a", "x=1"));
        assertEquals("https%3A%2F%2Fsp.example.org%2Fa%3Fy%3D2%26x%3D1",
                intercept.urlEncode("https://sp.example.org/a?y=2", "x=1"));
        // Without a query argument the separator is still appended, leaving a trailing encoded ?
        // or &.
        assertEquals("https%3A%2F%2Fsp.example.org%2Fa%3F", intercept.urlEncode("https://sp.example.org/a"));
        assertEquals("https%3A%2F%2Fsp.example.org%2Fa%3Fy%3D2%26", intercept.urlEncode("https://sp.example.org/a?y=2"));
    }
}
