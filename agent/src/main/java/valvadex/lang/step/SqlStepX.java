/*
 * A Step with the extra fields hash, xtype, p2, pcrc, dbc and error.
 */
package valvadex.lang.step;

public class SqlStepX extends Step {
	public int hash;
	public byte xtype;
	public byte[] p2;
	public byte pcrc;
	public int dbc;
	public long error;
}
