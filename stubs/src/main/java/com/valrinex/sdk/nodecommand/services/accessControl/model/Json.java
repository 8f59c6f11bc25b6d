/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.accessControl.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** The JSON form of policies, as the node reads and writes them. */
public final class Json {

    private Json() {
    }

    /** @return a Gson that reads and writes policies and statements */
    public static Gson createGson(boolean pPrettyPrint) {
        GsonBuilder b = new GsonBuilder().disableHtmlEscaping();
        if (pPrettyPrint) {
            b.setPrettyPrinting();
        }
        return b.create();
    }
}
