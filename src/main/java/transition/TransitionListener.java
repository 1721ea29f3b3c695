/*
 * Callback that a TransitionRenderer invokes when a scroll or blend transition finishes.
 */
package transition;

public interface TransitionListener {
	void onFinished(TransitionRenderer renderer);
}
