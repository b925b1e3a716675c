/*
 * Finds a reachable server among a fixed list of candidate hosts and builds configured Apache HTTP
 * clients for it. Subclasses call getHttpClientInfo, which asks HttpConnectionCheck for a host
 * whose test path answers "OK\n" and wraps that host and its proxy settings in an HttpClientInfo,
 * or returns null when none answers. createHttpClient is static and separate: it sets HTTP/1.1,
 * turns off Expect-continue, scales both timeouts, and adds an optional proxy with credentials.
 * The hosts and proxy settings are fixed at construction and shared by every check.
 */
package com.landavex.httpclient.controller;

import com.landavex.foundation.utilities.HttpConnectionCheck;
import com.landavex.foundation.utilities.Pair;
import com.landavex.foundation.utilities.ProxySettings;
import com.landavex.httpclient.model.HttpClientInfo;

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

public abstract class HttpClientRequester
{
   private final List <String> hosts;
   private final ProxySettings proxySettings;

   protected HttpClientRequester(final List <String> hosts, final ProxySettings proxySettings)
   {
      // These asserts run only with assertions enabled; hosts must be non-empty, and proxySettings
      // may be null, which createHttpClient treats as no proxy.
      assert hosts != null && !hosts.isEmpty() : "Parameter 'hosts' of method 'request' must not be empty";
      assert proxySettings == null || proxySettings.isValid() : "'proxySettings' of method 'request' must be valid : " + proxySettings;

      this.hosts = hosts;
      this.proxySettings = proxySettings;
   }

   /**
    * getHostAndProxy appends a newline, so the server body must be exactly "OK\n", the same text
    * as ServerInfo.CONNECTION_CHECK_RESPONSE.
    */
   protected final static String connectionCheckResponse = "OK";

   /**
    * Base values are multiplied by timeoutMultiplier: a multiplier of 2 gives 14000 ms to connect
    * and 20000 ms between socket reads.
    */
   private final static int connectTimeoutMillis = 7000;
   private final static int socketTimeoutMillis = 10000;

   protected Pair <String, ProxySettings> getHostAndProxy()
   {
      // The path literal equals ServerInfo.CONNECTION_CHECK_PATH; the two must stay in step.
      return HttpConnectionCheck.getReachableHostWithProxySettings(hosts, "/license_contracts/test_connection", connectionCheckResponse + "\n", proxySettings);
   }

   public static HttpClient createHttpClient(final ProxySettings proxySettings, final int timeoutMultiplier)
   {
      final DefaultHttpClient client = new DefaultHttpClient();
      final HttpParams params = new BasicHttpParams();
      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
      // With Expect-continue off, request bodies are sent at once instead of waiting for an
      // interim 100 response.
      HttpProtocolParams.setUseExpectContinue(params, false);
      // A multiplier of 0 yields timeouts of 0, which HttpClient treats as waiting without limit.
      HttpConnectionParams.setConnectionTimeout(params, timeoutMultiplier * connectTimeoutMillis);
      HttpConnectionParams.setSoTimeout(params, timeoutMultiplier * socketTimeoutMillis);

      if (proxySettings != null)
      {
         final HttpHost proxy = new HttpHost(proxySettings.getHost(), proxySettings.getPort());
         ConnRouteParams.setDefaultProxy(params, proxy);

         if (proxySettings.hasCredentials())
         {
            final UsernamePasswordCredentials cred = new UsernamePasswordCredentials(proxySettings.getUserName(), proxySettings.getPassword());
            // The credentials are scoped to the proxy's own host and port, so they are offered
            // only to that proxy.
            client.getCredentialsProvider().setCredentials(new AuthScope(proxySettings.getHost(), proxySettings.getPort()), cred);
         }
      }

      // The params are installed last and replace the client's default parameter set as a whole.
      client.setParams(params);
      return client;
   }

   protected final HttpClientInfo getHttpClientInfo()
   {
      // The returned HttpClientInfo carries no HttpClient, because the two-argument constructor
      // leaves it null.
      final Pair <String, ProxySettings> hostAndProxySettings = getHostAndProxy();
      // An unreachable server is signalled by a null first element, not by a null pair.
      assert hostAndProxySettings != null : "'hostAndProxySettings' of method 'getHttpClientInfo' must not be null";
      final String host = hostAndProxySettings.getFirst();
      if (host != null)
      {
         assert host.length() > 0 : "'host' of method 'getHttpClientInfo' must not be empty";
         // The proxy settings come from the check's result, not from the field.
         final ProxySettings proxySettings = hostAndProxySettings.getSecond();
         return new HttpClientInfo(host, proxySettings);
      }
      return null;
   }
}
