/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.rund.model;

import com.valrinex.sdk.nodecommand.services.rund.ServiceType;

/** What a service is: its type, the user it runs as, and whether it should run. */
public class Configuration {

    /** Builds a configuration. */
    public static final class Builder {
        private final Configuration mConfiguration = new Configuration();

        private Builder() {
        }

        public Builder withType(ServiceType pType) {
            mConfiguration.type = pType;
            return this;
        }

        public Builder withRunAs(RunAs pRunAs) {
            mConfiguration.run_as = pRunAs;
            return this;
        }

        public Builder setEnabled(boolean pEnabled) {
            mConfiguration.enabled = pEnabled;
            return this;
        }

        public Configuration build() {
            return mConfiguration;
        }
    }

    private ServiceType type;
    private RunAs run_as;
    private boolean enabled;

    public static Builder builder() {
        return new Builder();
    }

    public ServiceType getType() {
        return type;
    }

    public void setType(ServiceType pType) {
        type = pType;
    }

    /** @return the user the service runs as, or null */
    public RunAs getRunAs() {
        return run_as;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean pEnabled) {
        enabled = pEnabled;
    }

    @Override
    public String toString() {
        return "Configuration [" + type + ", " + run_as + ", enabled=" + enabled + "]";
    }
}
