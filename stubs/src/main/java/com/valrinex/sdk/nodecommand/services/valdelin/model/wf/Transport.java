/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.wf;

/** How the files of a watch folder are sent to its target. */
public class Transport {
    private final Regular regular = new Regular();
    private final GrowingFile growingFile = new GrowingFile();
    private final ErrorHandling errorHandling = new ErrorHandling();
    private String proxy;
    private String token;
    private String cookie;
    private String tagsAsString;

    public Regular getRegular() {
        return regular;
    }

    public GrowingFile getGrowingFile() {
        return growingFile;
    }

    public ErrorHandling getErrorHandling() {
        return errorHandling;
    }

    /** @return the proxy URL of the transfers (dnat:// or dnats://), or null */
    public String getProxy() {
        return proxy;
    }

    public void setProxy(String pProxy) {
        proxy = pProxy;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String pToken) {
        token = pToken;
    }

    /** @return the text added to the cookie of the transfers, or null */
    public String getCookie() {
        return cookie;
    }

    public void setCookie(String pCookie) {
        cookie = pCookie;
    }

    /** @return the tags of the transfers as JSON object text, or null */
    public String getTagsAsString() {
        return tagsAsString;
    }

    public void setTagsAsString(String pTags) {
        tagsAsString = pTags;
    }
}
