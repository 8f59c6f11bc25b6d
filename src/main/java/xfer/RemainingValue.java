/*
 * Holds a remaining time in seconds together with its display text. Ordering is by seconds, so the
 * default of -1, shown as "-", sorts before any real time.
 */
package xfer;

import solrafen.frameworks.ui.util.TimeUtils;

public class RemainingValue implements Comparable<RemainingValue> {
    public static final String DEFAULT_DISPLAY_VALUE = "-";
    public long seconds = -1;
    public String displayValue = DEFAULT_DISPLAY_VALUE;
    
    public RemainingValue() {}
    
    public RemainingValue(long seconds) {
        this.seconds = seconds;
        this.displayValue = TimeUtils.timePeriodStringFromSeconds(this.seconds);
    }
    
    @Override
    public int compareTo(RemainingValue o) {
        return new Long(this.seconds).compareTo(o.seconds);
    }
    
    @Override
    public String toString() {
        return this.displayValue;
    }
}
