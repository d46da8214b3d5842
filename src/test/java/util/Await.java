package util;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

// Test helper: polls a condition until it holds, failing after 20 s.
public class Await {

	/**
	 * The condition is tested before each 20 ms sleep, so one that already holds returns at once;
	 * the deadline is checked only after a failed test.
	 */
	public static void until(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				fail("timed out waiting for " + what);
			pause(20);
		}
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
