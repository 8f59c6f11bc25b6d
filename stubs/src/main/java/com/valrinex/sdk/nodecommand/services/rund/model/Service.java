/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.rund.model;

import java.util.Date;

import com.valrinex.sdk.nodecommand.response.FileException;

/** A service of the node: its configuration and its state. */
public class Service {

    /** Builds a service that is not on the node yet (no id). */
    public static final class Builder {
        private Configuration mConfiguration;

        private Builder() {
        }

        public Builder withConfiguration(Configuration pConfiguration) {
            mConfiguration = pConfiguration;
            return this;
        }

        public Service build() {
            Service s = new Service();
            s.configuration = mConfiguration;
            return s;
        }
    }

    private String id;
    private Configuration configuration;
    private ServiceState state = ServiceState.NOT_RUNNING;
    private Date stateChangedAt = new Date();
    private FileException lastError;
    private Date lastErrorAt;

    public static Builder builder() {
        return new Builder();
    }

    /** @return the id the node gave the service, null before it is created */
    public String getId() {
        return id;
    }

    public void setId(String pId) {
        id = pId;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public ServiceState getState() {
        return state;
    }

    /** @return when the state last changed; never null */
    public Date getStateChangedAt() {
        return stateChangedAt;
    }

    /** Sets the state and the time it changed. */
    public void setState(ServiceState pState, Date pAt) {
        state = pState;
        stateChangedAt = pAt;
    }

    /** @return the last error of the service, or null */
    public FileException getLastError() {
        return lastError;
    }

    public Date getLastErrorAt() {
        return lastErrorAt;
    }

    /** Records an error of the service. */
    public void setLastError(FileException pError, Date pAt) {
        lastError = pError;
        lastErrorAt = pAt;
    }

    @Override
    public String toString() {
        return "Service [" + id + ", " + configuration + ", " + state + "]";
    }
}
