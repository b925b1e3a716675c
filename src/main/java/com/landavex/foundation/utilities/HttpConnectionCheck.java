package com.landavex.foundation.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/**
 * Tells whether a url answers with an expected text, directly or through a proxy.
 */
public final class HttpConnectionCheck
{
    private final static int CONNECT_TIMEOUT_MILLIS = 7000;
    private final static int READ_TIMEOUT_MILLIS = 10000;

    private HttpConnectionCheck()
    {
    }

    /**
     * True when one of the urls answers, as below.
     */
    public static boolean canConnect(List<String> urls, ProxySettings proxySettings, String expectedResponse)
    {
        for (String url : urls)
        {
            if (canConnect(url, expectedResponse, proxySettings))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a GET of the url answers 200 with exactly the expected body, or with any body when
     * the expected response is null. Proxy settings may be null for a direct connection.
     */
    public static boolean canConnect(String url, String expectedResponse, ProxySettings proxySettings)
    {
        HttpURLConnection connection = null;
        try
        {
            final Proxy proxy = proxySettings == null ? Proxy.NO_PROXY
                    : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.getHost(), proxySettings.getPort()));
            connection = (HttpURLConnection) new URL(url).openConnection(proxy);
            if (proxySettings != null && proxySettings.hasCredentials())
            {
                final String credentials = proxySettings.getUserName() + ":" + proxySettings.getPassword();
                connection.setRequestProperty("Proxy-Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return false;
            }
            try (InputStream input = connection.getInputStream())
            {
                final String response = new String(input.readAllBytes(), StandardCharsets.UTF_8);
                return expectedResponse == null || response.equals(expectedResponse);
            }
        }
        catch (IOException | RuntimeException e)
        {
            return false;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * The first host, in list order, whose host plus path answers, tried through the proxy. If
     * none does and the proxy allows it, the hosts are tried again directly, and the pair's proxy
     * is then null. Both values are null when no host answers.
     */
    public static Pair<String, ProxySettings> getReachableHostWithProxySettings(List<String> hosts, String path, String expectedResponse,
            ProxySettings proxySettings)
    {
        final String host = findReachableHost(hosts, path, expectedResponse, proxySettings);
        if (host != null)
        {
            return new Pair<>(host, proxySettings);
        }
        if (proxySettings != null && proxySettings.tryDirectConnection())
        {
            return new Pair<>(findReachableHost(hosts, path, expectedResponse, null), null);
        }
        return new Pair<>(null, null);
    }

    private static String findReachableHost(List<String> hosts, String path, String expectedResponse, ProxySettings proxySettings)
    {
        for (String host : hosts)
        {
            if (canConnect(host + path, expectedResponse, proxySettings))
            {
                return host;
            }
        }
        return null;
    }
}
