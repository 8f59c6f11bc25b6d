/*
 * Stand-in for the Windows Azure SDK for Java (org.soyatec.windowsazure), which no registry
 * serves: only the members this program calls.
 */
package org.soyatec.windowsazure.blob.internal;

import org.soyatec.windowsazure.blob.ISharedAccessUrl;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * A shared access signature URL split into its parts; a new instance has none.
 */
public class SharedAccessUrl implements ISharedAccessUrl {

    private String mAccountName;
    private String mContainerName;
    private String mSignedString;
    private final Map<String, String> mFields = new HashMap<String, String>();

    public SharedAccessUrl() {
    }

    /**
     * @param pUrl the URL.
     * @return its parts.
     * @throws IllegalArgumentException when the URL does not parse or has no host.
     */
    public static SharedAccessUrl parse(String pUrl) {
        URI uri = URI.create(pUrl.trim());
        String host = uri.getHost();
        String query = uri.getRawQuery();
        if (host == null) {
            throw new IllegalArgumentException("Not a shared access URL: " + pUrl);
        }
        SharedAccessUrl result = new SharedAccessUrl();
        result.mAccountName = host.indexOf('.') > 0 ? host.substring(0, host.indexOf('.')) : host;
        String path = uri.getPath() == null ? "" : uri.getPath();
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        result.mContainerName = path.isEmpty() ? null : path.split("/")[0];
        result.mSignedString = query;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.mFields.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return result;
    }

    @Override
    public String getAccountName() {
        return mAccountName;
    }

    @Override
    public String getContainerName() {
        return mContainerName;
    }

    @Override
    public String getSignature() {
        return mFields.get("sig");
    }

    @Override
    public String getSignedExpiry() {
        return mFields.get("se");
    }

    @Override
    public String getSignedIdentifier() {
        return mFields.get("si");
    }

    @Override
    public String getSignedIp() {
        return mFields.get("sip");
    }

    @Override
    public String getSignedPermissions() {
        return mFields.get("sp");
    }

    @Override
    public String getSignedProtocol() {
        return mFields.get("spr");
    }

    @Override
    public String getSignedResource() {
        return mFields.get("sr");
    }

    @Override
    public String getSignedStart() {
        return mFields.get("st");
    }

    @Override
    public String getSignedString() {
        return mSignedString;
    }

    @Override
    public String getSignedVersion() {
        return mFields.get("sv");
    }
}
