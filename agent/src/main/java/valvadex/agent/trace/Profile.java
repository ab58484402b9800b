package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.List;

import valvadex.lang.step.MethodStep;
import valvadex.lang.step.Step;

/** The steps of a transaction in the order they began; a step's parent is the last method step still open. */
public class Profile {
	private List<Step> steps = new ArrayList<Step>();
	private List<Step> open = new ArrayList<Step>();

	public synchronized void push(Step step) {
		// The index is the step's position in steps, which the report uses to walk up parents.
		step.index = steps.size();
		step.parent = open.isEmpty() ? -1 : open.get(open.size() - 1).index;
		steps.add(step);
		if (step instanceof MethodStep) {
			open.add(step);
		}
	}

	public synchronized void pop(Step step) {
		// Removes this step wherever it sits, so an out-of-order pop closes only that step.
		open.remove(step);
	}

	public synchronized List<Step> getSteps() {
		return new ArrayList<Step>(steps);
	}
}
