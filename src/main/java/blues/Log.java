package blues;

import java.io.PrintStream;
import java.util.Arrays;

/** Log and error messages */
public class Log
{
	// Regular log areas
	public static final int LOG_ALL = 0;
	public static final int LOG_ERROR = 1;
	public static final int LOG_OUTPUT = 2;
	public static final int LOG_STACK = 3;

	public static final int LOG_PSR = 4;
	public static final int LOG_GPR = 5;
	public static final int LOG_SYS = 6;
	public static final int LOG_FILE = 7;
	public static final int LOG_LIBBLURAY = 8;
	public static final int LOG_EXCEPTIONS = 9;
	public static final int LOG_JAIL = 10;

	public static final int LOG_OUT = 11;
	public static final int LOG_ERR = 12;
	public static final int LOG_NET = 13;
	
	public static final int LOG_REFLECT = 14;
	public static final int LOG_CLASSLOAD = 15;
	public static final int LOG_OBJECTSTREAM = 16;
	public static final int LOG_AWT = 17;

	// work in progress
	public static final int LOG_TODO = 18;
	
	// call monitor log
	public static final int LOG_CALL = 19;

	// HDMV misc area
	public static final int LOG_HDMV = 20;

	public static final int LOG_MAX = 21;

	// Log area names
	private static final String[] logNames = 
		{
			" ERR:"
			, " OUT:"
			, " STK:"
			, " PSR:"
			, " GPR:"
			, " SYS:"
			, "FILE:"
			, "LIBB:"
			, "XCPT:"
			, "JAIL:"
			, "SOUT:"
			, "SERR:"
			, " NET:"
			, "REFL:"
			, "CLDR:"
			, "OSTR:"
			, " AWT:"
			, "TODO:"
			, "CALL:"
			, "HDMV:"
		};
	
	/** Flag forcing stack trace output regardless of LOG_STACK */
	private static final int FRAME_ALWAYS = 0x8000;

	// log areas controlled bit masks
	private static boolean[] mask = new boolean[LOG_MAX];

	/** currently active log disable counter */
	private int disabledCounter = 0;

	/** Maximum number of stack frames printed */
	private static final int MAX_FRAMES_COUNT = 4;

	private PrintStream out = null;

	public static Log getInstance()
	{
		Container my = Container.my();
		if (null == my)
			return null;

		return my.log;
	}

	/** Check if specified log area is enabled */
	public static boolean enabled(int area)
	{
		// Only the upper bound is checked; a negative area throws from the array access.
		// mask[LOG_ALL] turns on every area.
		if (area >= LOG_MAX)
			throw new java.lang.IllegalArgumentException();

		if (mask[LOG_ALL] || mask[area])
			return true;

		return false;
	}

	synchronized public void setOut(PrintStream out)
	{ this.out = out; }

	/** Close the current log; future logs are dropped until a new output is set */
	synchronized public void close()
	{
		if (out != null)
		{
			out.flush();
			// System.out is flushed but never closed. Afterwards out is null, and log0 drops every
			// message until setOut is called.
			if (!out.equals(System.out))
				out.close();
			out = null;
		}
	}

	/** Increase log disable counter */
	synchronized public void disable()
	{ ++disabledCounter; }

	/** Decrease log disable counter */
	synchronized public void reenable()
	{ --disabledCounter; }

	/** Answers true if log is currently disabled */
	public boolean disabled()
	{ return disabledCounter > 0; }

	synchronized public static void setEnabled(int area, boolean enable)
	{
		if (area >= LOG_MAX)
			throw new java.lang.IllegalArgumentException();

		mask[area] = enable;
	}
	
	synchronized static public void enableAll()
	{
		Arrays.fill(mask, true);
	}
	
	synchronized static public void log(int logArea, String message)
	{
		if (!enabled(logArea))
			return;

		// skip one more frame as current frame is from this method
		String[] msg = {message};
		// Passing -1 suppresses the stack trace when LOG_STACK is off.
		log(mask[LOG_STACK] ? 1 : -1, logArea, msg);
	}

	synchronized static public void log(int skipFrames, int logArea, String message)
	{
		if (!enabled(logArea))
			return;

		String[] msg = {message};
		// log0 applies LOG_STACK itself and keeps FRAME_ALWAYS in force
		log(skipFrames, logArea, msg);
	}

	/**
	 * A single trailing LF is dropped and any other LF becomes a space, so "a\nb\n" is logged as
	 * "a b".
	 */
	synchronized static public void logLF(int skipFrames, int logArea, String message)
	{
		if (!enabled(logArea))
			return;

		// drop last LF
		if (message.length() > 0 && message.charAt(message.length() - 1) == '\n')
			message = message.substring(0, message.length() - 1);

		// replace the others with spaces
		String m = message.replace('\n', ' ');
		
		String[] msg = {m};
		log(mask[LOG_STACK] ? skipFrames : -1, logArea, msg);
	}
	
	synchronized static public void logN(boolean error, String reason, int value, String func)
	{
		if (!enabled(LOG_LIBBLURAY))
			return;

		StringBuffer str = new StringBuffer(func.length() + reason.length() + 32);
		if (error)
			str.append("ERR ");
		str.append(func);
		str.append(" ");
		str.append(reason);
		str.append(":");
		str.append(Integer.toString(value));
		
		// The output reads "ERR func reason:value", with the "ERR " prefix only when error is set.
		log(4, LOG_LIBBLURAY, str.toString());
	}
	
	synchronized static public void log(int logArea, String... message)
	{
		log(mask[LOG_STACK] ? 1 : -1, logArea, message);
	}

	synchronized static public void log(int skipFrames, int logArea, String... message)
	{
		if (!enabled(logArea))
			return;

		// Logs from threads outside any container are dropped, because there is no container log
		// to write to.
		Log log = getInstance();
		if (null != log)
			log.log0(skipFrames, logArea, message);
	}

	synchronized void log0(int skipFrames, int logArea, String... messages)
	{
		// Disable and reenable calls nest; logging resumes only when every disable has been
		// matched.
		if (disabled())
			return;

		if (null == out)
			return;

		int messagesLength = 0;
		for (int i = 0; i < messages.length; ++i)
		{
			if (messages[i] != null)
				messagesLength += messages[i].length();
			else
				messagesLength += 7;
		}

		StringBuffer str = new StringBuffer(130 + messagesLength);

		// logNames[i] names area i+1. LOG_ALL has no entry, so areas reaching here must be 1 to
		// LOG_MAX-1.
		str.append(logNames[logArea-1]);
		str.append(' ');

		for (int i = 0; i < messages.length; ++i)
			if (messages[i] != null)
				str.append(messages[i]);
			else
				str.append("<null>");

		boolean stack = mask[LOG_STACK];

		// FRAME_ALWAYS forces a trace and is removed before use, so FRAME_ALWAYS+1 prints the
		// trace skipping one extra frame. A negative skipFrames always suppresses the trace.
		if ((skipFrames & FRAME_ALWAYS) != 0 && skipFrames >= 0)
		{
			stack = true;
			skipFrames -= FRAME_ALWAYS;
		}

		if (stack && skipFrames >= 0)
		{
			// don't trace more than MAX_FRAMES_COUNT
			StackTraceElement[] trace = Thread.currentThread().getStackTrace();

			// trace stack of current thread, skipping own frames
			int start = 2+skipFrames;
			// If start lies past the end of the trace, maxc is not positive and no frames are
			// printed.
			int maxc = trace.length - start;

			if (maxc > MAX_FRAMES_COUNT)
				maxc = MAX_FRAMES_COUNT;

			for (int i = 0; i < maxc; ++i)
			{
				if (i == 0)
					str.append(" @ ");
				else
					str.append(" ");
				
				str.append(trace[i+start].toString());
			}
		}
		out.println(str.toString());
	}

	synchronized static public void log(int logArea, String[] extra, String... more)
	{ log(mask[LOG_STACK] ? 1 : -1, logArea, extra, more); }

	synchronized static public void log(int skipFrames, int logArea, String[] extra, String... more)
	{
		if (!enabled(logArea))
			return;

		String[] m;
		if (extra != null)
		{
			m = new String[extra.length + more.length];
			System.arraycopy(more, 0, m, 0, more.length);
			// The varargs part comes first: extra {"b","c"} with more "a" prints "abc". A null
			// extra logs more alone.
			System.arraycopy(extra, 0, m, more.length, extra.length);
		}
		else
		{
			m = more;
		}
		
		log(skipFrames, logArea, m);
	}

	/** Leave log note that something is not implemented, then return.
	 * Implementation itself should log decent amount of data to
	 * help understand need for implementation.
	 */
	static public void unimplemented()
	{ log(FRAME_ALWAYS, LOG_TODO, "unimplemented"); }

	/** Throw an error with specified message. */
	static public void fatal(String msg) throws RuntimeException
	{
		log(FRAME_ALWAYS, LOG_TODO, new String[] {"fatal error: ", msg});

		throw new RuntimeException("Blues fatal error: " + msg);
	}

	/** Hang the thread forever, sleeping */
	static public void hang()
	{
		log(FRAME_ALWAYS, LOG_TODO, "hanging forever");
		String lock = "";
		// Interrupts are swallowed, so the thread never leaves this loop.
		while (true)
			synchronized(lock)
			{ try { lock.wait(500); } catch (InterruptedException e) {} }
	}
}
