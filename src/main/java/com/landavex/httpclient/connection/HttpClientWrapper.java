/*
 * Finds a reachable host and builds an Apache HttpClient set up for it. Subclasses pass candidate
 * hosts, an optional license server, a probe path and optional proxy settings to the constructor,
 * then call connect. connect probes each host's probe URL in list order through
 * HttpConnectionCheck, first through the proxy and then directly if the proxy settings allow it;
 * when an active license server is requested, it probes only that server, without a proxy. The
 * first host that answers is paired with a client whose timeouts scale with getTimeoutMultiplier
 * and whose proxy matches the route that worked, and both are returned as HttpClientInfo.
 */
package com.landavex.httpclient.connection;

import com.landavex.foundation.utilities.HttpConnectionCheck;
import com.landavex.foundation.utilities.ProxySettings;
import com.landavex.httpclient.model.HttpClientInfo;
import com.landavex.license.model.LicenseServerHost;

import java.util.Collections;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper class around Apache HttpClient with some more setup logic: it:
 * 
 * - aggregates related settings (host, port, proxy settings, ...)
 * - uses some more parametrization, e.g. connection timeout
 * - adds logging
 * - handles the initial connection setup
 *
 */
public abstract class HttpClientWrapper {

    private final static Logger logger = LoggerFactory.getLogger(HttpClientWrapper.class);

    /**
     * Response status codes shared with subclasses; nothing in this class reads them.
     */
    protected final static String STATUS_OK = "OK";
    protected final static String STATUS_RENEWED = "RENEWED";
    protected final static String STATUS_INVALID_TICKET = "INVALID_TICKET";
    protected final static String STATUS_CONTRACT_EXPORTED = "CONTRACT_EXPORTED";
    protected final static String STATUS_SERVER_ERROR = "SERVER_ERROR";
    protected final static String STATUS_INVALID_ACTIVATION_CODE = "INVALID_ACTIVATION_CODE";
    protected final static String STATUS_INVALID_REQUEST = "INVALID_REQUEST";
    protected final static String STATUS_INACTIVE_ACTIVATION_CODE = "INACTIVE_ACTIVATION_CODE";
    protected final static String STATUS_UNAUTHORIZED_LICENSE_SERVER = "UNAUTHORIZED_LICENSE_SERVER";
    protected final static String STATUS_VERSION_NOT_LICENSED = "VERSION_NOT_LICENSED";
    protected final static String STATUS_WRONG_PRODUCT = "WRONG_PRODUCT";
    protected final static String STATUS_WRONG_LOGIN = "WRONG_LOGIN";
    protected final static String STATUS_LICENSE_EXPIRED = "LICENSE_EXPIRED";
    protected final static String STATUS_NO_LICENSE_AVAILABLE = "NO_LICENSE_AVAILABLE";
    
    /**
     * Base timeouts in milliseconds that createHttpClient multiplies by getTimeoutMultiplier, so a
     * multiplier of 3 gives 21000 ms to connect and 30000 ms of read inactivity.
     */
    private final static int CONNECTION_TIMEOUT_MS = 7000;
    private final static int SO_TIMEOUT_MS = 10000;

    /**
     * Candidate base URLs tried in list order; the list reference is stored as given.
     */
    private final List<String> hosts;
    private final String testConnectionPath;
    private final ProxySettings proxySettings;
    private final LicenseServerHost licenseServer;

    /**
     * The asserts run only with assertions enabled, so callers must still pass a non-empty host
     * list and probe path; licenseServer may be null, which connect treats like an inactive
     * server.
     */
    protected HttpClientWrapper(List<String> hosts, LicenseServerHost licenseServer, final String testConnectionPath, final ProxySettings proxySettings) {
        assert hosts != null && !hosts.isEmpty() : "Parameter 'hosts' of method 'request' must not be empty";
        assert testConnectionPath != null && testConnectionPath.length() > 0 : "Parameter 'testConnectionPath' of method 'HttpClientWrapper' must not be empty";

        assert proxySettings == null || proxySettings.isValid() : "'proxySettings' of method 'request' must be valid : " + proxySettings;

        this.hosts = hosts;
        this.testConnectionPath = testConnectionPath;
        this.proxySettings = proxySettings;
        this.licenseServer = licenseServer;
    }

    /**
     * Runtime form of the constructor's proxy check, which still applies when assertions are off;
     * false when no proxy was given.
     */
    protected final boolean hasValidProxySettings() {
        if (proxySettings != null && proxySettings.isValid()) {
            return true;
        }
        return false;
    }

    /**
     * Subclasses override this to lengthen both timeouts; createHttpClient asserts the value is at
     * least 1.
     */
    protected int getTimeoutMultiplier() {
        return 1;
    }

    /**
     * The parameter, not the field, decides the route, so connect can build a direct client by
     * passing null even when a proxy is configured. Expect-continue is off, so request bodies go
     * out without waiting for an interim reply.
     */
    private HttpClient createHttpClient(final ProxySettings proxySettings) {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUseExpectContinue(params, false);

        int timeoutMultiplier = getTimeoutMultiplier();
        assert timeoutMultiplier >= 1 : "Invalid timeout multiplier: " + timeoutMultiplier;

        HttpConnectionParams.setConnectionTimeout(params, timeoutMultiplier * CONNECTION_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, timeoutMultiplier * SO_TIMEOUT_MS);
        if (proxySettings != null) {
            final HttpHost proxy = new HttpHost(proxySettings.getHost(), proxySettings.getPort());
            ConnRouteParams.setDefaultProxy(params, proxy);
            if (proxySettings.hasCredentials()) {
                final UsernamePasswordCredentials cred = new UsernamePasswordCredentials(proxySettings.getUserName(), proxySettings.getPassword());
                // Credentials are scoped to the proxy's host and port, so they are offered to the
                // proxy rather than to the target host.
                client.getCredentialsProvider().setCredentials(new AuthScope(proxySettings.getHost(), proxySettings.getPort()), cred);
            }
        }
        client.setParams(params);
        return client;
    }

    /**
     * tryDirectConnectionOnly keeps the proxy out of every probe; useLicenseServerIfAvailable
     * sends all traffic to an active license server, and the host list and proxy are then ignored.
     */
    protected final HttpClientInfo connect(final boolean tryDirectConnectionOnly, final boolean useLicenseServerIfAvailable) {
        assert hosts != null : "'hosts' must not be null";
        String hostToBeUsed = null;
        ProxySettings useProxySettings = null;

        if ((!useLicenseServerIfAvailable) || licenseServer == null || !licenseServer.isActive()) {

            useProxySettings = tryDirectConnectionOnly ? null : this.proxySettings;

            for (String nextHost : hosts) {
                final List<String> connectionCheck = Collections.singletonList(nextHost + testConnectionPath);
                if (HttpConnectionCheck.canConnect(connectionCheck, useProxySettings, null)) {
                    hostToBeUsed = nextHost;
                    break;
                }
            }

            // A second, direct pass runs only when the proxied pass found nothing and the proxy
            // settings allow a direct fallback. Clearing useProxySettings first keeps the returned
            // client on the route that answered.
            if (!tryDirectConnectionOnly && hostToBeUsed == null && this.proxySettings != null && this.proxySettings.tryDirectConnection()) {
                useProxySettings = null;
                for (String nextHost : hosts) {
                    final List<String> connectionCheck = Collections.singletonList(nextHost + testConnectionPath);
                    if (HttpConnectionCheck.canConnect(connectionCheck, useProxySettings, null)) {
                        hostToBeUsed = nextHost;
                        break;
                    }
                }
            }

        } else {
            // The license server is probed directly, and a failure returns null at once with no
            // fallback to the host list.
            hostToBeUsed = licenseServer.getUrl();
            if (!HttpConnectionCheck.canConnect(Collections.singletonList(hostToBeUsed + testConnectionPath), null, null)) {
                logger.error("Failed to connect to license server {}", hostToBeUsed);
                return null;
            }
        }

        // useProxySettings is null on the license server route and on any direct route; the result
        // is null when no host answered.
        return hostToBeUsed != null ? new HttpClientInfo(createHttpClient(useProxySettings), hostToBeUsed, useProxySettings) : null;
    }

}
