package de.milaro.core.pojop;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.event.Event;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.util.Toolbox;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A small published object and a raw line client for the POJOP tests.
 */
public class PojopTestObjects {

	public static class LevelEvent implements Event {
		public int level;

		public LevelEvent() {
		}

		public LevelEvent(int level) {
			this.level = level;
		}

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}
	}

	public interface Dimmer extends Observable<LevelEvent> {
		int add(int a, int b);

		void setLevel(int level);

		int getLevel();

		String fail(String message);
	}

	public static class DimmerImpl extends AbstractObservable<LevelEvent> implements Dimmer {
		public int level;
		public String label = "hall";

		@Override
		public int add(int a, int b) {
			return a + b;
		}

		@Override
		public void setLevel(int level) {
			this.level = level;
			fireEvent(new LevelEvent(level));
		}

		@Override
		public int getLevel() {
			return level;
		}

		@Override
		public String fail(String message) {
			throw new IllegalStateException(message);
		}
	}

	/** A plain socket client writing lines and reading S-expressions. */
	public static class LineClient implements AutoCloseable {
		public final Socket socket;
		public final InputStream in;
		public final OutputStream out;

		public LineClient(int port) throws IOException {
			socket = new Socket("127.0.0.1", port);
			socket.setSoTimeout(5000);
			in = new BufferedInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}

		public void send(String line) throws IOException {
			out.write(Toolbox.toUTF8Bytes(line + "\n"));
			out.flush();
		}

		public Tree read() throws Exception {
			return SExpressionParser.parse(in, true);
		}

		public Tree call(String line) throws Exception {
			send(line);
			return read();
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}
