/*
 * A mutable box holding a single byte.
 */
package valvadex.lang.ref;

public class BYTE {
	public byte value;
}
