/*
 * Immutable apart from its client: it holds a host, its proxy settings and optionally the
 * HttpClient made for them. The host and proxy settings are final. The client is set only by the
 * three-argument constructor and is null otherwise.
 */
package com.landavex.httpclient.model;

import com.landavex.foundation.utilities.ProxySettings;

import org.apache.http.client.HttpClient;

public final class HttpClientInfo
{
   private final String m_host;
   private final ProxySettings m_proxySettings;
   /**
    * Not final because only the three-argument constructor assigns it.
    */
   private HttpClient m_httpClient;

   public HttpClientInfo(final String host, final ProxySettings proxySettings)
   {
      // The host must be non-empty; proxySettings may be null.
      assert host != null && host.length() > 0 : "Parameter 'host' of method 'HttpClientInfo' must not be empty";
      m_host = host;
      m_proxySettings = proxySettings;
   }

   /**
    * As above, with the client that was made for this host and proxy settings.
    */
   public HttpClientInfo(final HttpClient httpClient, final String host, final ProxySettings proxySettings)
   {
      this(host, proxySettings);
      m_httpClient = httpClient;
   }

   /**
    * Returns null when the object was built with the two-argument constructor.
    */
   public HttpClient getHttpClient()
   {
      return m_httpClient;
   }

   public String getHost()
   {
      return m_host;
   }

   public ProxySettings getProxySettings()
   {
      return m_proxySettings;
   }
}
