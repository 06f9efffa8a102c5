/*
 * Remote control of a recording: start, stop and restart it, query its state and device IDs, and
 * fetch the recorded data as bytes or into a file.
 */
package de.milaro.core.recording.shared;

import de.milaro.core.base.annotation.NoProperty;

import java.io.File;
import java.util.Set;

public interface RecordingControl {
	@NoProperty
	void getData(File file);
	
	@NoProperty
	byte[] getData();
	
	@NoProperty
	void getData(String filename);
	
	void start();
	
	boolean isRecording();
	
	void stop();
	
	Set<String> getIDs();
	
	void restart();

	boolean dataAvailable();
}
