/*
 * Default column counts for general, rate, integer and port text fields.
 */
package view;

public final class ViewConsts {
	public static final int DEF_FIELD_COL = 20;
	public static final int DEF_RATE_FIELD_COL = 5;
	public static final int DEF_INT_FIELD_COL = 8;
	public static final int DEF_PORT_FIELD_COL = 4;
}
