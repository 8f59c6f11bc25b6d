/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.files.request;

import java.util.ArrayList;
import java.util.List;

/** The path pairs of an upload or download to set up. */
public class TransferRequest {

    /** A source and its destination. */
    public static class Pair {
        private final String source;
        private final String destination;

        Pair(String pSource, String pDestination) {
            source = pSource;
            destination = pDestination;
        }

        public String getSource() {
            return source;
        }

        public String getDestination() {
            return destination;
        }
    }

    private final List<Pair> paths = new ArrayList<>();
    private String destination_root;
    private String source_root;

    public void addPath(String pSource, String pDestination) {
        paths.add(new Pair(pSource, pDestination));
    }

    public List<Pair> getPaths() {
        return paths;
    }

    public String getDestinationRoot() {
        return destination_root;
    }

    public void setDestinationRoot(String pDestinationRoot) {
        destination_root = pDestinationRoot;
    }

    public String getSourceRoot() {
        return source_root;
    }

    public void setSourceRoot(String pSourceRoot) {
        source_root = pSourceRoot;
    }
}
