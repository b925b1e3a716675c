/*
 * Runs the license checks of LicenseController and LicenseManager through the same assertions by
 * passing method references as functional interfaces, so each case covers both classes. It covers
 * signature rejection, MAC address matching, system date manipulation, days left, activation code
 * format and the connection-check url. Failures are judged by the text that the OperationResult
 * collects.
 */
package com.landavex.license.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.landavex.foundation.utilities.OperationResult;
import com.landavex.license.foundation.LicenseUtilities;
import com.landavex.license.model.LicenseMessageCause;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import org.junit.jupiter.api.Test;

/**
 * The checks that LicenseController and LicenseManager both hold, each case run through both.
 */
class LicenseChecksTest
{
    /**
     * Millisecond spans used to place dates relative to the current time.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private static final long DAY = 24 * HOUR;

    private final LicenseController controller = new LicenseController();
    private final LicenseManager manager = new LicenseManager();

    /**
     * checkSystemDate takes three arguments, which no java.util.function type fits.
     */
    private interface SystemDateCheck
    {
        void check(OperationResult result, Date currentSystemDate, Date expirationDate);
    }

    /**
     * Asserts that validation yields null and returns the result text, so callers can look for the
     * expected message.
     */
    private static String rejected(BiFunction<OperationResult, Map<String, String>, String> parseAndValidate, Map<String, String> content)
    {
        final OperationResult result = new OperationResult("Validate");
        assertNull(parseAndValidate.apply(result, content));
        return result.toString();
    }

    @Test
    void missingWrongAndMalformedSignaturesAreRejected() throws Exception
    {
        // A well-formed signature of the very text, made with a key that is not the licensor's.
        final Signature signer = Signature.getInstance("DSA");
        signer.initSign(LicenseUtilities.generateKeyPair().getPrivate());
        // Signs the same two key=value lines the content map holds, in the same order, so only the
        // key differs from a genuine signature.
        signer.update("Product=TestProduct\nExpiry=2027-01-01\n".getBytes(StandardCharsets.ISO_8859_1));
        final String wrongSignature = LicenseUtilities.toHex(signer.sign());

        for (BiFunction<OperationResult, Map<String, String>, String> parseAndValidate : List
                .<BiFunction<OperationResult, Map<String, String>, String>>of(controller::parseAndValidate, manager::parseAndValidate))
        {
            // A fresh ordered map for each class, because the steps below keep adding keys to it
            // and the order must match the signed text.
            final Map<String, String> content = new LinkedHashMap<>();
            content.put("Product", "TestProduct");
            content.put("Expiry", "2027-01-01");
            assertTrue(rejected(parseAndValidate, content).contains("License corrupted no signature"));

            content.put("Signature", wrongSignature);
            assertTrue(rejected(parseAndValidate, content).contains("License corrupted signature not valid"));

            // A value with non-hex characters is reported as an invalid signature, not as a
            // missing one.
            content.put("Signature", "30ZZ");
            assertTrue(rejected(parseAndValidate, content).contains("License corrupted signature not valid"));

            content.put("Signature", wrongSignature);
            // Marking the content as server-generated still does not let the wrong signature
            // through.
            content.put("LicenseServerGenerated", "true");
            assertTrue(rejected(parseAndValidate, content).contains("License corrupted signature not valid"));
        }
    }

    @Test
    void macAddressOfThisMachineMatchesInAnyNotation()
    {
        // Takes this machine's first address, lowercased and with '-' turned into ':', so the
        // check must accept a notation other than the one getMacAddresses returns. If the machine
        // has no address, next() throws and the test fails.
        final String own = LicenseUtilities.getMacAddresses().keySet().iterator().next().toLowerCase().replace('-', ':');
        final Set<String> licensed = new LinkedHashSet<>(List.of("00:11:22:33:44:55", own));

        for (Function<Set<String>, ?> check : List.<Function<Set<String>, ?>>of(controller::checkMacAddresses, manager::checkMacAddresses))
        {
            // Null means some licensed address matched. A set holding only the foreign address
            // gives NO_MATCHING_MAC_ADDRESS.
            assertNull(check.apply(licensed));
            assertEquals(LicenseMessageCause.NO_MATCHING_MAC_ADDRESS, check.apply(Set.of("00:11:22:33:44:55")));
        }
    }

    @Test
    void systemDateBehindThePlatformIsFlagged()
    {
        final long now = System.currentTimeMillis();
        for (SystemDateCheck check : List.<SystemDateCheck>of(controller::checkSystemDate, manager::checkSystemDate))
        {
            final OperationResult manipulated = new OperationResult("Date");
            // A system date ten days behind now, with expiry one day ahead, must be reported as
            // manipulated.
            check.check(manipulated, new Date(now - 10 * DAY), new Date(now + DAY));
            assertTrue(manipulated.toString().contains("System date manipulated"), manipulated.toString());

            final OperationResult current = new OperationResult("Date");
            // The real current date adds no error.
            check.check(current, new Date(now), new Date(now + DAY));
            assertTrue(current.isSuccess(), current.toString());
        }
    }

    @Test
    void daysLeftCountToTheEndOfTheDay()
    {
        // The controller's checkDaysLeft and the manager's calculateDaysLeft must give the same
        // counts.
        for (ToIntFunction<Date> daysLeft : List.<ToIntFunction<Date>>of(controller::checkDaysLeft, manager::calculateDaysLeft))
        {
            // The day's end lies one day after its start.
            assertEquals(2, daysLeft.applyAsInt(new Date(System.currentTimeMillis() + 36 * HOUR - DAY)));
            // An expiry 36 hours in the past gives -1.
            assertEquals(-1, daysLeft.applyAsInt(new Date(System.currentTimeMillis() - 12 * HOUR - DAY)));
        }
    }

    @Test
    void activationCodeIsFourGroupsOfFourUpperCaseCharacters()
    {
        for (Predicate<String> valid : List.<Predicate<String>>of(controller::validateActivationCodeFormat, manager::validateActivationCodeFormat))
        {
            // Four groups of four upper-case letters and digits pass. Lower case fails, and so do
            // three groups.
            assertTrue(valid.test("AB12-CD34-EF56-GH78"));
            assertFalse(valid.test("ab12-cd34-ef56-gh78"));
            assertFalse(valid.test("AB12-CD34-EF56"));
        }
    }

    @Test
    void testConnectionUrl()
    {
        // The manager builds the url from host and port, the controller from a base url, and both
        // must give the same string.
        assertEquals("http://localhost:8089/license_contracts/test_connection", LicenseManager.buildTestConnectionUrl("localhost", 8089));
        assertEquals("http://localhost:8089/license_contracts/test_connection", LicenseController.buildConnectionCheckUrl("http://localhost:8089"));
    }
}
