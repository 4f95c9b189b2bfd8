/*
 * Tests the container log: which areas are written, how disable and reenable nest, the line
 * formats, stack traces and LogOutputStream. onContainer runs a task on a new container's action
 * thread after pointing that container's log at the out buffer. restore turns every area off and
 * resets the server after each test.
 */
package blues;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 8 and 9: the container log */
class LogTest
{
	ByteArrayOutputStream out = new ByteArrayOutputStream();

	@AfterEach
	void restore()
	{
		for (int area = 0; area < Log.LOG_MAX; ++area)
			Log.setEnabled(area, false);
		Server.close();
		Server.reset();
	}

	/** Run on a thread of a new container whose log writes to out */
	void onContainer(Callable<Object> task) throws Exception
	{
		Container c = Server.getContainer(Server.createContainer());
		c.actionThreads.submit(() -> {
			// Log.getInstance here gives the log of the container that runs the task, so only
			// writes made on container threads reach out; the line the test thread logs afterwards
			// does not.
			Log.getInstance().setOut(new PrintStream(out, true));
			return task.call();
		}).get(10, TimeUnit.SECONDS);
	}

	List<String> lines()
	{ return out.toString().lines().toList(); }

	@Test
	void containerLogWritesEnabledAreas() throws Exception
	{
		Log.setEnabled(Log.LOG_FILE, true);
		Log.setEnabled(Log.LOG_LIBBLURAY, true);
		Log.setEnabled(Log.LOG_TODO, true);
		onContainer(() -> {
			Log.log(Log.LOG_FILE, "one");
			Log.log(Log.LOG_NET, "area off");
			Log log = Log.getInstance();
			// Two disables need two reenables: after the first reenable logging is still off, so
			// "still disabled" is not written.
			log.disable();
			log.disable();
			log.reenable();
			Log.log(Log.LOG_FILE, "still disabled");
			log.reenable();
			// The inner newline becomes a space and the trailing one is dropped, giving "FILE: a
			// b".
			Log.logLF(0, Log.LOG_FILE, "a\nb\n");
			// The expected line is "LIBB: ERR func reason:5": the function comes first, then the
			// reason and the number.
			Log.logN(true, "reason", 5, "func");
			Log.unimplemented();
			assertThrows(RuntimeException.class, () -> Log.fatal("bad"));
			// Nothing is written after close, so "closed" never appears and the count stays at
			// five lines.
			log.close();
			Log.log(Log.LOG_FILE, "closed");
			return null;
		});
		Log.log(Log.LOG_FILE, "outside containers");

		List<String> lines = lines();
		assertEquals(List.of("FILE: one", "FILE: a b", "LIBB: ERR func reason:5"), lines.subList(0, 3));
		// unimplemented and fatal trace the stack although LOG_STACK is off
		assertTrue(lines.get(3).startsWith("TODO: unimplemented @ "), lines.get(3));
		assertTrue(lines.get(4).startsWith("TODO: fatal error: bad @ "), lines.get(4));
		assertEquals(5, lines.size());
	}

	@Test
	void stackAreaAddsAtMostFourFrames() throws Exception
	{
		Log.enableAll();
		onContainer(() -> { Log.log(Log.LOG_NET, "x"); return null; });
		String line = lines().get(0);
		assertTrue(line.startsWith(" NET: x @ "), line);
		// Removing the first ten characters, " NET: x @ ", leaves the frames, and splitting them
		// on spaces gives at most four parts.
		assertTrue(line.substring(10).split(" ").length <= 4, line);
	}

	@Test
	void logOutputStreamLogsEachLine() throws Exception
	{
		Log.setEnabled(Log.LOG_OUT, true);
		onContainer(() -> {
			LogOutputStream los = new LogOutputStream(Log.LOG_OUT);
			// The trailing "cd" has no newline, so it waits until 'e' and '\n' complete the line
			// "cde".
			los.write("ab\ncd".getBytes());
			los.write('e');
			los.write('\n');
			return null;
		});
		assertEquals(List.of("SOUT: ab", "SOUT: cde"), lines());
	}
}
