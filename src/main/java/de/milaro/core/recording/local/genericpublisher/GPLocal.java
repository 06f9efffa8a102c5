package de.milaro.core.recording.local.genericpublisher;

import de.milaro.core.recording.local.Local;
import de.milaro.core.recording.recorders.Recorder;

import java.io.File;

/**
 * A GP recording local
 *
 */
public class GPLocal extends Local {

    public GPLocal(Object object, String id) {
        super(object, id);
    }

    /**
     * Function calls {@link Recorder#flushData()} on all Recorders.
     */
    public void flushData() {
        for(Recorder r : recorders) {
            r.flushData();
        }
    }

    /**
     * Returns the recording folder.
     *
     * @return the recording folder or null
     */
    public File getRecordingFolder() {
        // Null when no recorder is attached. Callers zip this folder.
        if(recorders.size() > 0) {
            // For AbstractRecorder subclasses this is the static temp folder, so every recorder
            // gives the same result.
            return recorders.get(0).getSuperFolder();
        }

        return null;
    }

}
