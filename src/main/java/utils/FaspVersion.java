/*
 * Maps FASP version text, such as the version found in a license, onto one of two supported
 * versions, each paired with the management identifier sent to a server that uses that version.
 * fromString tries an exact match on the version number first, then a loose textual match, and
 * falls back to DEFAULT.
 */
package utils;

/**
 * Contains an enumeration of the fasp versions the application supports
 */
public enum FaspVersion
{
    /**
     * The first argument is the version number and the second the management identifier, following
     * the constructor's parameter order rather than the order the fields are declared in.
     */
    FASP1("1", "FASPMGR 1"),
    FASP2("2", "FASPMGR 2");

    /**
     * Returned by fromString for null input and for any text that matches neither version.
     */
    public static final FaspVersion DEFAULT = FASP2;

    // The fasp id used for communication with the server with this version
    public String mgmtId;

    // The fasp version
    public String version;

    /**
     * Constructor
     */
    FaspVersion(String version, String mgmtId)
    {
        this.version = version;
        this.mgmtId = mgmtId;
    }

    /**
     * Get the fasp version from a string.
     *
     * @return the associated fasp version from a string
     */
    public static FaspVersion fromString(String version)
    {
        if (null == version)
        {
            return DEFAULT;
        }

        // An exact match on the bare number comes first, so "1" or "2" resolve without reaching
        // the looser tests below.
        for (FaspVersion v : values())
        {
            if (v.version.equals(version))
            {
                return v;
            }
        }

        // The loose match picks FASP1 for text naming "version 1" or starting with "1", so "1.3.2"
        // and also "10" give FASP1; since this test runs first, "2 (version 1)" also gives FASP1.
        if (version.contains("version 1") || version.startsWith("1"))
        {
            return FASP1;
        }
        else if (version.contains("version 2") || version.startsWith("2"))
        {
            return FASP2;
        }
        else
        {
            return DEFAULT;
        }
    }

    /**
     * @return the name of the FaspVersion to be displayed
     */
    public String toString()
    {
        // Displays only the version number, so FASP1 prints as "1" rather than its constant name.
        return version;
    }
}
