/*
 * Choices for how a transfer name is produced. Each shows a localized description that is looked
 * up once when the enum loads; DEFAULT is AUTO.
 */
package xfer;

public enum XferNameE {

	AUTO(Messages.getString("XferNameE.generate-auto.desrc")),
	PREFIX(Messages.getString("XferNameE.generate-auto-plus-prefix.desrc")),
	SPECIFY(Messages.getString("XferNameE.specify.desrc"));
	
	public static final XferNameE DEFAULT = AUTO;
	private String description;
	
	private XferNameE(String description) {
		this.description = description;
	}
	
	public String toString() {
		return description;
	}
	
}
