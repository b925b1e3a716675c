/*
 * Tests LicenseUtilities by capturing the key pair its main prints, decoding both hex keys,
 * checking that their encodings round-trip, and signing and verifying a sample with them. A second
 * test checks the hex parser's accepted and rejected inputs.
 */
package com.landavex.license.foundation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import org.junit.jupiter.api.Test;

class LicenseUtilitiesTest
{
    @Test
    void printedKeyPairDecodesAndSignsAndVerifies() throws Exception
    {
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Redirects standard output so the lines main prints can be read back; the finally block
        // restores it even if main throws.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try
        {
            LicenseUtilities.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        // split drops the trailing empty string, so two printed lines give a length of exactly 2.
        final String[] lines = printed.toString(StandardCharsets.UTF_8).split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].matches("PUBLIC=[0-9A-F]+") && lines[1].matches("PRIVATE=[0-9A-F]+"));
        final String publicHex = lines[0].substring("PUBLIC=".length());
        final String privateHex = lines[1].substring("PRIVATE=".length());

        final PublicKey publicKey = LicenseUtilities.decodePublicKey(LicenseUtilities.fromHex(publicHex));
        // Lowercasing shows fromHex accepts either case, while the comparisons below require toHex
        // to produce uppercase to match the printed text.
        final PrivateKey privateKey = LicenseUtilities.decodePrivateKey(LicenseUtilities.fromHex(privateHex.toLowerCase()));
        assertEquals(publicHex, LicenseUtilities.toHex(publicKey.getEncoded()));
        assertEquals(privateHex, LicenseUtilities.toHex(privateKey.getEncoded()));

        final Signature signature = Signature.getInstance("DSA");
        signature.initSign(privateKey);
        signature.update(new byte[] { 1, 2, 3 });
        final byte[] signed = signature.sign();
        signature.initVerify(publicKey);
        signature.update(new byte[] { 1, 2, 3 });
        assertTrue(signature.verify(signed));
    }

    @Test
    void fromHexRejectsOddLengthAndNonHexCharacters()
    {
        // "1fA0" mixes cases and yields 0x1F, 0xA0; "1FA" has odd length and "1G" a non-hex digit.
        assertArrayEquals(new byte[] { 0x1F, (byte) 0xA0 }, LicenseUtilities.fromHex("1fA0"));
        assertThrows(IllegalArgumentException.class, () -> LicenseUtilities.fromHex("1FA"));
        assertThrows(IllegalArgumentException.class, () -> LicenseUtilities.fromHex("1G"));
    }
}
