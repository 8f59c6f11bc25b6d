/*
 * Parses a license text into a License holding account, license number, rate, operating system,
 * FASP version and expiration date, and keeps a shared License for the local machine. parseLicense
 * finds each field by searching for its label and cutting up to the next delimiter; each search
 * starts where the previous field ended, so the fields must appear in the order version, system,
 * rate, account number, license number and expiration date. Any parse failure sets the error flag
 * and keeps the fields read before it.
 */
package utils;

import solrafen.frameworks.util.ConversionUtils;
import solrafen.frameworks.util.MiscUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the local license information
 */
public class LicenseManager
{
    /**
     * Class to hold license information
     */
    public static class License
    {
        /**
         * These defaults remain in place for every field the parser does not reach, so a License
         * with error set may mix parsed values and defaults.
         */
        public int account = -1; // The account number
        public boolean error = false; // Set to true if there is an error parsing the license
        public String expiration = ""; // The expiration date
        public int license = -1; // The license number
        public MiscUtils.Os os = MiscUtils.Os.WINDOWS; // The operating system
        public int rate = -1; // The rate (ex: "100 Mbps") in mbps
        public FaspVersion version = FaspVersion.FASP2; // The FASP Version (See FaspVersion.java)
        public String versionString = ""; // The version text found in the license
    }

    // The license of the local machine
    public static License localLicense = new License();
    /**
     * The logger for this class
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(LicenseManager.class);

    /**
     * Parses a license text and fill a License object with the values
     *
     * @param licenseString The license text
     * @return a License object with the data in the licenseString
     */
    public static License parseLicense(String licenseString)
    {
        // A new License is built on every call; localLicense is never assigned by this method.
        License license = new License();

        // Empty input is reported through the error flag rather than by throwing.
        if ((licenseString == null) || (licenseString.length() == 0))
        {
            LOGGER.debug("licenseString argument is null or empty");
            license.error = true;
            return license;
        }

        try
        {
            int index1;
            int index2;

            // Version
            index1 = licenseString.indexOf("version ");
            // Skips past the label so the value starts right after it; the version runs to the end
            // of that line.
            index1 += "version ".length();
            index2 = licenseString.indexOf("\n", index1);
            license.versionString = licenseString.substring(index1, index2).trim();
            // The raw text stays in versionString for display, while the mapped enum goes into
            // version.
            license.version = FaspVersion.fromString(license.versionString);

            // OS
            index1 = licenseString.indexOf("ystem: ", index2); // First letter left out so "System: " and "system: " both match
            // The label is searched without its first letter, so both capitalisations match, and
            // the search starts after the version line.
            index1 += "ystem: ".length();
            index2 = licenseString.indexOf("\n", index1);
            license.os = MiscUtils.Os.fromString(licenseString.substring(index1, index2).trim());

            // Rate
            index1 = licenseString.indexOf("rate=", index2);
            // The rate runs to the next comma.
            index1 += "rate=".length();
            index2 = licenseString.indexOf(",", index1);
            String temp = licenseString.substring(index1, index2).trim();
            // Any text containing "unlimited" maps to -1, the same value as the default.
            if (temp.contains("unlimited"))
            {
                license.rate = -1; // -1 is used to identify an unlimited rate
            }
            else
            {
                // Only the part before the first space is converted, so "100 Mbps" gives 100; a
                // value with no space makes substring(0, -1) throw, which marks the license as an
                // error.
                license.rate = ConversionUtils.intFromString(temp.substring(0, temp.indexOf(" ")), -1, true);
            }

            // Account Number
            index1 = licenseString.indexOf("account no.=", index2);
            index1 += "account no.=".length();
            index2 = licenseString.indexOf(",", index1);
            // The account number runs up to the next comma after its label.
            license.account = ConversionUtils.intFromString(licenseString.substring(index1, index2).trim(), -1, true);

            // License Number
            index1 = licenseString.indexOf("license no.=", index2);
            index1 += "license no.=".length();
            // The license number ends at the next period, or at the end of the text when no period
            // follows.
            index2 = licenseString.indexOf(".", index1);
            if (index2 == -1)
            {
                index2 = licenseString.length();
            }
            license.license = ConversionUtils.intFromString(licenseString.substring(index1, index2).trim(), -1, true);

            // Expiration Date
            index1 = licenseString.indexOf("xpiration date: ", index2);
            // The expiration date is the only optional field: when its label is absent, expiration
            // stays an empty string and no error is set.
            if (index1 != -1)
            {
                index1 += "xpiration date: ".length();
                // Everything from the label to the end of the text is taken as the date.
                index2 = licenseString.length();
                license.expiration = licenseString.substring(index1, index2).trim();
            }
        }
        catch (Exception e)
        {
            // Any runtime failure, such as a missing delimiter making substring throw, is logged
            // and turned into the error flag, so this method does not throw.
            LOGGER.warn(e.getLocalizedMessage());
            license.error = true;
        }

        // Logged whether or not parsing succeeded, so the output shows the defaults for any field
        // that was not reached.
        LOGGER.debug("License loaded: " + "Account No.=" + license.account + " | " +
                     "Expiration Date=" +
                     license.expiration +
                     " | " +
                     "License No.=" +
                     license.license +
                     " | " +
                     "OS=" + license.os + " | " + "Max Rate=" +
                     license.rate +
                     " | " + "Version=" +
                     license.versionString + " (fasp " +
                     license.version + ")");
        return license;
    }
}
