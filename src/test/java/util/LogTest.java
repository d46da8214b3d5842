/*
 * Redirects System.out and System.err into one buffer and logs while Log is active, inactive and
 * active again. It expects only the two lines logged while active, each ending in the platform
 * line separator.
 */
package util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LogTest {

	@Test
	public void setActiveFalseSilencesLogMessage() {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		System.setErr(new PrintStream(printed, true));
		try {
			Log.logMessage(Log.LogType.INFO, "on by default");
			Log.setActive(false);
			Log.logMessage(Log.LogType.INFO, "silenced info");
			Log.logMessage(Log.LogType.ERROR, "silenced error");
			Log.setActive(true);
			Log.logMessage(Log.LogType.ERROR, "on again");
		} finally {
			// Restored in finally, so a failing Log call does not leave later tests writing into
			// the buffer.
			System.setOut(out);
			System.setErr(err);
		}
		assertEquals("on by default" + System.lineSeparator() + "on again" + System.lineSeparator(), printed.toString());
	}
}
