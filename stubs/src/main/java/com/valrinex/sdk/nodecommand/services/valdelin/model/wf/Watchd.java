/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.wf;

import com.castify.common.datatype.DurationSpec;

/** The watch service that reports the changes in a watch folder's source. */
public class Watchd {

    /** How the watch folder reaches its watch service. */
    public enum ConnectionType {
        NONE
    }

    /** A connection to the watch service. */
    public static class Connection {
        private ConnectionType type = ConnectionType.NONE;
        private Authentication authentication;

        public ConnectionType getType() {
            return type;
        }

        public Authentication getAuthentication() {
            return authentication;
        }

        public void setAuthentication(Authentication pAuthentication) {
            authentication = pAuthentication;
        }
    }

    private String identifier;
    private Connection connection = new Connection();
    private DurationSpec scanPeriod = new DurationSpec(1000);

    /** @return the identifier of the watch service used, or null for the default one */
    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String pIdentifier) {
        identifier = pIdentifier;
    }

    /** @return the connection to the watch service, or null for the default one */
    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection pConnection) {
        connection = pConnection;
    }

    /** @return how often the source folder is scanned (1 s unless set) */
    public DurationSpec getScanPeriod() {
        return scanPeriod;
    }

    public void setScanPeriod(DurationSpec pScanPeriod) {
        scanPeriod = pScanPeriod;
    }
}
