package com.landavex.httpclient.model;

import com.landavex.foundation.utilities.ProxySettings;

public final class HttpClientInfo
{
   private final String m_host;
   private final ProxySettings m_proxySettings;

   /**
    * The host must be non-empty. Proxy settings may be null, meaning a direct connection.
    */
   public HttpClientInfo(final String host, final ProxySettings proxySettings)
   {
      assert host != null && host.length() > 0 : "Parameter 'host' of method 'HttpClientInfo' must not be empty";
      m_host = host;
      m_proxySettings = proxySettings;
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
