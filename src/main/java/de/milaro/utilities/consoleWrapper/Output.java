package de.milaro.utilities.consoleWrapper;

/**
 * One piece of console output: the text, the thread that wrote it and whether it went to stderr.
 */
public class Output {
	/**
	 * The thread that wrote an output, kept by id, name and group so that the thread itself may end.
	 * Echoed input has no thread: its id is -1.
	 */
	public static class ThreadInfo {
		public final long id;
		
		public final String name;
		
		public final ThreadGroup group;
		
		public ThreadInfo(Thread thread) {
			id = (thread == null) ? -1 : thread.getId();
			name = (thread == null) ? null : thread.getName();
			group = (thread == null) ? null : thread.getThreadGroup();
		}
		
		public String getName() {
			return name;
		}
		
		@Override
		public int hashCode() {
			return Long.hashCode(id);
		}
		
		@Override
		public boolean equals(Object obj) {
			return (obj instanceof ThreadInfo) && (((ThreadInfo)obj).id == id);
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	public final ThreadInfo thread;
	
	public final String s;
	
	public final boolean stdErr;
	
	public Output(ThreadInfo thread, String s, boolean stdErr) {
		this.thread = thread;
		this.s = s;
		this.stdErr = stdErr;
	}
}
