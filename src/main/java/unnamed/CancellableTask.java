/*
 * A Runnable whose callers can later ask whether it was cancelled.
 */
package unnamed;

public interface CancellableTask extends Runnable {
	public abstract boolean isCancelled();
}
