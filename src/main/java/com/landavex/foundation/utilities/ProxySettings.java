/*
 * Holds an HTTP proxy's host, port, optional user name and password, and a fallback flag, all
 * fixed at construction. Connection checks and HTTP clients read the getters to route requests
 * through the proxy and to attach the credentials. The flag decides whether hosts unreachable
 * through the proxy are tried again directly.
 */
package com.landavex.foundation.utilities;

/**
 * The HTTP proxy to connect through. With tryDirectConnection set, a host that cannot be reached
 * through the proxy is tried again without it.
 */
public final class ProxySettings
{
    private final String host;
    private final int port;
    private final String userName;
    private final String password;
    private final boolean tryDirectConnection;

    public ProxySettings(String host, int port, String userName, String password, boolean tryDirectConnection)
    {
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.tryDirectConnection = tryDirectConnection;
    }

    public boolean isValid()
    {
        // A null or empty host is invalid, and so are ports 0 and 65536.
        return host != null && !host.isEmpty() && port >= 1 && port <= 65535;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    /**
     * Only the user name is tested, so a password without a user name adds no credentials.
     */
    public boolean hasCredentials()
    {
        return userName != null && !userName.isEmpty();
    }

    public String getUserName()
    {
        return userName;
    }

    public String getPassword()
    {
        return password;
    }

    /**
     * Read only after no host answered through the proxy. The direct retry then returns a null
     * proxy.
     */
    public boolean tryDirectConnection()
    {
        return tryDirectConnection;
    }
}
