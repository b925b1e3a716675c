/*
 * Static helpers for the licensing code covering DSA keys, hex text and the machine's network
 * hardware addresses. Keys from generateKeyPair can be written as uppercase hex with toHex, read
 * back with fromHex, and rebuilt with decodePublicKey (X.509 bytes) or decodePrivateKey (PKCS#8
 * bytes). getMacAddresses picks a reader by operating system and fills a map from address to
 * interface name, by running getmac or networksetup or by reading /sys/class/net. The shared key
 * generator and key factory are built in static blocks at class load, so a missing DSA provider
 * fails then, before any method runs.
 */
package com.landavex.license.foundation;

import com.landavex.foundation.utilities.Platform;

import de.schlichtherle.truezip.file.TFile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LicenseUtilities {
  final static Logger log = LoggerFactory.getLogger(LicenseUtilities.class);

  private LicenseUtilities() {
    super();
  }
  
  /**
   * Expects the X.509 form that PublicKey.getEncoded returns, such as the bytes fromHex yields for
   * the PUBLIC line printed by main.
   */
  public static PublicKey decodePublicKey(byte[] encodedKey) throws InvalidKeySpecException {
    return keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
  }

  /**
   * Expects PKCS#8 bytes, the form PrivateKey.getEncoded gives for the pairs generated here.
   */
  public static PrivateKey decodePrivateKey(byte[] encodedKey) throws InvalidKeySpecException {
    return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
  }

  public static KeyPair generateKeyPair() {
    return keyPairGenerator.genKeyPair();
  }

  public static void main(String[] args) {
    KeyPair kp = generateKeyPair();
    System.out.println("PUBLIC=" + toHex(kp.getPublic().getEncoded()));
    System.out.println("PRIVATE=" + toHex(kp.getPrivate().getEncoded()));
  }

  public static String toHex(byte[] bytes) {
    assert bytes != null : "Parameter 'bytes' of method 'convert' must not be null";

    // Two characters per byte. Example: byte 0xAB (-85) gives (b >> 4) & 0x0F = 10 -> 'A' and b &
    // 0x0F = 11 -> 'B'; the masks keep the sign bits of negative bytes out of the index.
    StringBuffer sb = new StringBuffer(bytes.length*2);
    for(byte b : bytes) {
      sb.append(HEX_DIGITS[(b >> 4) & 0x0F]);
      sb.append(HEX_DIGITS[(b & 0x0F)]);
    }
    
    return sb.toString();
  }
  
  public static byte[] fromHex(String hex) {
    assert hex != null : "Parameter 'hex' of method 'convert' must not be null";
    
    // Reads two characters per byte, high nibble first; an empty string yields an empty array, and
    // an odd length or a non-hex character throws IllegalArgumentException. Both letter cases are
    // accepted, while toHex emits only uppercase.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    for(int i = 0; i < hex.length(); i+= 2) {
      char c1 = hex.charAt(i);
      if(i+1 >= hex.length()) throw new IllegalArgumentException();
      char c2 = hex.charAt(i+1);
      byte b = 0;
      // The += narrows to byte, so "FF" gives 15*16 = 240 -> -16, then -16 + 15 = -1; write keeps
      // the low eight bits, storing 0xFF.
      if(c1 >= '0' && c1 <= '9') b += (c1-'0') * 16;
      else if(c1 >= 'a' && c1 <= 'f') b += (c1-'a'+10) * 16;
      else if(c1 >= 'A' && c1 <= 'F') b += (c1-'A'+10) * 16;
      else throw new IllegalArgumentException();
      if(c2 >= '0' && c2 <= '9') b += (c2-'0');
      else if(c2 >= 'a' && c2 <= 'f') b += (c2-'a'+10);
      else if(c2 >= 'A' && c2 <= 'F') b += (c2-'A'+10);
      else throw new IllegalArgumentException();
      baos.write(b);
    }
        
    return baos.toByteArray();
  }

  public static Map<String,String> getMacAddresses() {
    // Keys are addresses and values are interface names; an unknown system yields an empty map,
    // and a reader that fails logs the error and leaves whatever entries it had added.
    Map<String,String> macAddresses = new HashMap<>();
    
    switch(Platform.getOperatingSystem()) {
    case WINDOWS_32:
    case WINDOWS_64:
      addWindowsMacAddresses(macAddresses);
      break;
    case LINUX_32:
    case LINUX_64:
      addLinuxMacAddresses(macAddresses);
      break;
    case MAC_32:
    case MAC_64:
      addMacOsMacAddresses(macAddresses);
      break;
    case UNKNOWN_OS:
      break;
    }
    
    return macAddresses;
  }
  
  static void addWindowsMacAddresses(Map<String,String> macAddresses) {
    // With /fo csv /nh, getmac prints one quoted CSV line per adapter and no header row.
    ProcessBuilder pb = new ProcessBuilder("getmac", "/fo", "csv", "/nh");
    try {
      Process p = pb.start();
      try (InputStream input = p.getInputStream()) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
          String line;

          while ((line = reader.readLine()) != null) {
            if (!line.isEmpty()) {
              String[] items = line.split(",");
              // Strips the surrounding quotes from the first two fields; only 17-character
              // addresses are kept, and the first name seen for an address wins.
              String addr = items[0].substring(1, items[0].length() - 1);
              String name = items[1].substring(1, items[1].length() - 1);
              if (addr.length() == 17 && !macAddresses.containsKey(addr)) {
                macAddresses.put(addr, name);
              }
            }
          }
          // The output is read to the end first; the wait for the process to exit is then capped
          // at timeoutMillis.
          p.waitFor(LicenseUtilities.timeoutMillis, TimeUnit.MILLISECONDS);
        }
      }
    } catch (InterruptedException e) {
      log.error("Cannot determine extra mac addresses. Please check if the current user '" + System.getProperty("user.name")
          + "' has sufficient rights to execute command without specifying a password: getmac.exe /fo csv /nh", e);
    } catch (Throwable e) {
      log.error("Cannot determine extra mac addresses", e);
    }
  }

  static void addMacOsMacAddresses(Map<String,String> macAddresses) {
    assert macAddresses != null : "Parameter 'macAddresses' of method 'getMacAddressesMac' must not be null";

    // networksetup lists ports as blocks in which a "Device: " line is followed by an "Ethernet
    // Address: " line.
    ProcessBuilder pb = new ProcessBuilder("networksetup", "-listallhardwareports");
    try {
      Process p = pb.start();
      try (InputStream input = p.getInputStream()) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
          String line;

          while ((line = reader.readLine()) != null) {
            if (line.startsWith("Device:")) {
              // Index 8 skips "Device: " and index 18 skips "Ethernet Address: ", so "Device: en0"
              // gives the name "en0".
              String name = line.substring(8);
              line = reader.readLine();
              if (line != null && line.startsWith("Ethernet Address:")) {
                String addr = line.substring(18);
                if (addr.length() == 17) {
                  // Colons become dashes; unlike the Windows reader, a repeated address overwrites
                  // the earlier name.
                  macAddresses.put(addr.replace(':', '-'), name);
                }
              }
            }
          }
          p.waitFor(LicenseUtilities.timeoutMillis, TimeUnit.MILLISECONDS);
        }
      }
    } catch (InterruptedException e) {
      log.error("Cannot determine extra mac addresses. Check if the current user '" + System.getProperty("user.name")
          + "' has sufficient rights to execute the following command without specifying a password: networksetup -listallhardwareports", e);
    } catch (Throwable e) {
      log.error("Cannot determine extra mac addresses", e);
    }
  }

  static void addLinuxMacAddresses(Map<String,String> macAddresses) {
    assert macAddresses != null : "Parameter 'macAddresses' of method 'getMacAddressesLinux' must not be null";

    // Each entry under /sys/class/net is an interface directory whose address file holds its
    // hardware address.
    TFile dir = new TFile("/sys/class/net");

    Arrays.stream(dir.listFiles()).forEach(file -> addAddressLinux(macAddresses, file));
  }

  private static void addAddressLinux(Map<String, String> macAddresses, TFile file) {
    assert macAddresses != null : "Parameter 'macAddresses' of method 'addAddressLinux' must not be null";
    assert file != null : "Parameter 'file' of method 'addAddressLinux' must not be null";

    String name = file.getName();
    TFile addressFile = new TFile(file, "address");
    // Only the first line is used, trimmed and with colons turned into dashes; an all-zero address
    // is skipped, and an empty or unreadable file is logged for that interface alone.
    try (BufferedReader reader = new BufferedReader(new FileReader(addressFile))) {

      String nextLine;
      if ((nextLine = reader.readLine()) != null) {
        String address = nextLine.trim().replace(':', '-');
        if (!address.equals("00-00-00-00-00-00")) {
          macAddresses.put(address, name);
        }
      } else {
        log.error("Nothing read from interface " + name);
      }
    } catch (IOException e) {
      log.error("Cannot determine mac address of interface " + name, e);
    }
  }

  
  private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

  private static final KeyPairGenerator keyPairGenerator;
  
  static {
    try {
    // The generator is seeded from eight bytes of SecureRandom.generateSeed, and every pair it
    // produces uses 1024-bit DSA parameters.
    keyPairGenerator = KeyPairGenerator.getInstance("DSA");
    SecureRandom sr = new SecureRandom();
    LicenseUtilities.keyPairGenerator.initialize(1024, new SecureRandom(sr.generateSeed(8)));
    } catch(NoSuchAlgorithmException ex) {
      throw new RuntimeException(ex.getMessage());
    }
  }  

  private static final KeyFactory keyFactory;
  
  static {
    try {
      // Shared by both decode methods; it uses the same DSA algorithm as the generator, so
      // generated keys decode here.
      keyFactory = KeyFactory.getInstance("DSA");
    } catch(NoSuchAlgorithmException ex) {
      throw new RuntimeException(ex.getMessage());
    }
  }
  
  /**
   * Upper bound in milliseconds on waiting for the getmac and networksetup processes.
   */
  private final static int timeoutMillis = 5000;
  
}
