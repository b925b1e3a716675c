/*
 * Holds the server hosts, host lists and request paths as constants. The lists are unmodifiable
 * views over fixed-size arrays. The private constructor stops anyone from making an instance.
 */
package com.landavex.httpclient.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ServerInfo
{
   /**
    * Only static members; no instance is ever needed.
    */
   private ServerInfo()
   {
      // empty constructor
   }

   public static final String HTTPS_HOST = "https://www.vendor.example";
   private static final String HTTP_HOST = "http://www.vendor.example";

   /**
    * Collections.unmodifiableList makes add, remove and set throw UnsupportedOperationException.
    */
   public static final List <String> HTTP_HOSTS = Collections.unmodifiableList(Arrays.asList(HTTP_HOST));
   /**
    * HTTPS is listed before HTTP.
    */
   public static final List <String> HTTPS_AND_HTTP_HOSTS = Collections.unmodifiableList(Arrays.asList(HTTPS_HOST, HTTP_HOST));

   public static final String CONNECTION_CHECK_PATH = "/license_contracts/test_connection";
   /**
    * Must equal HttpClientRequester's expected response.
    */
   public static final String CONNECTION_CHECK_RESPONSE = "OK\n";
   /**
    * Holds only one entry: the plain-HTTP host joined directly to the check path.
    */
   public static final List <String> CONNECTION_CHECK_URLS = Collections.unmodifiableList(Arrays.asList(HTTP_HOST + CONNECTION_CHECK_PATH));

   /**
    * The paths start with a slash, so they are appended directly to a host without a trailing
    * slash.
    */
   public static final String LICENSE_TICKET_PATH = "/license_contracts/request_ticket";

   public static final String RELEASE_TICKET_PATH = "/license_contracts/release_ticket";

   public static final String HEART_BEAT_PATH = "/license_contracts/heart_beat";

   public static final String FEEDBACK_PATH = "/send_error_report";
}
