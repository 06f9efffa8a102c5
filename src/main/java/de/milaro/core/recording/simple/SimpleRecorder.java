/*
 * Records events from one NetworkPublisherClient as lines in a per-device text file.
 * startRecording opens the file in append mode and subscribes to the client, notify writes one
 * line per event, and stopRecording unsubscribes and closes the file. These methods and flushData
 * share the object's lock, so the writer is never replaced during a write.
 */
package de.milaro.core.recording.simple;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.pojop.NetworkPublisherClient;
import de.milaro.core.pojop.PublisherClient;
import de.milaro.core.recording.recorders.AbstractRecorder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;

/**
 * Writes every event of an observed device as a timestamped line to a text file.
 */
public class SimpleRecorder extends AbstractRecorder implements Observer<PublisherClient.PublisherEvent> {
	
	/**
	 * True only between a successful startRecording and the next stopRecording; both methods
	 * return early when already in the requested state.
	 */
	private boolean isRecording = false;
	
	private NetworkPublisherClient npc;
	
	private File output;
	
	private FileWriter outwriter;
	
	public SimpleRecorder(NetworkPublisherClient device, String deviceID) {
		super(deviceID);
		npc = device;
		output = new File(this.folder, deviceID + ".txt");
		// Rejects IDs whose file would resolve outside the recording folder or onto the folder
		// itself. For example, an ID of "../x" normalizes to a sibling of the folder and throws.
		Path base = new File(this.folder, "").toPath().toAbsolutePath().normalize();
		Path target = output.toPath().toAbsolutePath().normalize();
		if (!target.startsWith(base) || target.equals(base))
			throw new IllegalArgumentException("Invalid device ID for recording file: " + deviceID);
	}

	@Override
	public synchronized void notify(Observable<? extends PublisherClient.PublisherEvent> sender, PublisherClient.PublisherEvent event, Filter filter) {
		try {
			// Each line is the current epoch time in milliseconds, a comma, and the event's text.
			outwriter.append(System.currentTimeMillis() + "," + event.getEvent() + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void flushData() {
		// the writer only exists while recording
		if (this.outwriter == null)
			return;
		try {
			outwriter.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void restartRecording() {
	}

	@Override
	public synchronized void startRecording() {
		if (this.isRecording)
			return;
		try {
			// Append mode keeps lines from earlier sessions. The writer exists before the observer
			// is added, so the first event finds it.
			this.outwriter = new FileWriter(this.output, true);
			this.npc.addObserver(this);
			this.npc.startObservation();
			// Set last, so a failure leaves the flag false and a later call tries again.
			this.isRecording = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (PublisherClient.PublisherClientException e) {
			e.printStackTrace();
			// Undoes the subscription and the open file. After an IOException nothing was
			// registered yet.
			this.npc.removeObserver(this);
			closeWriter();
		}
	}
	
	@Override
	public synchronized void stopRecording() {
		if (!this.isRecording)
			return;
		this.isRecording = false;
		try {
			this.npc.stopObservation();
		} catch (PublisherClient.PublisherClientException e) {
			e.printStackTrace();
		} finally {
			// Placed in finally so the observer is removed and the file closed even when stopping
			// the observation fails.
			this.npc.removeObserver(this);
			closeWriter();
		}
	}

	private void closeWriter() {
		FileWriter writer = this.outwriter;
		// Cleared before closing so the writer is gone even if close throws, and a second call
		// does nothing.
		this.outwriter = null;
		if (writer == null)
			return;
		try {
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
