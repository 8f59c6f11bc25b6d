/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.state;

import com.valrinex.sdk.nodecommand.local.NodeJson;

/** Health of a watch folder and of its parts, with its statistics. */
public class WatchFolderState {

    /** The parts of a watch folder: its daemon, the watch on its source and its transport. */
    public static class Components {
        private Component watchfolderd = new Component();
        private Component watch = new Component();
        private Transport transport = new Transport();

        public Component getWatchfolderd() {
            return watchfolderd;
        }

        public Component getWatch() {
            return watch;
        }

        public Transport getTransport() {
            return transport;
        }
    }

    private HealthState state = HealthState.UNKNOWN;
    private Components components = new Components();
    private Statistics statistics = new Statistics();

    public HealthState getState() {
        return state;
    }

    public void setState(HealthState pState) {
        state = pState;
    }

    public Components getComponents() {
        return components;
    }

    public Statistics getStatistics() {
        return statistics;
    }

    @Override
    public boolean equals(Object pOther) {
        return NodeJson.same(this, pOther);
    }

    @Override
    public int hashCode() {
        return NodeJson.hash(this);
    }

    @Override
    public String toString() {
        return NodeJson.text(this);
    }
}
