/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.wf;

/** How the drops of a watch folder are detected. */
public class Drop {
    private DetectionStrategy detectionStrategy = DetectionStrategy.TOP_LEVEL;

    public DetectionStrategy getDetectionStrategy() {
        return detectionStrategy;
    }

    public void setDetectionStrategy(DetectionStrategy pStrategy) {
        detectionStrategy = pStrategy;
    }
}
