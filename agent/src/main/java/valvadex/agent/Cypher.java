package valvadex.agent;

/** Holds the security key of the access key. */
public class Cypher {
	public byte[] key;
	public int offset;

	public Cypher(byte[] key, int offset) {
		// Keeps the given array itself, not a copy.
		this.key = key;
		this.offset = offset;
	}
}
