import ilog.license.JlmKey;
import ilog.license.JlmRegistry;
import ilog.license.JlmUtilities;

import java.util.ArrayList;

/**
 * Prints the valid license keys, the evaluation days left and the result of
 * a license check for a module and version given on the command line.
 */
public class LicenseInfo {
    /** The release date of this program, yyyymmdd. */
    private static final int RELEASE_DATE = 20261201;

    /**
     * Needs a module and a version; a version that is not a number makes parseDouble throw
     * NumberFormatException.
     */
    public static void main(String[] args) {
        if (args.length < 2) {
            System.out.println("usage: java -Dilog.license.keys=<keys file> -cp target/classes"
                    + " examples/LicenseInfo.java <module> <version>");
            System.exit(1);
        }
        JlmKey[] keys = JlmUtilities.getAllValidKeys();
        System.out.println("valid keys:" + (keys.length == 0 ? " none" : ""));
        for (JlmKey key : keys) {
            System.out.println(key);
        }
        System.out.println("evaluation days left: " + JlmUtilities.getEvalDaysLeft());
        // The empty option list turns every option off, so RELEASE_DATE plays no part and a
        // matching key may print its banner.
        System.out.println(JlmRegistry.checkLicense(args[0], Double.parseDouble(args[1]), RELEASE_DATE, false,
                new ArrayList()));
    }
}
