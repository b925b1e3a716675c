/*
 * Checks license data on the client. It matches licensed MAC addresses against the adapters found
 * on the machine. It runs a ticket session through LicenseTicketRequester: request, heartbeat,
 * release. It rebuilds the signed text from a key/value map and verifies its DSA signature with
 * one of two embedded keys, chosen by whether a LicenseServerGenerated entry is present. It
 * compares the system date with the newest file time in a platform directory, and it checks the
 * activation-code format and counts days left. The session field is the only mutable instance
 * state. isLicenseActive and releaseSession do anything only after
 * getLicenseContentFromActivationCode has obtained a ticket.
 */
package com.landavex.license.controller;

import com.landavex.foundation.utilities.OperationResult;
import com.landavex.foundation.utilities.Platform;
import com.landavex.foundation.utilities.ProxySettings;
import com.landavex.httpclient.model.ServerInfo;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses license content and checks the validity of its signature. Also checks MAC addresses and the system date.
 */
public final class LicenseController
{
   /**
    * The signed text is made of "key=value" lines joined with this separator and NEWLINE;
    * verification needs the same bytes, so changing either one breaks every existing signature.
    */
   private final static String KEY_VALUE_SEPARATOR = "=";
   private final static String SIGNATURE_ALGORITHM = "DSA";
   /**
    * ISO-8859-1 is a charset that every Java runtime must support, and it maps each character up
    * to U+00FF to one byte.
    */
   private final static String CHARSET_NAME = "ISO-8859-1";

   /**
    * The key used for licenses that lack a LicenseServerGenerated entry; it is decoded from hex
    * once, at class load.
    */
   private final static String PUBLIC_KEY_HEX =
      "308201B83082012C06072A8648CE3804013082011F02818100FD7F53811D75122952DF4A9C2EECE4E7F611B7523CEF4400C31E3F80B6512669455D402251FB593D8D58FABFC5F5BA30F6CB9B556CD7813B801D346FF26660B76B9950A5A49F9FE8047B1022C24FBBA9D7FEB7C61BF83B57E7C6A8A6150F04FB83F6D3C51EC3023554135A169132F675F3AE2B61D72AEFF22203199DD14801C70215009760508F15230BCCB292B982A2EB840BF0581CF502818100F7E1A085D69B3DDECBBCAB5C36B857B97994AFBBFA3AEA82F9574C0B3D0782675159578EBAD4594FE67107108180B449167123E84C281613B7CF09328CC8A6E13C167A8B547C8D28E0A3AE1E2BB3A675916EA37F0BFA213562F1FB627A01243BCCA4F1BEA8519089A883DFE15AE59F06928B665E807B552564014C3BFECF492A0381850002818100A9C50F744F98DFFD639CB15E427AF645AF20565A8EBB6B4502A74873B076A6CC62B9AB796BB3BF49732DB186DDCD0D4AB0C8535668F2C9C998B3BE39A447D18270D166FD25EDF4A55C6588F03D9E5BE57E9E612B4B9410C95D64AED25D585842BA260B3D223DF1572BB8542F9270ECADD89C48FC096E7651CA0049F97F762746";

   private final static byte[] publicKey = LicenseUtilities.fromHex(PUBLIC_KEY_HEX);

   /**
    * Chosen by verifySignature when the license content has a LicenseServerGenerated entry.
    */
   private final static String LICENSE_SERVER_PUBLIC_KEY_HEX = "308201B83082012C06072A8648CE3804013082011F0216F4F84A2102F2C8B7913DFB5264BCC1571B29BFC7F67FD0BF2863888631ECDFCEDBD5AE72A0D955D8961E5B8E096A71B1457FF1C8D971705EEC732F3AF5D24FE5F4D43AB0C8DAB2AB96CFD3177A74084601908E5E6B5E794F4ADBFF97F7874F06C64652C29F6A1B9C9234FE3CA6119D7FCE94FACAEFDCC547218CCF3A371F5D8EEFED8D2FDA9049954E979D6352FB76BD47C795849E2108F5EDDEC42B5FE5CEEBB7A9CF8FB06E67EEDAC22E5F34D47AC00C223BDE6381046AF1E50C5700BAC3EA405E11B48DEBE4F6ACA908C1BF4A24C1D1D358B7ADD8810ACA6846ACAFF0F89833F6CE4B3FD7DE4856BB79862A790EB0D8AA5DF89A843A714F5D1AD8CE0C0F6E65DAEE1A185809892E5097564A5320D190DF0B525CA84FBDC7802B20D5761245E097C69D956DB7B7446A6FF1C8D7A56D0EC82CAE841D5ECF308DC4BF71483474BB0C74387B4B479A9351B1E053CACFF294D9DAEC53847DEA7CA793A8405423193C7A8518070416C0E77359557DABDBBDC41823DB29B840EAB1810183841F9288280E24F7BC1B64A0E5139EA814674600BE58557D56FA51C5DABAFCCCD490F471DA2EF470EF";
   private final static byte[] licenseServerPublicKey = LicenseUtilities.fromHex(LICENSE_SERVER_PUBLIC_KEY_HEX);

   public static final String NEWLINE = "\n";

   /**
    * Uppercases the address, then keeps only the characters 0-9 and A-F, so separators drop out:
    * "aa:bb-0c" becomes "AABB0C". Any other letter is dropped too, and an empty input gives "".
    */
   private String normalizeMacAddress(final String address)
   {
      assert address != null : "Parameter 'address' of method 'filterMacAddress' must not be null";

      final StringBuilder result = new StringBuilder();

      final String upperCaseAddress = address.toUpperCase();
      for (int i = 0; i < upperCaseAddress.length(); i++)
      {
         final char c = upperCaseAddress.charAt(i);
         if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F'))
         {
            result.append(c);
         }
      }
      return result.toString();
   }

   /**
    * Compares the addresses after normalising them, so "00-1a-2B" and "00:1A:2b" are equal.
    */
   private boolean macAddressesAreEqual(final String a1, final String a2)
   {
      assert a1 != null : "Parameter 'a1' of method 'macAddressesAreEqual' must not be null";
      assert a2 != null : "Parameter 'a2' of method 'macAddressesAreEqual' must not be null";

      final String filtered1 = normalizeMacAddress(a1);
      final String filtered2 = normalizeMacAddress(a2);
      return filtered1.equals(filtered2);
   }

   /**
    * Returns null when any licensed address matches any detected adapter, and a cause otherwise.
    * Only the keys of the detected map are compared.
    */
   public OperationResult.IMessageCause checkMacAddresses(final Set <String> macAddresses)
   {
      assert macAddresses != null && !macAddresses.isEmpty() : "Parameter 'macAddresses' of method 'checkMacAddresses' must not be empty";
      final Map <String, String> detectedAddresses = LicenseUtilities.getMacAddresses();
      // With no adapter found, a separate cause is returned instead of a failed match.
      if (detectedAddresses.size() == 0)
      {
         return LicenseMessageCause.NO_MAC_ADDRESSES_FOUND;
      }

      boolean foundMatch = false;
      for (final String macAddress : macAddresses)
      {
         for (final Iterator <Map.Entry <String, String>> detectedAddressesIterator1 = detectedAddresses.entrySet().iterator(); detectedAddressesIterator1
            .hasNext();)
         {
            final Map.Entry <String, String> nextEntry = detectedAddressesIterator1.next();
            final String detectedMacAddress = nextEntry.getKey();

            // foundMatch is overwritten on each comparison, so both breaks are needed to keep a
            // true result from being reset by the next pair.
            foundMatch = macAddressesAreEqual(macAddress, detectedMacAddress);
            if (foundMatch)
            {
               break;
            }
         }
         if (foundMatch)
         {
            break;
         }
      }
      return (foundMatch ? null : LicenseMessageCause.NO_MATCHING_MAC_ADDRESS);
   }

   /**
    * Non-null only while a ticket is held.
    */
   private LicenseTicketRequester session;

   /**
    * Builds a new requester for every call and stores it in session, then returns the properties
    * it fetched; errors are collected in result. productDescriptor is dereferenced, so it must not
    * be null.
    */
   public Map <String, String> getLicenseContentFromActivationCode(final List <String> hosts, final LicenseServerHost licenseServer, final ProxySettings proxySettings,
      final ProductDescriptor productDescriptor,
      final String activationCode, final String ticketId, final String ticketMagic,
      final Consumer <String> lostLicenseEventConsumer, final OperationResult result)
   {
      assert result != null : "Parameter 'result' of method 'getLicenseContentFromActivationCode' must not be null";

      session = new LicenseTicketRequester(hosts, licenseServer, proxySettings, lostLicenseEventConsumer,
         productDescriptor.getTimeoutMultiplier());
      final Map <String, String> properties = session.request(productDescriptor, activationCode, ticketId, ticketMagic, result);
      // The requester is kept only if it holds a ticket, so heartbeats and release run only for
      // held tickets.
      if (!session.hasTicket())
      {
         session = null;
      }
      return properties;
   }

   /**
    * Releases the ticket and clears the session; a second call, or a call with no session, does
    * nothing.
    */
   public void releaseSession()
   {
      if (session != null)
      {
         session.release();
         session = null;
      }
   }

   /**
    * Returns false without a session, otherwise the outcome of a floating heartbeat.
    */
   public boolean isLicenseActive()
   {
      if (session != null)
      {
         return session.floatingHeartBeat();
      }
      return false;
   }

   /**
    * Picks the embedded key by the flag, decodes it, and runs DSA verification over the ISO-8859-1
    * bytes of data; errors from the algorithm or the key are thrown as GeneralSecurityException.
    */
   private boolean verifySignature(final String data, final byte[] signature, final boolean fromLicenseServer) throws GeneralSecurityException
   {
      assert data != null : "Parameter 'data' of method 'verify' must not be null";

      final Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);

      byte[] publicKeyBytes = publicKey;
      if (fromLicenseServer)
      {
         publicKeyBytes = licenseServerPublicKey;
      }
      final PublicKey key = LicenseUtilities.decodePublicKey(publicKeyBytes);
      sig.initVerify(key);
      try
      {
         sig.update(data.getBytes(CHARSET_NAME));
      }
      catch (final UnsupportedEncodingException e)
      {
         e.printStackTrace();
         return false;
      }
      return sig.verify(signature);
   }

   /**
    * Rebuilds "key=value\n" lines in the map's iteration order, leaving out the Signature entry,
    * and verifies them. A match needs the map to return entries in the order used at signing. It
    * returns the text with the signature appended, or null after adding an error to result.
    */
   public String parseAndValidate(final OperationResult result, final Map <String, String> licenseContent)
   {
      assert result != null : "Parameter 'result' of method 'parseAndValidate' must not be null";
      assert licenseContent != null : "Parameter 'licenseContent' of method 'parseAndValidate' must not be null";

      final StringBuilder licenseContentBuffer = new StringBuilder(1024);

      String signature = null;
      try
      {
         String value;
         for (final String currentKey : licenseContent.keySet())
         {
            value = licenseContent.get(currentKey);
            if (!currentKey.equals(SIGNATURE_FIELD))
            {
               licenseContentBuffer.append(currentKey).append(KEY_VALUE_SEPARATOR).append(value).append(NEWLINE);
            }
            else
            {
               signature = value;
            }
         }

         // A missing or empty signature gets its own cause before any verification is tried.
         if ((signature == null) || signature.isEmpty())
         {
            result.addError(LicenseMessageCause.LICENSE_CORRUPTED_NO_SIGNATURE);
            return null;
         }

         // Any LicenseServerGenerated entry, whatever its value, selects the server key.
         final boolean isValid = verifySignature(licenseContentBuffer.toString(), LicenseUtilities.fromHex(signature),
            (licenseContent.get("LicenseServerGenerated") != null));
         if (!isValid)
         {
            result.addError(LicenseMessageCause.LICENSE_CORRUPTED_SIGNATURE_NOT_VALID);
            return null;
         }
      }
      catch (final IllegalArgumentException | GeneralSecurityException e)
      {
         result.addError(LicenseMessageCause.LICENSE_CORRUPTED_SIGNATURE_NOT_VALID, e);
         return null;
      }

      // The result is the signed lines, then a blank line, then the signature line: {A=1,
      // Signature=FF} gives "A=1\n\nSignature=FF\n".
      licenseContentBuffer.append('\n').append(SIGNATURE_FIELD).append(KEY_VALUE_SEPARATOR).append(signature).append(NEWLINE);

      return licenseContentBuffer.toString();
   }

   /**
    * 86,400,000 fits in an int, and the arithmetic below promotes it to long.
    */
   private static final int MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
   // Directory whose file modification dates are compared with the system date
   private static String platformCheckDirectory;

   /**
    * Chooses the directory once per class load; any other platform leaves it null, which turns
    * checkSystemDate into a no-op.
    */
   static
   {
      final Platform.OperatingSystem platform = Platform.getOperatingSystem();
      switch (platform)
      {
         case LINUX_32:
         case LINUX_64:
            platformCheckDirectory = "/var/log";
            break;
         case MAC_32:
         case MAC_64:
            platformCheckDirectory = "/var/log";
            break;
         case WINDOWS_32:
         case WINDOWS_64:
            // If SystemRoot is unset, concatenation yields the text "null/System32/config".
            platformCheckDirectory = System.getenv("SystemRoot") + "/System32/config";
            break;
         default:
            platformCheckDirectory = null;
      }
   }

   /**
    * platformMillis starts at the current clock and is raised to the newest modification time
    * among the directory's direct children. An error is added only when that time is ahead of
    * currentSystemDate by more days than the license has left.
    */
   public void checkSystemDate(final OperationResult result, final Date currentSystemDate, final Date expirationDate)
   {
      if (platformCheckDirectory != null)
      {
         long platformMillis = System.currentTimeMillis();
         final TFile platformCheckDir = new TFile(platformCheckDirectory);
         final TFile[] filesToCheck = platformCheckDir.listFiles();
         // A null listing leaves platformMillis at the current clock.
         if (filesToCheck != null)
         {
            for (final TFile child : filesToCheck)
            {
               final long lastModified = child.lastModified();
               if (lastModified > platformMillis)
               {
                  platformMillis = lastModified;
               }
            }
         }
         final long systemMillis = currentSystemDate.getTime();
         final long differenceMillis = platformMillis - systemMillis;
         // Two hours are subtracted before integer division: 5 days 3 hours ahead gives 121 h / 24
         // = 5 days, while anything under 26 hours ahead gives 0 and never triggers an error.
         final long differenceDaysWithTwoHourSlack = (differenceMillis - (2 * 60 * 60 * 1000)) / MILLIS_PER_DAY;
         if (differenceDaysWithTwoHourSlack > 0)
         {
            final int daysLeft = checkDaysLeft(expirationDate);
            // For example, a platform 5 days ahead with 3 days left is reported, but with 10 days
            // left it is not.
            if (differenceDaysWithTwoHourSlack > daysLeft)
            {
               final String msg = "Current date is " + new Date(systemMillis).toString() + ", but platform date is "
                  + new Date(platformMillis).toString() + ". Please check your system time.";
               result.addError(LicenseMessageCause.SYSTEM_DATE_MANIPULATED, msg);
            }
         }
      }
   }

   public boolean validateActivationCodeFormat(final String validationCode)
   {
      assert validationCode != null : "Parameter 'validationCode' of method 'validateActivationCodeFormat' must not be null";
      // Four groups of four characters, each a digit or uppercase A-Z, joined by hyphens:
      // "AB12-CD34-EF56-GH78" matches, and lowercase letters fail; the pattern is compiled on
      // every call.
      final String validationPattern = "^([\\d[A-Z]]{4}-){3}[\\d[A-Z]]{4}$";
      final Pattern p = Pattern.compile(validationPattern);
      final Matcher m = p.matcher(validationCode);
      return m.matches();
   }

   public int checkDaysLeft(final Date dateToCheck)
   {
      assert dateToCheck != null : "Parameter 'dateToCheck' of method 'checkDaysleft' must not be null";

      // Extends the date by one day less a millisecond, so a midnight date stays valid until the
      // end of that day.
      final long l = dateToCheck.getTime() + MILLIS_PER_DAY - 1;
      final long currentTime = System.currentTimeMillis();

      final long time = l - currentTime;
      // With 1 h left, time is about 25 h, giving 1 + 1 = 2. At exactly 0 the result is -1, and at
      // -1 h it is 0 - 1 = -1.
      if (time <= 0L)
      {
         return (int) (time / MILLIS_PER_DAY) - 1;
      }
      else
      {
         return (int) (time / MILLIS_PER_DAY) + 1;
      }
   }

   /**
    * Appends the path as it is, so a URL ending in "/" produces a double slash.
    */
   public static String buildConnectionCheckUrl(final String url)
   {
      return url + ServerInfo.CONNECTION_CHECK_PATH;
   }

   /**
    * This entry is left out of the signed text and is added back after verification.
    */
   private static final String SIGNATURE_FIELD = "Signature";
}
