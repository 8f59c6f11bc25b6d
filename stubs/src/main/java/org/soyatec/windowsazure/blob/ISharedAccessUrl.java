/*
 * Stand-in for the Windows Azure SDK for Java (org.soyatec.windowsazure), which no registry
 * serves: only the members this program calls.
 */
package org.soyatec.windowsazure.blob;

/**
 * A parsed shared access signature URL:
 * <code>https://account.blob.core.windows.net/container[/blob]?sv=..&amp;sr=..&amp;se=..&amp;sp=..&amp;sig=..</code>.
 * Field values are returned as written in the URL (still URL-encoded); <code>null</code> when
 * absent.
 */
public interface ISharedAccessUrl {

    /** First label of the host. */
    String getAccountName();

    /** First segment of the path. */
    String getContainerName();

    /** sig */
    String getSignature();

    /** se */
    String getSignedExpiry();

    /** si */
    String getSignedIdentifier();

    /** sip */
    String getSignedIp();

    /** sp */
    String getSignedPermissions();

    /** spr */
    String getSignedProtocol();

    /** sr */
    String getSignedResource();

    /** st */
    String getSignedStart();

    /** The whole query (the signature with its fields), as written in the URL. */
    String getSignedString();

    /** sv */
    String getSignedVersion();
}
