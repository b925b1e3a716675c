/*
 * A short caller of the library: requests a license for a sample product from one license server
 * and shows what came back.
 *
 * Run: java -cp "target/classes:target/lib/*" example/LicenseExample.java <license-server-url> <activation-code>
 */
import com.landavex.foundation.utilities.OperationResult;
import com.landavex.license.controller.LicenseManager;
import com.landavex.license.model.ProductDescriptor;

import java.util.List;
import java.util.Map;

public final class LicenseExample
{
    public static void main(String[] args)
    {
        // Any argument count other than two ends the run with exit status 2 before anything is
        // built.
        if (args.length != 2)
        {
            System.err.println("Usage: LicenseExample <license-server-url> <activation-code>");
            System.exit(2);
        }
        final String url = args[0];
        final String activationCode = args[1];

        final LicenseManager manager = new LicenseManager();
        // The format is checked locally first, so a badly formed code stops the run without any
        // request going to the server.
        if (!manager.validateActivationCodeFormat(activationCode))
        {
            System.out.println("Activation code '" + activationCode + "' does not have the format XXXX-XXXX-XXXX-XXXX (digits and upper-case letters).");
            return;
        }

        final ProductDescriptor product = new ProductDescriptor("Example Licensor", "ExampleProduct", "1.0", "2026-12-17", "Example copyright", 1);
        final OperationResult result = new OperationResult("Request license");
        // The nulls leave the optional parameters unset, the callback prints each license-lost
        // message, and errors go into result. On a refused request the map comes back null, so
        // "Properties: null" is printed.
        final Map<String, String> properties = manager.requestLicenseProperties(List.of(url), null, null, product, activationCode, null, null,
                message -> System.out.println("License lost: " + message), result);

        System.out.println("Properties: " + properties);
        System.out.println(result);
        // After a refused request this prints false. close() is still called to release the
        // manager.
        System.out.println("isActive(): " + manager.isActive());
        manager.close();
    }
}
