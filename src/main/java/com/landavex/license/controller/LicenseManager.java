/*
 * Groups the client-side license checks: MAC address matching, DSA signature checks on license
 * property maps, detection of a system clock set behind the file dates in a platform directory,
 * activation code format, and days left to expiry. License properties are fetched through one
 * LicenseTicketRequester session per instance. The session is created on the first request and
 * dropped once it holds no ticket or close is called; isActive reports through the same session.
 * Key bytes and the platform directory are fixed at class load and shared by all instances, while
 * each instance keeps its own session and timeout multiplier.
 */
package com.landavex.license.controller;

import com.landavex.foundation.utilities.OperationResult;
import com.landavex.foundation.utilities.Platform;
import com.landavex.foundation.utilities.ProxySettings;
import com.landavex.license.foundation.LicenseUtilities;
import com.landavex.license.model.LicenseMessageCause;
import com.landavex.license.model.LicenseServerHost;
import com.landavex.license.model.ProductDescriptor;

import de.schlichtherle.truezip.file.TFile;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The central class for license-related operations
 *
 */
public final class LicenseManager {

    public final static String TEST_CONNECTION_PATH = "/license_contracts/test_connection";
    public final static String NEWLINE = "\n";

    /**
     * These constants shape the signed text as one key=value line per property, and CHARSET_NAME
     * turns that text into bytes before verification, so changing any of them makes existing
     * signatures fail to verify.
     */
    private final static String KEY_VALUE_SEPARATOR = "=";
    private final static String SIGNATURE_ALGORITHM = "DSA";
    private final static String CHARSET_NAME = "ISO-8859-1";

    private final static String PUBLIC_KEY_HEX = "308201B83082012C06072A8648CE3804013082011F02818100FD7F53811D75122952DF4A9C2EECE4E7F611B7523CEF4400C31E3F80B6512669455D402251FB593D8D58FABFC5F5BA30F6CB9B556CD7813B801D346FF26660B76B9950A5A49F9FE8047B1022C24FBBA9D7FEB7C61BF83B57E7C6A8A6150F04FB83F6D3C51EC3023554135A169132F675F3AE2B61D72AEFF22203199DD14801C70215009760508F15230BCCB292B982A2EB840BF0581CF502818100F7E1A085D69B3DDECBBCAB5C36B857B97994AFBBFA3AEA82F9574C0B3D0782675159578EBAD4594FE67107108180B449167123E84C281613B7CF09328CC8A6E13C167A8B547C8D28E0A3AE1E2BB3A675916EA37F0BFA213562F1FB627A01243BCCA4F1BEA8519089A883DFE15AE59F06928B665E807B552564014C3BFECF492A0381850002818100A9C50F744F98DFFD639CB15E427AF645AF20565A8EBB6B4502A74873B076A6CC62B9AB796BB3BF49732DB186DDCD0D4AB0C8535668F2C9C998B3BE39A447D18270D166FD25EDF4A55C6588F03D9E5BE57E9E612B4B9410C95D64AED25D585842BA260B3D223DF1572BB8542F9270ECADD89C48FC096E7651CA0049F97F762746";
    /**
     * Decoded once at class load. verifySignature uses this key unless the license content has a
     * LicenseServerGenerated entry, in which case it uses LICENSE_SERVER_PUBLIC_KEY.
     */
    private final static byte[] PUBLIC_KEY = LicenseUtilities.fromHex(PUBLIC_KEY_HEX);

    private final static String LICENSE_SERVER_PUBLIC_KEY_HEX = "308201B83082012C06072A8648CE3804013082011F0216F4F84A2102F2C8B7913DFB5264BCC1571B29BFC7F67FD0BF2863888631ECDFCEDBD5AE72A0D955D8961E5B8E096A71B1457FF1C8D971705EEC732F3AF5D24FE5F4D43AB0C8DAB2AB96CFD3177A74084601908E5E6B5E794F4ADBFF97F7874F06C64652C29F6A1B9C9234FE3CA6119D7FCE94FACAEFDCC547218CCF3A371F5D8EEFED8D2FDA9049954E979D6352FB76BD47C795849E2108F5EDDEC42B5FE5CEEBB7A9CF8FB06E67EEDAC22E5F34D47AC00C223BDE6381046AF1E50C5700BAC3EA405E11B48DEBE4F6ACA908C1BF4A24C1D1D358B7ADD8810ACA6846ACAFF0F89833F6CE4B3FD7DE4856BB79862A790EB0D8AA5DF89A843A714F5D1AD8CE0C0F6E65DAEE1A185809892E5097564A5320D190DF0B525CA84FBDC7802B20D5761245E097C69D956DB7B7446A6FF1C8D7A56D0EC82CAE841D5ECF308DC4BF71483474BB0C74387B4B479A9351B1E053CACFF294D9DAEC53847DEA7CA793A8405423193C7A8518070416C0E77359557DABDBBDC41823DB29B840EAB1810183841F9288280E24F7BC1B64A0E5139EA814674600BE58557D56FA51C5DABAFCCCD490F471DA2EF470EF";
    private final static byte[] LICENSE_SERVER_PUBLIC_KEY = LicenseUtilities.fromHex(LICENSE_SERVER_PUBLIC_KEY_HEX);

    // Directory whose file dates are compared with the system date; null on unsupported platforms
    private static String platformCheckPath;

    static {
        Platform.OperatingSystem operatingSystem = Platform.getOperatingSystem();
        // Windows reads its directory from the SystemRoot environment variable; any operating
        // system not listed gets null, and checkSystemDate then skips its check entirely.
        switch(operatingSystem) {
        case WINDOWS_32:
        case WINDOWS_64:
            platformCheckPath = System.getenv("SystemRoot") + "/System32/config";
            break;
        case LINUX_32:
        case LINUX_64:
        case MAC_32:
        case MAC_64:
            platformCheckPath = "/var/log";
            break;
        default:
            platformCheckPath = null;
        }
    }

    /**
     * 24 * 60 * 60 * 1000; every calculation that uses it is done in long.
     */
    private final static int MILLIS_PER_DAY = 86400000;

    private final static String SIGNATURE_KEY = "Signature";

    /**
     * Kept only while it holds a ticket; close and requestLicenseProperties set it back to null.
     */
    private LicenseTicketRequester session;
    private int timeoutMultiplier = 1;

    public LicenseManager() {
    }

    /**
     * The multiplier is read only when requestLicenseProperties builds a new session.
     */
    public LicenseManager(final int timeoutMultiplier) {
        assert timeoutMultiplier >= 1 : "Invalid timeout multiplier";
        this.timeoutMultiplier = timeoutMultiplier;
    }

    /**
     * Uppercases the input and keeps only 0-9 and A-F, so "00:1a-2B" and "001A2B" compare equal;
     * separators and any other characters are dropped.
     */
    private String normalizeMacAddress(String address) {
        final StringBuilder result = new StringBuilder();
        address = address.toUpperCase();
        for (int i = 0; i < address.length(); i++) {
            char c = address.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F')) {
                result.append(c);
            }
        }
        return result.toString();
    }

    private boolean macAddressesEqual(final String first, final String second) {
        return normalizeMacAddress(first).equals(normalizeMacAddress(second));
    }

    /**
     * For MAC-address based licences: check the addresses 
     * 
     * @return null for success, an error cause otherwise
     */
    public OperationResult.IMessageCause checkMacAddresses(final Set<String> macAddresses) {
        assert macAddresses != null && !macAddresses.isEmpty() : "Parameter 'macAddresses' of method 'checkMacAddresses' must not be empty";

        // Only the keys of this map, the detected addresses, are compared.
        final Map<String, String> detectedAddresses = LicenseUtilities.getMacAddresses();
        if (detectedAddresses.size() == 0) {
            return LicenseMessageCause.NO_MAC_ADDRESSES_FOUND;
        }

        boolean foundMatch = false;

        // Succeeds when any expected address matches any detected address after normalization.
        for (final String macAddress : macAddresses) {
            for (final Map.Entry<String, String> nextEntry : detectedAddresses.entrySet()) {
                final String detectedMacAddress = nextEntry.getKey();
                if (macAddressesEqual(macAddress, detectedMacAddress)) {
                    foundMatch = true;
                    break;
                }
            }
        }
        return foundMatch ? null : LicenseMessageCause.NO_MATCHING_MAC_ADDRESS;
    }

    /**
     * Request the license properties, reusing the current session if there is one.
     * The session is dropped again if it holds no ticket afterwards.
     */
    public Map<String, String> requestLicenseProperties(final List<String> hosts, final LicenseServerHost licenseServer, final ProxySettings proxySettings, final ProductDescriptor productDescriptor,
            final String activationCode, final String ticketId, final String ticketMagic, final Consumer<String> lostLicenseEventConsumer, final OperationResult result) {
        // An existing session is reused as is, so the hosts, license server, proxy and consumer
        // passed on later calls are ignored until the session is dropped.
        if (session == null) {
            session = new LicenseTicketRequester(hosts, licenseServer, proxySettings, lostLicenseEventConsumer, timeoutMultiplier);
        }
        Map<String, String> properties = session.request(productDescriptor, activationCode, ticketId, ticketMagic, result);
        if (!session.hasTicket()) {
            session = null;
        }
        return properties;
    }

    /**
     * Close the session
     */
    public void close() {
        if (session != null) {
            session.release();
            session = null;
        }
    }

    /**
     * Check if the license is still considered to be valid.
     */
    public boolean isActive() {
        // Without a session the license counts as inactive.
        if (session != null) {
            return session.floatingHeartBeat();
        }
        return false;
    }

    /**
     * Checks the DSA signature over the ISO-8859-1 bytes of the text using one of the two built-in
     * keys. An unsupported charset counts as a failed check rather than being thrown.
     */
    private boolean verifySignature(final String data, final byte[] signature, final boolean fromLicenseServer) throws GeneralSecurityException {
        assert data != null : "Parameter 'data' of method 'verify' must not be null";

        final Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);

        byte[] publicKey = PUBLIC_KEY;
        if (fromLicenseServer) {
            publicKey = LICENSE_SERVER_PUBLIC_KEY;
        }

        final PublicKey key = LicenseUtilities.decodePublicKey(publicKey);
        sig.initVerify(key);
        try {
            sig.update(data.getBytes(CHARSET_NAME));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
        return sig.verify(signature);
    }

    /**
     * Returns null and fills in 'result' in case of failures, 
     * otherwise the raw property data.
     */
    public String parseAndValidate(final OperationResult result, final Map<String, String> licenseContent) {

        assert result != null : "Parameter 'result' of method 'parseAndValidate' must not be null";
        assert licenseContent != null : "Parameter 'licenseContent' of method 'parseAndValidate' must not be null";

        final StringBuilder licenseContentBuffer = new StringBuilder(1024);
        String signature = null;

        try {
            // The signed text follows the map's iteration order, one line per entry except
            // Signature, so verification succeeds only if the caller's map iterates in the order
            // the content was signed in.
            for (String currentKey : licenseContent.keySet()) {
                String value = licenseContent.get(currentKey);
                if (!currentKey.equals(SIGNATURE_KEY)) {
                    licenseContentBuffer.append(currentKey).append(KEY_VALUE_SEPARATOR).append(value).append(NEWLINE);
                } else {
                    signature = value;
                }
            }

            if (signature == null || signature.isEmpty()) {
                result.addError(LicenseMessageCause.LICENSE_CORRUPTED_NO_SIGNATURE);
                return null;
            }

            // A LicenseServerGenerated entry with any value selects the license server key, and
            // the entry itself stays in the signed text.
            boolean isValid = verifySignature(licenseContentBuffer.toString(), LicenseUtilities.fromHex(signature), licenseContent.get("LicenseServerGenerated") != null ? true
                    : false);
            if (!isValid) {
                result.addError(LicenseMessageCause.LICENSE_CORRUPTED_SIGNATURE_NOT_VALID);
                return null;
            }

        } catch (IllegalArgumentException | GeneralSecurityException e) {
            // Decoding and verification exceptions end the same way as a bad signature, with the
            // exception attached.
            result.addError(LicenseMessageCause.LICENSE_CORRUPTED_SIGNATURE_NOT_VALID, e);
            return null;
        }

        // The signature line is added only after verification and is preceded by an extra blank
        // line.
        licenseContentBuffer.append('\n').append(SIGNATURE_KEY).append(KEY_VALUE_SEPARATOR).append(signature).append(NEWLINE);

        return licenseContentBuffer.toString();
    }

    /**
     * Check if the system date has not been manipulated.
     * If it appears so, a SYSTEM_DATE_MANIPULATED error is added to 'result'.
     */
    public void checkSystemDate(final OperationResult result, final Date currentSystemDate, final Date expirationDate) {
        if (platformCheckPath != null) {
            // Starting from the current clock makes platformMillis the later of now and the newest
            // file modification time in the directory.
            long platformMillis = System.currentTimeMillis();

            final TFile platformCheckDir = new TFile(platformCheckPath);
            TFile[] filesToCheck = platformCheckDir.listFiles();
            if (filesToCheck != null) {
                for (TFile child : filesToCheck) {
                    long lastModified = child.lastModified();
                    if (lastModified > platformMillis) {
                        platformMillis = lastModified;
                    }
                }
            }
            long systemMillis = currentSystemDate.getTime();
            long differenceMillis = platformMillis - systemMillis;
            // Positive when files are dated after currentSystemDate. Files 3 days and 1 hour ahead
            // give (73 h - 2 h) / 24 h = 2 whole days, while a gap under 26 hours truncates to 0
            // and raises nothing.
            long differenceDaysWithTwoHourSlack = (differenceMillis - 2 * 60 * 60 * 1000) / MILLIS_PER_DAY;

            if (differenceDaysWithTwoHourSlack > 0) {
                // The gap must also exceed the days left on the license: a 2-day gap adds an error
                // only when calculateDaysLeft returns 1 or less.
                int daysLeft = calculateDaysLeft(expirationDate);
                //we just want to spot longer terms differences between system and platform
                //we do that by a simple comparison of days difference btwn.
                //files in specified folder and license expiring date
                if ((differenceDaysWithTwoHourSlack) > daysLeft) {
                    final String msg = "Current date is " + new Date(systemMillis).toString() + ", but platform date is " + new Date(platformMillis).toString()
                            + ". Please check your system time.";
                    result.addError(LicenseMessageCause.SYSTEM_DATE_MANIPULATED, msg);
                }
            }
        }
    }

    /**
     * check the validation code format
     *
     */
    public boolean validateActivationCodeFormat(final String validationCode) {
        assert validationCode != null : "Parameter 'validationCode' of method 'validateActivationCodeFormat' must not be null";

        // Four groups of four digits or uppercase letters joined by hyphens, such as
        // "AB12-CD34-EF56-7890"; lowercase letters or spaces fail. The pattern is recompiled on
        // every call.
        final String validationPattern = "^([\\d[A-Z]]{4}-){3}[\\d[A-Z]]{4}$";

        final Pattern pattern = Pattern.compile(validationPattern);
        final Matcher matcher = pattern.matcher(validationCode);
        return matcher.matches();
    }

    /**
     * Days left until the end of the given day; negative once that day has passed.
     */
    public int calculateDaysLeft(final Date dateToCheck) {
        assert dateToCheck != null : "Parameter 'dateToCheck' of method 'checkDaysleft' must not be null";

        // Last millisecond of the 24 hours that start at dateToCheck's instant.
        long endOfDay = (dateToCheck.getTime() + MILLIS_PER_DAY) - 1;
        long currentTime = System.currentTimeMillis();

        long time = endOfDay - currentTime;

        // Partial days round away from zero: 1.5 days left gives 1 + 1 = 2, exactly 0 ms gives -1,
        // and 25 hours past gives -1 - 1 = -2.
        if (time <= 0) {
            return ((int) (time / MILLIS_PER_DAY)) - 1;
        } else {
            return (int) (time / MILLIS_PER_DAY) + 1;
        }
    }
    
    public static String buildTestConnectionUrl(final String hostName, final int port) {
        return String.format("http://%s:%d%s", hostName, port, TEST_CONNECTION_PATH);
    }

}
