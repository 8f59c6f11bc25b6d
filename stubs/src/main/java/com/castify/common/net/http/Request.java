/*
 * Stand-in for the maker's common library (com.castify.common.net.http), which no registry
 * serves: only the members this program calls.
 */
package com.castify.common.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/** A request to an {@link HttpDaemon}: its query (or form) parameters. */
public class Request {

    private final Map<String, String> mParameters = new HashMap<String, String>();

    Request(HttpExchange pExchange) throws IOException {
        addParameters(pExchange.getRequestURI().getRawQuery());
        String type = pExchange.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equalsIgnoreCase(pExchange.getRequestMethod()) && type != null
                && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            try (InputStream in = pExchange.getRequestBody()) {
                addParameters(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    private void addParameters(String pEncoded) throws UnsupportedEncodingException {
        if (pEncoded == null || pEncoded.isEmpty()) {
            return;
        }
        for (String pair : pEncoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = (eq < 0) ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!mParameters.containsKey(name)) {
                mParameters.put(name, value);
            }
        }
    }

    /** @return the first value of the query (or form) parameter pName, or null. */
    public String getParameter(String pName) {
        return mParameters.get(pName);
    }
}
