/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.wf;

import com.castify.common.datatype.DurationSpec;

/** How the drops of a watch folder are detected. */
public class Drop {
    private DetectionStrategy detectionStrategy = DetectionStrategy.TOP_LEVEL;
    private DurationSpec coolOff = new DurationSpec(2000);

    public DetectionStrategy getDetectionStrategy() {
        return detectionStrategy;
    }

    public void setDetectionStrategy(DetectionStrategy pStrategy) {
        detectionStrategy = pStrategy;
    }

    /** @return the time a drop's files must all stay unchanged before the drop is sent (2 s unless set) */
    public DurationSpec getCoolOff() {
        return coolOff;
    }

    public void setCoolOff(DurationSpec pCoolOff) {
        coolOff = pCoolOff;
    }
}
