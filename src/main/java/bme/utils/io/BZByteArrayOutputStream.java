package bme.utils.io;

import java.io.ByteArrayOutputStream;

public class BZByteArrayOutputStream extends ByteArrayOutputStream
{

	@Override
	public synchronized void write(byte[] buffer, int offset, int len)
	{
		// avoid int overflow
		checkOffsetAndCount(buffer.length, offset, len);
		if (len == 0)
		{
			return;
		}
		expand(len);
		System.arraycopy(buffer, offset, this.buf, this.count, len);
		this.count += len;
	}

	private void checkOffsetAndCount(int arrayLength, int offset, int count)
	{
		// OR-ing catches either negative value in one test; subtracting instead of adding keeps
		// the bound check from overflowing.
		if ((offset | count) < 0 || offset > arrayLength
			|| arrayLength - offset < count)
		{
			throw new ArrayIndexOutOfBoundsException(offset);
		}
	}

	/**
	 * Grows the internal buffer, with 1024 bytes of spare room, if
	 * {@code i} more bytes cannot fit.
	 */
	private void expand(int i)
	{
		/* Can the buffer handle @i more bytes, if not expand it */
		if (count + i <= buf.length)
		{
			return;
		}

		// Allocates exactly what is needed plus 1024, e.g. count 10 and i 5 with a buffer of 12
		// gives 1039.
		byte[] newbuf = new byte[(count + i) + 1024];
		System.arraycopy(buf, 0, newbuf, 0, count);
		buf = newbuf;
	}

}
