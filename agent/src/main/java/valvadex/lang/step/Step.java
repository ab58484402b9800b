/*
 * Base record of a profile step: its index, its parent index (-1 until set) and two timings.
 */
package valvadex.lang.step;

public class Step {
	public int index;
	public int parent = -1;
	public int start_time;
	public int elapsed;
}
