/*
 * Rate value with display text, ordered by its raw number.
 */
package xfer;

import solrafen.frameworks.util.PrintUtils;

public class SpeedValue implements Comparable<SpeedValue> {
    public static final String DEFAULT_DISPLAY_VALUE = "-";
    public long bps = 0;
    public String displayValue = DEFAULT_DISPLAY_VALUE;
    
    public SpeedValue() {}
    
    public SpeedValue(long bps) {
        this.bps = bps;
        // Only a positive rate is formatted. Zero or a negative value keeps the "-" placeholder
        // but still sorts by its number.
        if (this.bps > 0) {
            this.displayValue = PrintUtils.stringFromRate(this.bps);
        }
    }
    
    @Override
    public int compareTo(SpeedValue o) {
        return new Long(this.bps).compareTo(o.bps);
    }
    
    @Override
    public String toString() {
        return this.displayValue;
    }
}
