/*
 * Holds fixed server base addresses, request paths and the expected connection-check reply for
 * license traffic, all as static constants, with a private constructor so the class cannot be
 * instantiated. Each list is wrapped unmodifiable, so callers cannot change its contents.
 */
package com.landavex.license.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ServerInfo
{
  public static final String HTTPS_HOST = "https://www.vendor.example";
  private static final String HTTP_HOST = "http://www.vendor.example";
  private static final String HTTP_FALLBACK_HOST = "http://fallback.vendor.example";
  private static final String HTTPS_FALLBACK_HOST = "https://fallback.vendor.example";
  public static final List<String> HTTP_HOSTS = Collections.unmodifiableList(Arrays.asList
    (
    HTTP_HOST, 
    HTTP_FALLBACK_HOST
    )
  );
  /**
   * Secure and plain variants alternate, primary host first, so iterating in order yields primary
   * HTTPS, primary HTTP, fallback HTTPS, then fallback HTTP.
   */
  public static final List<String> HTTPS_AND_HTTP_HOSTS = Collections.unmodifiableList(Arrays.asList
    (
    HTTPS_HOST, 
    HTTP_HOST, 
    HTTPS_FALLBACK_HOST, 
    HTTP_FALLBACK_HOST
    )
  );
  public static final String CONNECTION_CHECK_PATH = "/license_contracts/test_connection";
  /**
   * The trailing newline belongs to the expected reply, so an exact comparison must include it.
   */
  public static final String CONNECTION_CHECK_RESPONSE = "OK\n";
  /**
   * Only the two plain HTTP hosts are listed here, each joined directly to the check path with no
   * separator added.
   */
  public static final List<String> CONNECTION_CHECK_URLS = Collections.unmodifiableList(Arrays.asList
    (
    HTTP_HOST + CONNECTION_CHECK_PATH, 
    HTTP_FALLBACK_HOST + CONNECTION_CHECK_PATH
    )
  );
  public static final String LICENSE_TICKET_PATH = "/license_contracts/request_ticket";
  public static final String RELEASE_TICKET_PATH = "/license_contracts/release_ticket";
  public static final String HEART_BEAT_PATH = "/license_contracts/heart_beat";
  public static final String FEEDBACK_PATH = "/send_error_report";

  private ServerInfo()
  {
  }
}
