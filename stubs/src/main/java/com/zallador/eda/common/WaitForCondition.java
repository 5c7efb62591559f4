/*
 * Stand-in for the shared wait helper of the event platform, which is not available here.
 * Only the members that the watchdog code calls are present.
 */
package com.zallador.eda.common;

/**
 * A condition to poll for; {@link #wait(long, long, WaitForCondition)} checks it until it holds
 * or the timeout has passed.
 */
public abstract class WaitForCondition {

	/**
	 * @return true when the awaited condition holds
	 */
	public abstract boolean isWaitFinished();

	/**
	 * @return a text naming what is awaited
	 */
	public abstract String getDescription();

	/**
	 * Checks the condition every {@code millis} milliseconds until it holds or {@code timeout}
	 * milliseconds have passed.
	 *
	 * @return true when the condition held in time
	 */
	public static boolean wait(long millis, long timeout, WaitForCondition condition) {
		long end = System.currentTimeMillis() + timeout;
		while (!condition.isWaitFinished()) {
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return condition.isWaitFinished();
			}
		}
		return true;
	}
}
