/*
 * Immutable pair of bytes written and optional total size, with display text computed once in the
 * constructor; -1 marks a missing field.
 */
package xfer;

import solrafen.frameworks.util.PrintUtils;

public class SizeValue implements Comparable<SizeValue> {
    public static final String DEFAULT_DISPLAY_VALUE = "-";
    private final long written;
    private final long size;
    private final String displayValue;
    
    public SizeValue() {
        this.written = -1;
        this.size = -1;
        this.displayValue = DEFAULT_DISPLAY_VALUE;
    }
    
    public SizeValue(long written) {
        this.written = written;
        this.size = -1;
        this.displayValue = PrintUtils.stringFromSize(written);
    }
    
    public SizeValue(long written, long size) {
        this.written = written;
        this.size = size;
        this.displayValue = PrintUtils.stringFromSizeFraction(written, size);
    }
    
    @Override
    public int compareTo(SizeValue o) {
        // Sorts by total size when it is known, otherwise by bytes written, so 50 of 200 sorts
        // before a bare 300.
        return new Long(this.size >= 0 ? this.size : this.written).compareTo(
                o.size >= 0 ? o.size : o.written);
    }

    public String getDisplayValue() {
        return this.displayValue;
    }
    
    public int getProgressPct() {
        if (this.size == 0) return 0;
        // The product is formed in long before dividing: 50 of 200 gives 25. A zero size returns 0
        // instead of dividing by zero.
        return (int)(this.written * 100 / this.size);
    }
    
    public long getSize() {
        return this.size;
    }

    public long getWritten() {
        return this.written;
    }

    @Override
    public String toString() {
        return this.displayValue;
    }
}
