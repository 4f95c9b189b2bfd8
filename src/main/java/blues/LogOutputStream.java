package blues;

import java.io.ByteArrayOutputStream;

/** Local output stream storing data in buffer, then sending to container log.
 * When LF is encountered in stream, buffer until new line is flushed to log. */
public class LogOutputStream
		extends ByteArrayOutputStream
{
	private int source;

	public LogOutputStream(int logSource)
	{
		super(2048); // initial buffer size
		source = logSource;
	}

	@Override
	synchronized public void write(int b)
	{
		super.write(b);
		checkFlush(1);
	}

	@Override
	synchronized public void write(byte[] b, int off, int len)
	{
		super.write(b, off, len);
		checkFlush(len);
	}

	private void checkFlush(int lastWrite)
	{
		String lastLine = null;

		synchronized (this)
		{
			// Only the bytes of the last write are scanned, from the end, so the most recent LF
			// ends the entry. Earlier text, including any earlier LFs, goes out in the same entry.
			lastWrite = (lastWrite > count) ? count : lastWrite;

			// starting from last element to first,
			// count down the stack of written elements.
			int lastLF = -1;
			for (int i = 0; i < lastWrite; ++i)
				if (buf[count - (i+1)] == '\n')
				{ // remember first encountered LF
					lastLF = count - i;
					break;
				}

			if (lastLF > 0)
			{ // remove LF out
				// Example: buffer "ab\ncd" logs "ab" and keeps "cd" at the front for the next
				// line. Logging happens after the lock is released.
				lastLine = new String(buf, 0, lastLF - 1);
				int remaining = count - lastLF;
				if (remaining != 0)
				{
					System.arraycopy(buf, lastLF, buf, 0, remaining);
				}
				count = remaining;
			}
		}

		// flush line -1 to avoid LF
		if (null != lastLine)
			Log.log(source, lastLine);
	}
}
