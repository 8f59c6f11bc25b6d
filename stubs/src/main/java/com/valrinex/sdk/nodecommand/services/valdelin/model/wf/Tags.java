/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.wf;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The tags given to the transfers of a watch folder: a JSON object. */
public final class Tags {
    private final JsonObject mTags;

    private Tags(JsonObject pTags) {
        mTags = pTags;
    }

    /**
     * @return the tags of the JSON object text; blank text gives no tags
     * @throws IllegalArgumentException when the text is not a JSON object
     */
    public static Tags createTags(String pText) {
        if (pText == null || pText.trim().isEmpty()) {
            return new Tags(new JsonObject());
        }
        try {
            return new Tags(JsonParser.parseString(pText).getAsJsonObject());
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Tags must be a JSON object: " + pText, e);
        }
    }

    @Override
    public String toString() {
        return mTags.toString();
    }
}
