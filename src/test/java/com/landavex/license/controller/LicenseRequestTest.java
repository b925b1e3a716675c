/*
 * Drives license requests against an in-process TestLicenseServer that is started before each test
 * and closed after it. Its recorded "METHOD path" list and last posted form show what each call
 * sent. The tests cover a refused request through LicenseManager, heart beat and release through
 * LicenseTicketRequester, the message for each server reply, host and proxy fallback, and
 * LicenseController preferring a given license server host over the host list.
 */
package com.landavex.license.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.landavex.foundation.utilities.OperationResult;
import com.landavex.foundation.utilities.ProxySettings;
import com.landavex.license.foundation.LicenseUtilities;
import com.landavex.license.model.LicenseServerHost;
import com.landavex.license.model.ProductDescriptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LicenseRequestTest
{
    /**
     * CODE passes the format check, so every request reaches the server.
     */
    private static final ProductDescriptor PRODUCT = new ProductDescriptor("Licensor", "TestProduct", "1.0", "2026-12-01", "", 1);
    private static final String CODE = "AB12-CD34-EF56-GH78";
    /**
     * The same "METHOD path" strings that the test server records.
     */
    private static final String TEST_CONNECTION = "GET /license_contracts/test_connection";
    private static final String REQUEST_TICKET = "POST /license_contracts/request_ticket";

    private TestLicenseServer server;

    @BeforeEach
    void startServer() throws Exception
    {
        server = new TestLicenseServer();
    }

    @AfterEach
    void stopServer()
    {
        server.close();
    }

    /**
     * Requests a ticket with a no-op loss callback, asserts that none is returned and gives back
     * the result text.
     */
    private String request(List<String> hosts, ProxySettings proxySettings)
    {
        final OperationResult result = new OperationResult("Request");
        assertNull(new LicenseTicketRequester(hosts, null, proxySettings, message -> {}, 1).request(PRODUCT, CODE, null, null, result));
        return result.toString();
    }

    @Test
    void refusedRequestReturnsNullAndHoldsNoTicket()
    {
        final LicenseManager manager = new LicenseManager();
        final OperationResult result = new OperationResult("Request");

        // The server's default reply refuses the code, so the manager returns null properties.
        assertNull(manager.requestLicenseProperties(List.of(server.url()), null, null, PRODUCT, CODE, null, null, message -> {}, result));

        assertTrue(result.toString().contains("Invalid activation code"), result.toString());
        assertEquals("TestProduct", server.lastForm.get("product"));
        assertEquals(CODE, server.lastForm.get("serial_number"));
        // node_id carries all of this machine's addresses, comma-joined in the order
        // getMacAddresses yields them.
        assertEquals(String.join(",", LicenseUtilities.getMacAddresses().keySet()), server.lastForm.get("node_id"));
        assertFalse(manager.isActive());
        manager.close();
        // Exactly the connection check and the ticket request were sent. close() posted nothing
        // more, because no ticket was held.
        assertEquals(List.of(TEST_CONNECTION, REQUEST_TICKET), server.requests);
    }

    @Test
    void heartBeatRejectedByServerIsNotActiveAndReleaseWithoutTicketPostsNothing()
    {
        final List<String> lost = new CopyOnWriteArrayList<>();
        final LicenseTicketRequester requester = new LicenseTicketRequester(List.of(server.url()), null, null, lost::add, 1);
        // The default reply refuses this request, so the requester holds no ticket when the server
        // reply changes.
        requester.request(PRODUCT, CODE, null, null, new OperationResult("Request"));
        server.reply = "INVALID_TICKET\n";

        assertFalse(requester.floatingHeartBeat());
        requester.release();

        // The heart beat is still posted and fails, release sends nothing, and the loss callback
        // is never called.
        assertEquals(List.of(TEST_CONNECTION, REQUEST_TICKET, "POST /license_contracts/heart_beat"), server.requests);
        assertEquals("TestProduct", server.lastForm.get("product"));
        assertTrue(lost.isEmpty());
    }

    @Test
    void eachServerReplyIsReported()
    {
        // Each user line is numbered and cut at its comma, and a blank line becomes "<unknown
        // user>": alice, <unknown user>, bob.
        server.reply = "NO_LICENSE_AVAILABLE\nalice, host1\n\nbob\n";
        final String noLicense = request(List.of(server.url()), null);
        assertTrue(noLicense.contains("(1) alice\n (2) <unknown user>\n (3) bob"), noLicense);

        server.reply = "CONTRACT_EXPORTED\n";
        assertTrue(request(List.of(server.url()), null).contains("License server required"));

        // An unknown first line is reported together with the rest of the reply, without the final
        // line end.
        server.reply = "SOMETHING_NEW\ndetails\n";
        final String unknown = request(List.of(server.url()), null);
        assertTrue(unknown.contains("Unable to perform request: Unknown response SOMETHING_NEW\ndetails"), unknown);

        // An empty body is sent with no content, which is reported as an internal server error.
        server.reply = "";
        assertTrue(request(List.of(server.url()), null).contains("Internal license server error"));
    }

    @Test
    void firstReachableHostIsUsedDirectlyOrThroughTheProxy() throws Exception
    {
        final int closedPort = TestLicenseServer.closedPort();
        final String closedUrl = "http://127.0.0.1:" + closedPort;

        // The closed first host never reaches the server, so the second host answers. That adds
        // two recorded requests.
        assertTrue(request(List.of(closedUrl, server.url()), null).contains("Invalid activation code"));

        // The host answers only through the proxy, which is the test server itself.
        assertTrue(request(List.of(closedUrl), new ProxySettings("127.0.0.1", server.port(), "user", "secret", false))
                .contains("Invalid activation code"));

        // The proxy is closed, but the fallback flag retries directly, bringing the total to three
        // requests of two each, or six.
        assertTrue(request(List.of(server.url()), new ProxySettings("127.0.0.1", closedPort, null, null, true))
                .contains("Invalid activation code"));
        assertEquals(6, server.requests.size());

        // Without the fallback flag nothing reaches the server, so the count stays at six.
        assertTrue(request(List.of(server.url()), new ProxySettings("127.0.0.1", closedPort, null, null, false))
                .contains("Unable to contact license server"));
        assertEquals(6, server.requests.size());
    }

    @Test
    void activeLicenseServerIsUsedInsteadOfTheHosts() throws Exception
    {
        try (TestLicenseServer host = new TestLicenseServer())
        {
            final LicenseController controller = new LicenseController();
            final OperationResult result = new OperationResult("Request");
            // The active license server host is used in place of the host list: the ticket request
            // goes to server only.
            assertNull(controller.getLicenseContentFromActivationCode(List.of(host.url()), new LicenseServerHost(server.url(), true), null, PRODUCT,
                    CODE, null, null, message -> {}, result));
            assertTrue(result.toString().contains("Invalid activation code"));
            assertEquals(List.of(TEST_CONNECTION, REQUEST_TICKET), server.requests);
            assertFalse(controller.isLicenseActive());

            final OperationResult unreachable = new OperationResult("Request");
            // An unreachable license server host gives "Unable to contact license server" without
            // falling back to the hosts, which stay untouched.
            final LicenseServerHost closed = new LicenseServerHost("http://127.0.0.1:" + TestLicenseServer.closedPort(), true);
            assertNull(controller.getLicenseContentFromActivationCode(List.of(host.url()), closed, null, PRODUCT, CODE, null, null, message -> {},
                    unreachable));
            assertTrue(unreachable.toString().contains("Unable to contact license server"));
            assertTrue(host.requests.isEmpty());
        }
    }
}
