/*
 * Stores error texts, made of the exception class name, a colon and the message, under an id, and
 * counts how often each id occurs; TraceMain.report reads the texts back.
 */
package valvadex.agent.stat;

import java.util.HashMap;
import java.util.Map;

import valvadex.util.HashUtil;

/** Errors by id (the hash of their text), counted. */
public class StatError {
	private static StatError instance = new StatError();

	public final static StatError getInstance() {
		return instance;
	}

	private Map<Long, String> texts = new HashMap<Long, String>();
	private Map<Long, Integer> counts = new HashMap<Long, Integer>();

	public synchronized long addError(ErrorArg arg) {
		String text = arg.exception.getClass().getName() + ": " + arg.message;
		// The 32-bit hash fills the low bits and bit 32 is set, so an id is never 0, which report
		// reads as no error. Example: hash -1 gives 0x1ffffffff.
		long id = HashUtil.hash(text) & 0xffffffffL | 1L << 32;
		texts.put(id, text);
		counts.merge(id, 1, Integer::sum);
		return id;
	}

	public synchronized String getText(long id) {
		return texts.get(id);
	}
}
