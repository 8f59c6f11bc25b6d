/*
 * Immutable completed/total file count with precomputed display text, ordered by size. A count of
 * -1 means unknown: the no-arg form shows "-", the one-arg form shows only the completed count.
 */
package xfer;

public class FileCountValue implements Comparable<FileCountValue> {

	public static final String DEFAULT_DISPLAY_VALUE = "-";

	private final String displayValue;

	private final int completed;

	private final int total;

	public FileCountValue() {
		this.completed = -1;
		this.total = -1;
		this.displayValue = DEFAULT_DISPLAY_VALUE;
	}

	public FileCountValue(int completed) {
		this.completed = completed;
		this.total = -1;
		this.displayValue = String.valueOf(completed);
	}

	public FileCountValue(int completed, int total) {
		this.completed = completed;
		this.total = total;
		// A total of 0 shows just the completed number, so (3, 0) gives "3"; otherwise the message
		// key formats both numbers, as for (3, 10).
		this.displayValue = total == 0 ? String.valueOf(completed) : Messages.getMessage(
				"FileCountValue.completed-on-total", Integer.valueOf(completed), Integer.valueOf(total));
	}

	public int compareTo(FileCountValue o) {
		// Sorts by total when it is not negative, else by completed; (5, -1) therefore ranks below
		// (2, 10).
		return new Integer(total >= 0 ? total : completed)
				.compareTo(Integer.valueOf(o.total >= 0 ? o.total : o.completed));
	}

	public int getCompleted() {
		return completed;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public int getTotal() {
		return total;
	}

	@Override
	public String toString() {
		return displayValue;
	}
}
