/*
 * Stand-in for the maker's common library (com.castify.common.net.http), which no registry
 * serves: only the members this program calls.
 */
package com.castify.common.net.http;

import java.io.IOException;
import java.io.OutputStream;

import com.sun.net.httpserver.HttpExchange;

/**
 * The answer to a request: set the status and content type, send the header, then write the body
 * to the output stream (sent in chunks; the daemon ends it after the handler returns).
 */
public class Response {

    private final HttpExchange mExchange;
    private int mStatus = 200;
    private boolean mHeaderSent;

    Response(HttpExchange pExchange) {
        mExchange = pExchange;
    }

    public void setStatus(int pStatus) {
        mStatus = pStatus;
    }

    public void setContentType(String pType) {
        mExchange.getResponseHeaders().set("Content-Type", pType);
    }

    /** Sends the status line and headers; the body follows on {@link #getOutputStream()}. */
    public void sendHeader() throws IOException {
        if (!mHeaderSent) {
            mHeaderSent = true;
            mExchange.sendResponseHeaders(mStatus, 0);
        }
    }

    boolean isHeaderSent() {
        return mHeaderSent;
    }

    /** @return the body stream; the header is sent first if it was not yet. */
    public OutputStream getOutputStream() throws IOException {
        sendHeader();
        return mExchange.getResponseBody();
    }
}
