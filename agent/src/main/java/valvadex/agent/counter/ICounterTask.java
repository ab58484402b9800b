package valvadex.agent.counter;

/** What a custom task jar's Main-Class implements: the counter thread calls process() each cycle. */
public interface ICounterTask {
	/**
	 * Runs on the counter thread; a slow call delays the next cycle.
	 */
	void process();
}
