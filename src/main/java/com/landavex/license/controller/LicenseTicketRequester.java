/*
 * Obtains, keeps alive and returns a floating license ticket from a license server through HTTP
 * form posts. request stores the product descriptor and activation code, resolves host and proxy
 * through the superclass (getHostAndProxy prefers an active configured license server), and asks
 * for a ticket with either MAC addresses or a held id and magic. post turns the first reply line
 * into an outcome map or an error cause, and leaves that reply word in serverReply, which
 * heartBeat then inspects. When the reply carries HeartBeatSeconds, a Timer runs HeartBeatTask at
 * that period, and release stops the timer and hands the ticket back.
 */
package com.landavex.license.controller;

import com.landavex.foundation.utilities.HttpConnectionCheck;
import com.landavex.foundation.utilities.OperationResult;
import com.landavex.foundation.utilities.OperationResultWithOutcome;
import com.landavex.foundation.utilities.Pair;
import com.landavex.foundation.utilities.Platform;
import com.landavex.foundation.utilities.PropertiesParser;
import com.landavex.foundation.utilities.ProxySettings;
import com.landavex.foundation.utilities.StringUtility;
import com.landavex.httpclient.controller.HttpClientRequester;
import com.landavex.httpclient.model.HttpClientInfo;
import com.landavex.license.foundation.LicenseUtilities;
import com.landavex.license.model.LicenseMessageCause;
import com.landavex.license.model.LicenseServerHost;
import com.landavex.license.model.ProductDescriptor;

import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances hold per-ticket state across calls, so request must run before heartBeat,
 * floatingHeartBeat or release; the heartbeat methods and release share the object lock.
 */
final class LicenseTicketRequester extends HttpClientRequester
{
    private final static Logger logger = LoggerFactory.getLogger(LicenseTicketRequester.class);

    /**
     * Separators used to cut the first token (the user name) from each line of a
     * NO_LICENSE_AVAILABLE body; a line with no token at all is shown as UNKNOWN_USER.
     */
    private final static String USER_TOKEN_DELIMITERS = ", \n";
    private final static String UNKNOWN_USER = "<unknown user>";

    /**
     * Keys read from the properties block that follows an OK or RENEWED first line;
     * HeartBeatSeconds also decides whether a heartbeat timer is started at all.
     */
    private final static String HEART_BEAT_SECONDS_KEY = "HeartBeatSeconds";
    private final static String TICKET_ID_KEY = "TicketId";
    private final static String TICKET_MAGIC_KEY = "TicketMagic";

    /**
     * post stores REPLY_NONE before each request and again when the first reply line is absent, so
     * it marks a post that produced no readable reply word.
     */
    private final static String REPLY_NONE = "NONE";
    private final static String REPLY_RENEWED = "RENEWED";
    private final static String REPLY_INVALID_TICKET = "INVALID_TICKET";
    private final static String REPLY_CONTRACT_EXPORTED = "CONTRACT_EXPORTED";
    private final static String REPLY_SERVER_ERROR = "SERVER_ERROR";
    private final static String REPLY_INVALID_ACTIVATION_CODE = "INVALID_ACTIVATION_CODE";
    private final static String REPLY_INVALID_REQUEST = "INVALID_REQUEST";
    private final static String REPLY_INACTIVE_ACTIVATION_CODE = "INACTIVE_ACTIVATION_CODE";
    private final static String REPLY_UNAUTHORIZED_LICENSE_SERVER = "UNAUTHORIZED_LICENSE_SERVER";
    private final static String REPLY_VERSION_NOT_LICENSED = "VERSION_NOT_LICENSED";
    private final static String REPLY_WRONG_PRODUCT = "WRONG_PRODUCT";
    private final static String REPLY_LICENSE_EXPIRED = "LICENSE_EXPIRED";
    private final static String REPLY_NO_LICENSE_AVAILABLE = "NO_LICENSE_AVAILABLE";

    private final LicenseServerHost licenseServer;
    private final Consumer<String> lostLicenseConsumer;
    private final int timeoutMultiplier;

    /**
     * Mutable request state set by request and reused by heartBeat and release; serverReply holds
     * the first reply line of the most recent post.
     */
    private HttpClientInfo httpClientInfo;
    private ProductDescriptor productDescriptor;
    private String activationCode;
    private String serverReply;
    private String ticketId;
    private String ticketMagic;
    /**
     * released turns heartBeat into a no-op once release has run; missedHeartBeats counts
     * consecutive heartbeats that ended with REPLY_NONE.
     */
    private boolean released = false;
    private int missedHeartBeats = 0;
    /**
     * Null whenever no heartbeat schedule is running; heartBeat relies on this to restart the
     * schedule after a failure.
     */
    private Timer heartBeatTimer;
    private int heartBeatSeconds;

    /**
     * The lost-license consumer must not be null. The license server host may be null, in which
     * case the superclass picks the host and proxy. The timeout multiplier scales the timeouts of
     * every post.
     */
    LicenseTicketRequester(List<String> hosts, LicenseServerHost licenseServerHost, ProxySettings proxySettings,
            Consumer<String> lostLicenseEventConsumer, int timeoutMultiplier)
    {
        super(hosts, proxySettings);
        assert lostLicenseEventConsumer != null : "Parameter 'lostLicenseEventConsumer' of method 'LicenseTicketRequester' must not be null";
        lostLicenseConsumer = lostLicenseEventConsumer;
        licenseServer = licenseServerHost;
        this.timeoutMultiplier = timeoutMultiplier;
    }

    /**
     * Builds the fields common to all three endpoints; productDescriptor and activationCode must
     * already be set by request, or getProduct fails on a null descriptor. Callers then append
     * either node_id or id and magic.
     */
    private List<NameValuePair> createFormParams()
    {
        final List<NameValuePair> formparams = new ArrayList<>();
        formparams.add(new BasicNameValuePair("product", productDescriptor.getProduct()));
        formparams.add(new BasicNameValuePair("serial_number", activationCode));
        formparams.add(new BasicNameValuePair("build_date", productDescriptor.getBuildDate()));
        formparams.add(new BasicNameValuePair("version", productDescriptor.getVersion()));
        formparams.add(new BasicNameValuePair("user_name", Platform.getUserName()));
        formparams.add(new BasicNameValuePair("os_name", System.getProperty("os.name")));
        formparams.add(new BasicNameValuePair("os_version", System.getProperty("os.version")));
        formparams.add(new BasicNameValuePair("lease_duration", "1"));
        return formparams;
    }

    /**
     * Sends params as a UTF-8 form to the resolved host plus path and fills result: the first
     * reply line picks the case, and the rest of the body is either parsed as properties (OK,
     * RENEWED) or used in the error text. Exceptions never leave this method; they become
     * INTERNAL_LICENSE_CLIENT_ERROR in result.
     */
    private void post(OperationResultWithOutcome<Map<String, String>> result, String path, List<NameValuePair> params)
    {
        assert result != null : "Parameter 'result' of method 'post' must not be null";
        assert path != null && path.length() > 0 : "Parameter 'path' of method 'post' must not be empty";
        assert params != null : "Parameter 'params' of method 'post' must not be null";

        // Reset first so that a post failing before any reply is read is seen by heartBeat as a
        // missed reply, not as the word from the previous call.
        serverReply = REPLY_NONE;
        try
        {
            final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, StandardCharsets.UTF_8.name());

            final HttpPost httpPost = new HttpPost(httpClientInfo.getHost() + path);
            httpPost.setEntity(entity);

            logger.debug("Requesting ticket from '" + httpPost.getURI() + "'");

            // A fresh client is built for every post, with timeouts scaled by timeoutMultiplier,
            // and closed in the finally block when it implements Closeable.
            HttpClient httpClient = HttpClientRequester.createHttpClient(httpClientInfo.getProxySettings(), timeoutMultiplier);
            try
            {
                final HttpResponse response = httpClient.execute(httpPost);
                final HttpEntity reply = response.getEntity();

                if (reply == null)
                {
                    result.addError(LicenseMessageCause.NO_SERVER_REPLY);
                }
                else
                {
                    try (final InputStream instream = reply.getContent();
                            Reader streamReader = new InputStreamReader(instream, StandardCharsets.UTF_8.name());
                            LineNumberReader reader = new LineNumberReader(streamReader);)
                    {
                        // readLine consumes only the status line; reading then continues char by
                        // char on the same reader, so dataBuffer holds the remaining body with its
                        // line breaks.
                        serverReply = reader.readLine();
                        logger.debug("Response is {}", serverReply);
                        final StringBuffer dataBuffer = new StringBuffer(1024);
                        int ch;
                        while ((ch = reader.read()) != -1)
                        {
                            dataBuffer.append((char) ch);
                        }

                        // An empty body yields null here; it is reported as a server error and
                        // serverReply is put back to REPLY_NONE, so the string switch in heartBeat
                        // never receives null.
                        if (serverReply == null)
                        {
                            result.addError(LicenseMessageCause.INTERNAL_LICENSE_SERVER_ERROR, "Invalid server reply.");
                            serverReply = REPLY_NONE;
                            logger.error("Invalid server reply: null");
                        }
                        else
                        {
                            switch (serverReply)
                            {
                            // Only OK and RENEWED set an outcome; every other known word adds an
                            // error cause and nothing else.
                            case "OK":
                                result.setOutcome(PropertiesParser.parse(dataBuffer.toString()));
                                break;
                            case REPLY_INVALID_TICKET:
                                result.addError(LicenseMessageCause.INVALID_TICKET);
                                break;
                            case REPLY_INVALID_ACTIVATION_CODE:
                                result.addError(LicenseMessageCause.INVALID_ACTIVATION_CODE);
                                break;
                            case REPLY_INVALID_REQUEST:
                                result.addError(LicenseMessageCause.INVALID_REQUEST);
                                break;
                            case REPLY_INACTIVE_ACTIVATION_CODE:
                                result.addError(LicenseMessageCause.INACTIVE_ACTIVATION_CODE);
                                break;
                            case REPLY_UNAUTHORIZED_LICENSE_SERVER:
                                result.addError(LicenseMessageCause.UNAUTHORIZED_LICENSE_SERVER);
                                break;
                            case REPLY_VERSION_NOT_LICENSED:
                                result.addError(LicenseMessageCause.VERSION_NOT_LICENSED);
                                break;
                            case REPLY_WRONG_PRODUCT:
                                result.addError(LicenseMessageCause.INVALID_PRODUCT);
                                break;
                            case REPLY_LICENSE_EXPIRED:
                                result.addError(LicenseMessageCause.LICENSE_EXPIRED);
                                break;
                            // Each remaining body line counts as one ticket holder. Example: body
                            // "u1, pc1\nu2" gives "Total number of tickets: 2", then " (1) u1" and
                            // " (2) u2". An empty body, or one that yields no lines, falls back to
                            // the bare cause without details.
                            case REPLY_NO_LICENSE_AVAILABLE:
                            {
                                final StringBuilder builder = new StringBuilder();
                                if (dataBuffer.length() > 0)
                                {
                                    final List<String> lines = StringUtility.multiLineStringToList(dataBuffer.toString());
                                    if (!lines.isEmpty())
                                    {
                                        builder.append("Total number of tickets: ").append(lines.size()).append("\n");
                                        builder.append("Users currently using a ticket:").append("\n");
                                        int count = 0;
                                        for (String nextLine : lines)
                                        {
                                            String nextUser = UNKNOWN_USER;
                                            final StringTokenizer nextTokenizer = new StringTokenizer(nextLine, USER_TOKEN_DELIMITERS);
                                            if (nextTokenizer.hasMoreTokens())
                                            {
                                                nextUser = nextTokenizer.nextToken();
                                            }
                                            count++;
                                            builder.append(" (").append(count).append(") ").append(nextUser).append("\n");
                                        }
                                    }
                                }
                                if (builder.length() > 0)
                                {
                                    result.addError(LicenseMessageCause.NO_LICENSE_TICKETS_AVAILABLE, builder.toString());
                                }
                                else
                                {
                                    result.addError(LicenseMessageCause.NO_LICENSE_TICKETS_AVAILABLE);
                                }
                            }
                                break;
                            case REPLY_CONTRACT_EXPORTED:
                                result.addError(LicenseMessageCause.LICENSE_SERVER_REQUIRED,
                                        "A license server must be configured. Please contact your Sonargraph administrator for details.");
                                break;
                            case REPLY_SERVER_ERROR:
                                result.addError(LicenseMessageCause.INTERNAL_LICENSE_SERVER_ERROR);
                                break;
                            case REPLY_RENEWED:
                                result.setOutcome(PropertiesParser.parse(dataBuffer.toString()));
                                break;

                            default:
                                // Any other first line is reported together with the rest of the
                                // body and the request URI, so the unexpected reply can be read
                                // from the message.
                                result.addError(LicenseMessageCause.UNABLE_TO_PERFORM_REQUEST, "Unknown response %s.", serverReply + '\n'
                                        + dataBuffer.toString() + " from " + httpPost.getURI());
                            }
                        }
                    }
                }
            }
            finally
            {
                if (httpClient instanceof Closeable)
                {
                    ((Closeable) httpClient).close();
                }
            }
        }
        catch (Exception e)
        {
            // Catches failures from execute and reading as well as runtime failures such as
            // property parsing, so callers only learn of problems through result.
            result.addError(LicenseMessageCause.INTERNAL_LICENSE_CLIENT_ERROR, e);
        }
    }

    /**
     * With a null ticketId a new ticket is requested for this machine, identified by the
     * comma-joined keys of the map from LicenseUtilities.getMacAddresses; for example keys a and b
     * give node_id "a,b". Otherwise the held ticket's id and magic are sent instead.
     */
    private void receiveLicenseDetails(OperationResultWithOutcome<Map<String, String>> result, String ticketId, String ticketMagic)
    {
        assert result != null : "Parameter 'result' of method 'receiveLicenseDetails' must not be null";
        assert activationCode != null : "'m_activationCode' of method 'receiveLicenseDetails' must not be null";
        assert httpClientInfo != null : "'m_httpClientInfo' of method 'receiveLicenseDetails' must not be null";
        assert productDescriptor != null : "'m_productDescriptor' of method 'receiveLicenseDetails' must not be null";

        final List<NameValuePair> formparams = createFormParams();

        if (ticketId == null)
        {
            final Map<String, String> physicalAddresses = LicenseUtilities.getMacAddresses();
            // With no addresses nothing is posted, and this error is the only content of result.
            if (physicalAddresses.size() == 0)
            {
                result.addError(LicenseMessageCause.UNABLE_TO_DETECT_MAC_ADDRESSES, "Could not detect any MAC addresses.");
                return;
            }
            final StringBuffer macAddressList = new StringBuffer(256);
            for (Map.Entry<String, String> nextEntry : physicalAddresses.entrySet())
            {
                if (macAddressList.length() > 0)
                {
                    macAddressList.append(',');
                }
                macAddressList.append(nextEntry.getKey());
            }

            formparams.add(new BasicNameValuePair("node_id", macAddressList.toString()));
        }
        else
        {
            assert ticketMagic != null : "Parameter 'ticketMagic' of method 'receiveLicenseDetails' must not be null if ticketId is not null";
            formparams.add(new BasicNameValuePair("id", ticketId));
            formparams.add(new BasicNameValuePair("magic", ticketMagic));
        }

        post(result, "/license_contracts/request_ticket", formparams);
    }

    /**
     * An active configured license server overrides the superclass choice: its URL is probed at
     * test_connection expecting exactly "OK\n", and a failed probe returns a null host with no
     * proxy instead of falling back to the superclass.
     */
    @Override
    protected Pair<String, ProxySettings> getHostAndProxy()
    {
        if (licenseServer != null && licenseServer.isActive())
        {
            String host = licenseServer.getUrl();
            if (!HttpConnectionCheck.canConnect(host + "/license_contracts/test_connection", "OK\n", null))
            {
                logger.error("Failed to connect to license server '" + host + "'");
                host = null;
            }
            return new Pair<String, ProxySettings>(host, null);
        }
        return super.getHostAndProxy();
    }

    /**
     * Returns the parsed properties when the reply is OK or RENEWED, else null, with all messages
     * copied into result. Example: a reply with HeartBeatSeconds=60 stores the ticket and
     * schedules HeartBeatTask first after 60 s and then every 60 s.
     */
    Map<String, String> request(ProductDescriptor aProductDescriptor, String anActivationCode, String aTicketId, String aTicketMagic,
            OperationResult result)
    {
        assert aProductDescriptor != null : "Parameter 'productDescriptor' of method 'request' must not be null";
        assert anActivationCode != null : "Parameter 'activationCode' of method 'request' must not be null";
        assert result != null : "Parameter 'result' of method 'request' must not be null";

        productDescriptor = aProductDescriptor;
        activationCode = anActivationCode;
        // Null means no host could be resolved; the call stops before any post and leaves ticketId
        // and ticketMagic untouched.
        httpClientInfo = getHttpClientInfo();
        if (httpClientInfo == null)
        {
            result.addError(LicenseMessageCause.UNABLE_TO_CONTACT_LICENSE_SERVER);
            logger.warn(LicenseMessageCause.UNABLE_TO_CONTACT_LICENSE_SERVER.getPresentationName());
            return null;
        }

        OperationResultWithOutcome<Map<String, String>> internalResult = new OperationResultWithOutcome<>("Receive license details");
        receiveLicenseDetails(internalResult, aTicketId, aTicketMagic);

        result.addMessagesFrom(internalResult);
        final Map<String, String> props = internalResult.getOutcome();
        if (props != null)
        {
            final String heartBeatSecondsStr = props.get(HEART_BEAT_SECONDS_KEY);
            // Ticket id and magic are stored only together with a heartbeat period; a reply
            // without HeartBeatSeconds leaves them as they were, so hasTicket may still reflect an
            // earlier ticket.
            if (heartBeatSecondsStr != null)
            {
                heartBeatSeconds = Integer.parseInt(heartBeatSecondsStr);
                ticketId = props.get(TICKET_ID_KEY);
                ticketMagic = props.get(TICKET_MAGIC_KEY);

                assert ticketId != null : "No ticket id from server";
                assert ticketMagic != null : "No ticket magic from server";

                startHeartBeat();
            }
        }
        else
        {
            // A failed request drops the held ticket, so hasTicket turns false and the next
            // request asks for a new ticket by MAC addresses.
            ticketId = null;
            ticketMagic = null;
        }

        return props;
    }

    /**
     * The no-argument Timer runs its tasks on a single non-daemon thread; delay and period are
     * heartBeatSeconds in milliseconds, so 30 gives 30000, and a value of zero or less makes
     * scheduleAtFixedRate throw IllegalArgumentException.
     */
    private void startHeartBeat()
    {
        heartBeatTimer = new Timer();
        heartBeatTimer.scheduleAtFixedRate(new HeartBeatTask(), heartBeatSeconds * 1000, heartBeatSeconds * 1000);
    }

    /**
     * True from the first successful ticket request until a failed request clears the id; release
     * leaves ticketId set.
     */
    boolean hasTicket()
    {
        if (ticketId != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Posts the held id and magic to heart_beat under the object lock, so it cannot overlap
     * release or another beat, and returns whether the ticket is still valid. OK replaces id and
     * magic with the reply's values, RENEWED keeps them, and both reset the miss count; any other
     * outcome stops the timer and returns false.
     */
    private boolean heartBeat(OperationResultWithOutcome<Map<String, String>> result, boolean reportError)
    {
        assert result != null : "Parameter 'result' of method 'heartBeat' must not be null";
        boolean errorOccured = false;
        Map<String, String> props = null;
        synchronized (this)
        {
            if (released)
            {
                return false;
            }

            final List<NameValuePair> formparams = createFormParams();
            formparams.add(new BasicNameValuePair("id", ticketId));
            formparams.add(new BasicNameValuePair("magic", ticketMagic));

            post(result, "/license_contracts/heart_beat", formparams);

            // The outcome map is read only in the OK case; every other case leaves props unused.
            props = result.getOutcome();

            switch (serverReply)
            {
            case "OK":
                missedHeartBeats = 0;
                ticketId = props.get(TICKET_ID_KEY);
                ticketMagic = props.get(TICKET_MAGIC_KEY);
                break;
            case REPLY_RENEWED:
                missedHeartBeats = 0;
                break;
            case REPLY_NONE:
                // A single missing reply is tolerated, the second one counts as an error
                missedHeartBeats++;
                // Example: the first miss makes the count 1 and breaks out; a second miss in a row
                // makes it 2 and falls through into default.
                if (missedHeartBeats < 2)
                {
                    break;
                }
            // REPLY_NONE reaches here by fall-through after its second consecutive miss, so one
            // path stops the timer for lasting silence and for every error word.
            default:
                if (heartBeatTimer != null)
                {
                    heartBeatTimer.cancel();
                    heartBeatTimer = null;
                }
                errorOccured = true;
                break;
            }
        }
        // The consumer is called outside the lock and only for timer-driven beats;
        // floatingHeartBeat passes false and relies on the return value instead.
        if (errorOccured && reportError)
        {
            lostLicenseConsumer.accept(serverReply.equals(REPLY_NONE) ? "Lost license server connection" : serverReply);
        }
        // A successful beat while no schedule runs, such as a floatingHeartBeat after an earlier
        // failure cancelled the timer, starts a new schedule.
        if (!errorOccured && heartBeatTimer == null)
        {
            startHeartBeat();
        }
        return !errorOccured;
    }

    /**
     * Marks the requester released first so any later heartbeat returns false without posting,
     * then cancels the timer and posts release_ticket for the held ticket. Without a ticket
     * nothing is posted; the release result stays local and reaches no caller.
     */
    synchronized void release()
    {
        released = true;

        if (ticketId == null)
        {
            assert heartBeatTimer == null : "Timer should not exist here";
            return;
        }

        if (heartBeatTimer != null)
        {
            heartBeatTimer.cancel();
        }

        final List<NameValuePair> formparams = createFormParams();
        formparams.add(new BasicNameValuePair("id", ticketId));
        formparams.add(new BasicNameValuePair("magic", ticketMagic));

        final OperationResultWithOutcome<Map<String, String>> result = new OperationResultWithOutcome<>("Floating license release ticket");

        post(result, "/license_contracts/release_ticket", formparams);
    }

    /**
     * Performs one beat on the caller's thread, reporting failure only through the return value
     * and never to the lost-license consumer.
     */
    boolean floatingHeartBeat()
    {
        OperationResultWithOutcome<Map<String, String>> result = new OperationResultWithOutcome<>("Floating license heart beat");
        return heartBeat(result, false);
    }

    /**
     * Runs on the Timer thread at each period; a failed beat reaches lostLicenseConsumer with the
     * reply word, or with "Lost license server connection" when no reply word came.
     */
    private class HeartBeatTask extends TimerTask
    {
        @Override
        public void run()
        {
            OperationResultWithOutcome<Map<String, String>> result = new OperationResultWithOutcome<>("Floating license heart beat");
            heartBeat(result, true);
        }
    }
}
