/*
 * Splits a byte stream into tokens by scanning one byte at a time and matching the tail of a small
 * ring buffer against configurable separator, newline, string-marker and escaper byte patterns.
 * gatherNextToken does the scanning; next and byteNext wrap it, and byteNext(int) reads a fixed
 * count instead. Each call resets and then sets the shared eol and eos flags, and remembers the
 * newline that ended the token in lastLineFeed so the next call can swallow the rest of a
 * multi-byte line break. Pattern setters must be called before reading, because they resize the
 * ring buffer that each token scan allocates.
 */
package de.milaro.core.datahandling.operators.producer.parser;

import de.milaro.core.base.type.Pair;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class Lexer implements Iterator<String>
{
	public final static byte[][] COMMA = { {','}};
	public final static byte[][] SPACE = { {' '}};
	/**
	 * Order matters because the first match wins: a lone CR ends a token at once, and the LF of a
	 * CR LF pair is then dropped by the next scan.
	 */
	public final static byte[][] NEWLINE = { {'\n'},{'\r'},{'\r','\n'} };
	public final static byte[][] TABULATOR = { {'\t'}};
	public final static byte[][] SEMICOLON = { {';'}};
	public final static byte[][] BACKSLASH = { {'\\'}};
	public final static byte[][] SPACESIGNS = { {' '},{'\t'}};
	public final static byte[][] NONE = {};
	public final static byte[][] DOUBLE_QUOTA = { {'\"'}};

	protected InputStream istream;

	private boolean eol = false;
	private boolean eos = false;

	private Charset charset;

	private byte[][] separators;
	private byte[][] newlines;
	private byte[][] stringsmarkers;
	private byte[][] stringescaper;

	private boolean withsep;

	private int buffersize;
	private int newLineBufferSize;

	/**
	 * Index of the pattern matched by the most recent isBufferEqualToOneIn call; read right after
	 * that call.
	 */
	private int postitionOfFound;
	private byte[] lastLineFeed;

	/**
	 * All pattern sets start empty, so buffersize is 1 and a token runs until end of stream or a
	 * zero byte unless setters add patterns.
	 */
	public Lexer(InputStream istream, Charset charset)
	{
		this.istream = new BufferedInputStream(istream);

		this.separators = new byte[0][];
		this.newlines = new byte[0][];
		this.stringsmarkers = new byte[0][];
		this.stringescaper = new byte[0][];
		correctBufferSize();

		this.charset = charset;

	}

	public Charset getCharset()
	{
		return this.charset;
	}

	public void setCharset(Charset charset)
	{
		this.charset = charset;
	}

	public byte[][] getSeparators()
	{
		return this.separators;
	}

	public void setSeparators(byte[]... separators)
	{
		this.separators = separators;
		correctBufferSize();
	}

	public byte[][] getNewlines()
	{
		return this.newlines;
	}

	public void setNewlines(byte[][] newlines)
	{
		this.newlines = newlines;
		correctBufferSize();
	}

	public byte[][] getStringsmarkers()
	{
		return this.stringsmarkers;
	}

	public void setStringsmarkers(byte[][] stringsmarkers)
	{
		this.stringsmarkers = stringsmarkers;
		correctBufferSize();
	}

	public byte[][] getStringescaper()
	{
		return this.stringescaper;
	}

	public void setStringescaper(byte[][] stringescaper)
	{
		this.stringescaper = stringescaper;
		correctBufferSize();
	}

	public void setWithsep(boolean withsep)
	{
		this.withsep = withsep;
	}

	public boolean isWithsep()
	{
		return withsep;
	}

	/**
	 * The ring length is the longest pattern across all four sets, so any pattern fits;
	 * newLineBufferSize is the longest newline alone, used to detect a split line break.
	 */
	private void correctBufferSize()
	{
		this.buffersize = 0;
		this.newLineBufferSize = 0;
		for (byte[] sep : separators)
			this.buffersize = Math.max(this.buffersize, sep.length);
		for (byte[] nln : newlines)
		{
			this.buffersize = Math.max(this.buffersize, nln.length);
			this.newLineBufferSize = Math.max(this.newLineBufferSize, nln.length);
		}
		for (byte[] stm : stringsmarkers)
			this.buffersize = Math.max(this.buffersize, stm.length);
		for (byte[] ste : stringescaper)
			this.buffersize = Math.max(this.buffersize, ste.length);
		if (buffersize == 0)
		{// fall back byte by byte
			buffersize = 1;
		}
	}

	/**
	 * Returns the length of the first pattern in aim (in array order) that equals the bytes just
	 * written before pos, or -1. Bytes are compared from the last one backwards; pos is the next
	 * write index. Example: ring of 2, pos 0, CR LF: i=1 gives index 1, i=0 gives index 0.
	 */
	private int isBufferEqualToOneIn(byte[] buffer, int pos, byte[][] aim)
	{

		for (int j = 0; j < aim.length; j++)
		{
			boolean found = true;
			for (int i = aim[j].length - 1; i >= 0; i--)
			{
				if (aim[j][i] != buffer[(pos + i - aim[j].length + buffer.length) % buffer.length]) // self
																									// correcting
																									// modulo
				{
					found = false;
					break;
				}
			}
			if (found)
			{
				this.postitionOfFound = j;
				return aim[j].length;
			}
		}
		return -1;
	}

	protected synchronized Pair<byte[], byte[]> gatherNextToken()
	{ // first byte[] is the cropped version, the second with separator
		int position = 0;
		// A fresh ring per token means a match never spans two calls, which is why lastLineFeed is
		// needed.
		byte[] buffer = new byte[buffersize];
		ArrayList<Byte> byteArray = new ArrayList<>();
		ArrayList<Byte> completeByteArray = new ArrayList<>();

		int readByte = 0;
		eol = false;
		eos = false;

		boolean inString = false;
		byte[][] correntDeStringMarker = null;
		boolean justLeftStringWithPossibleEscaper = false;
		byte[][] correntDeStringMarkerRememberer = null;

		boolean otherNewLine = lastLineFeed != null;
		boolean otherNewLineDone = false;

		while (true)
		{

			if (lastLineFeed != null)
			{
				if (!otherNewLineDone)
					if (!otherNewLine || byteArray.size() >= newLineBufferSize - lastLineFeed.length)
					{
						otherNewLineDone = true;
						otherNewLine = false;
					}
			}

			try
			{
				readByte = istream.read();
			} catch (IOException e)
			{
				System.err.println("error while lexing");
				throw new UncheckedIOException(e);
			}
			// A -1 or a zero byte ends the scan; both cases set eos and eol below.
			if (readByte == -1 || readByte == 0)
			{ // -1 Stream is closed, 0 Zero Byte is reached. It's stand as
				// EndOfLine and as EndOfStream.
				break;
			}
			buffer[position] = (byte) readByte;
			position = (position + 1) % buffersize;
			byteArray.add((byte) readByte);
			completeByteArray.add((byte) readByte);

			if (!inString)
			{

				int sepFound = isBufferEqualToOneIn(buffer, position, separators); // position
																					// =
																					// next
																					// index
																					// to
																					// read
				int nlfound = isBufferEqualToOneIn(buffer, position, newlines);
				// Each value is -1 or a length, so the maximum is -1 only when neither separators
				// nor newlines matched.
				int lenghtOfFoundByteArray = Math.max(sepFound, nlfound);
				if (lenghtOfFoundByteArray != -1)
				{
					// The newline covers every byte of this token, so it is the tail of the
					// previous line break, such as the LF after CR; it is discarded and scanning
					// continues.
					if (otherNewLine && nlfound >= byteArray.size())
					{
						byteArray = new ArrayList<>();
						completeByteArray = new ArrayList<>();
						buffer = new byte[buffersize];
						otherNewLine = false;
					} else
					{

						if (!withsep)
							for (int i = 0; i < lenghtOfFoundByteArray; i++)
							{
								byteArray.remove(byteArray.size() - 1);
							}
						break;
					}
				}

				lenghtOfFoundByteArray = isBufferEqualToOneIn(buffer, position, stringsmarkers);
				if (lenghtOfFoundByteArray != -1)
				{
					inString = true;
					if (justLeftStringWithPossibleEscaper)
					{
						correntDeStringMarker = correntDeStringMarkerRememberer;
						justLeftStringWithPossibleEscaper = false;
						continue; // TO NOT write the stringescaper twice
					} else
					{
						// Only the opening marker can close this string, so other markers inside
						// it stay literal.
						correntDeStringMarker = new byte[][] { stringsmarkers[postitionOfFound] };
						for (int i = 0; i < lenghtOfFoundByteArray; i++)
							byteArray.remove(byteArray.size() - 1);
					}
				} else
					justLeftStringWithPossibleEscaper = false;

			} else
			{

				int lenghtOfFoundByteArray = isBufferEqualToOneIn(buffer, position, correntDeStringMarker);
				if (lenghtOfFoundByteArray != -1)
				{
					for (int i = 0; i < lenghtOfFoundByteArray; i++)
						byteArray.remove(byteArray.size() - 1);
					inString = false;
					// If the closing marker is also an escaper, an immediately following marker
					// reopens the string and keeps that byte, so "a""b" yields a"b.
					if (isBufferEqualToOneIn(buffer, position, stringescaper) != -1)
					{
						justLeftStringWithPossibleEscaper = true;
						correntDeStringMarkerRememberer = correntDeStringMarker;
					}
				} else
				{
					// An escaper inside a string is dropped and the next byte is read raw; that
					// byte bypasses the ring, so it can neither close the string nor match later.
					lenghtOfFoundByteArray = isBufferEqualToOneIn(buffer, position, stringescaper);
					if (lenghtOfFoundByteArray != -1)
					{
						for (int i = 0; i < lenghtOfFoundByteArray; i++)
							byteArray.remove(byteArray.size() - 1);
						try
						{
							readByte = istream.read();
						} catch (IOException e)
						{
							System.err.println("error while lexing");
							throw new UncheckedIOException(e);
						}
						if (readByte == -1)
							break;
						byteArray.add((byte) readByte);
						completeByteArray.add((byte) readByte);
					}
				}

			}
		}

		if (readByte == -1 || readByte == 0)
		{
			this.eos = true;
			this.eol = true;
		}

		// A newline at the end of the token sets eol and records which pattern it was for the next
		// scan.
		if (isBufferEqualToOneIn(buffer, position, newlines) != -1)
		{
			this.lastLineFeed = newlines[postitionOfFound];
			this.eol = true;
		} else
		{
			this.lastLineFeed = null;
		}

		// The first array lacks string markers, escapers and, unless withsep, the ending
		// separator; the second holds every consumed byte.
		byte[] tok = new byte[byteArray.size()];
		for (int i = 0; i < byteArray.size(); i++)
			tok[i] = byteArray.get(i);
		byte[] bytes = new byte[completeByteArray.size()];
		for (int i = 0; i < completeByteArray.size(); i++)
			bytes[i] = completeByteArray.get(i);
		return new Pair<byte[], byte[]>(tok, bytes);
	}

	public synchronized byte[] byteNext()
	{

		return gatherNextToken().getFirst();

	}

	@Override
	public String next()
	{
		return new String(byteNext(), charset);
	}

	/**
	 * Reads exactly length raw bytes with no pattern handling, ending early only when the stream
	 * runs out.
	 */
	public synchronized byte[] byteNext(int length)
	{

		byte[] tok = new byte[length];
		int readByte = 0;
		eol = false;
		eos = false;
		int i;
		try
		{
			for (i = 0; i < length; i++)
			{
				readByte = istream.read();
				if (readByte == -1)
					break;
				tok[i] = (byte) readByte;
			}
		} catch (IOException e)
		{
			tok = new byte[0];// we don't know anything
			this.eos = true;
			this.eol = true;
			return new byte[0];
		}
		// The bytes actually stored are returned and both flags set; after a completed loop i
		// equals length.
		if (readByte == -1 || readByte == 0)
		{
			this.eos = true;
			this.eol = true;
			return Arrays.copyOf(tok, i);
		}
		// Passing tok.length as the position makes the modulo index address the last bytes of tok.
		if (isBufferEqualToOneIn(tok, tok.length, newlines) != -1)
		{
			this.eol = true;
		}
		return tok;

	}

	public String next(int size)
	{
		return new String(byteNext(size), charset);
	}

	public boolean isEndOfStream()
	{
		return eos;
	}

	public boolean isEol()
	{
		return this.eol;
	}

	@Override
	public boolean hasNext()
	{
		// eos is set only after a read hits the end, so the final, possibly empty, token is still
		// returned.
		return !eos;
	}

	@Override
	public void remove()
	{
		throw new UnsupportedOperationException("A lexer could not be removed");
	}

	public void close() throws IOException
	{
		this.istream.close();
	}
}
