/**
 * Times milliseconds from start(), and sleepUntilElapsed sleeps only for what remains of the given
 * period, ignoring interruption.
 */
public final class Stopwatch {

	private long startTime;

	public final void start() {
		startTime = System.currentTimeMillis();
	}
		
	public final int elapsedMillis() {
		return (int)(System.currentTimeMillis() - startTime);
	}

	public final void sleepUntilElapsed(long millis) {
		millis -= elapsedMillis();
		if (millis > 0)
			try {
				Thread.sleep(millis);
			} catch (Exception e) {
				// Ignored
			}
	}

}
