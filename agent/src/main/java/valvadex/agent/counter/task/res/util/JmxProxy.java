/*
 * Interface of five getters for CPU, process CPU, memory, memory total and swap.
 */
package valvadex.agent.counter.task.res.util;

public interface JmxProxy {
	float cpu();

	float processCpu();

	float mem();

	long memUseTotal();

	float swap();
}
