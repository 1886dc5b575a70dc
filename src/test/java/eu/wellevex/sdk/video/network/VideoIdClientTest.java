/*
 * Exercises VideoIdClient's REST API against a VideoIdServer started before each test and shut
 * down after it, using RxJava's blockingFirst to wait for each call. The tests read settings, a
 * document type, messages and ICE servers, build a client with an explicit SslConfig, and turn
 * failed calls into ServiceError codes.
 */
package eu.wellevex.sdk.video.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.wellevex.sdk.video.contract.api.rest.VideoIdAPI;
import eu.wellevex.sdk.video.contract.dto.domain.IDType;
import eu.wellevex.sdk.video.contract.dto.rest.response.IceServerInfo;
import eu.wellevex.sdk.video.contract.dto.rest.response.SdkSettings;
import eu.wellevex.sdk.video.error.ServiceError;

import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.videoid.VideoIdServer;

@RunWith(RobolectricTestRunner.class)
public class VideoIdClientTest {
    /**
     * The server is started with this token, and a client passing a different one is refused.
     */
    private static final String TOKEN = "Bearer test-token";
    private VideoIdServer server;

    @Before
    public void startServer() throws Exception {
        server = new VideoIdServer(TOKEN, true, 10000, 0).start(0);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void settingsDocumentTypeMessagesAndIceServersAreFetched() {
        // The third argument is the SslConfig; null leaves it out.
        VideoIdAPI api = new VideoIdClient(server.url(), TOKEN, null).getApi();

        SdkSettings settings = api.getSdkSettings().blockingFirst();
        assertTrue(settings.forceAdhoc);
        assertTrue(settings.getAudio().getEnabled());
        assertEquals("Waiting for an agent.", settings.getMessages().get("en").getNotifications().get("User.WaitingAgent"));

        // Type id 4 is expected back as a Visa with the TD2 ICAO format.
        IDType idType = api.getVideoIDType(4).blockingFirst();
        assertEquals(IDType.DocumentType.Visa, idType.getType());
        assertEquals(IDType.TDType.TD2, idType.getIcao());

        Map<String, Map<String, String>> messages = api.retrieveMessages("en", "Adhoc").blockingFirst();
        assertEquals("The connection was lost.", messages.get("errors").get("Connection.Lost"));

        List<IceServerInfo> iceServers = api.retrieveIceServers().blockingFirst();
        assertEquals("turn:127.0.0.1:3478", iceServers.get(1).getUrl());
        assertEquals("", iceServers.get(0).getUsername());
    }

    @Test
    public void aClientIsBuiltWithTheTlsSetupGiven() throws Exception {
        // Initialising with a null KeyStore makes the factory use the platform's default trust
        // store; null key managers and null randomness make SSLContext take its defaults.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init((KeyStore) null);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);

        VideoIdAPI api = new VideoIdClient(server.url(), TOKEN, new SslConfig(context, trust.getTrustManagers())).getApi();
        assertTrue(api.getSdkSettings().blockingFirst().forceAdhoc);
    }

    @Test
    public void aWrongTokenAndAnUnknownDocumentTypeBecomeServiceErrors() {
        // blockingFirst rethrows the call's error as a RuntimeException, and ServiceError reads
        // the server's error code from it.
        try {
            new VideoIdClient(server.url(), "Bearer other", null).getApi().getSdkSettings().blockingFirst();
            fail();
        } catch (RuntimeException e) {
            assertEquals("AccessToken.Invalid", new ServiceError(e).getCode());
        }
        // An unknown type id, 99 here, comes back as Service.NotAvailable.
        try {
            new VideoIdClient(server.url(), TOKEN, null).getApi().getVideoIDType(99).blockingFirst();
            fail();
        } catch (RuntimeException e) {
            assertEquals("Service.NotAvailable", new ServiceError(e).getCode());
        }
    }
}
