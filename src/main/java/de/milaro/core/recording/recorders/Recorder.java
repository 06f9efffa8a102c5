package de.milaro.core.recording.recorders;

import java.io.File;

/**
 * Interface of a recording Interface. Every Recorder has a SuperFolder, in
 * which the recorded data is stored.
 *
 * Also, every Recorder can be accessed via {@link #flushData() } to force the
 * writing of all temporarily stored data.
 *
 */
public interface Recorder {

    /**
     * Is there recorded data in the recording folders?
     *
     * @return true if there is recorded data
     */
    boolean dataAvailable();

    /**
     * Forcefully flushes pending data to the filesystem.
     */
    void flushData();

    /**
     * Retrieves the parent folder in which the recorded data is stored.
     *
     * @return the parent folder
     */
    File getSuperFolder();

    /**
     * Restarts the recording process. This will change the files in which data
     * is saved.
     */
    void restartRecording();

    /**
     * Starts the recording process. This will start a new thread that reads
     * event data and writes it to disk.
     */
    void startRecording();

    /**
     * Stops the recording process.
     */
    void stopRecording();

}
