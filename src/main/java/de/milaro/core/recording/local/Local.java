package de.milaro.core.recording.local;

import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.interfaces.Quitable;
import de.milaro.core.base.util.io.ZipTools;
import de.milaro.core.recording.recorders.Recorder;
import de.milaro.core.recording.shared.GenRecorders;
import de.milaro.core.recording.shared.RecordingControl;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Records a single object under one id. Its recorders are generated from the class descriptor of
 * that object.
 */
public class Local implements Quitable, RecordingControl {

    private final String id;
    private boolean isRecording;
    protected List<Recorder> recorders;

    public Local(Object object, String id) {
        GenRecorders helper = new GenRecorders(object, id, ClassDescriptorCache.getClassDescriptor(object.getClass()));
        recorders = helper.generateRecorders();
        isRecording = false;
        this.id = id;
    }

    @Override
    public boolean dataAvailable() {
        // Only the first recorder is asked. With no recorders the result is false.
        if (recorders.size() > 0)
            return recorders.get(0).dataAvailable();
        return false;
    }

    @Override
    @NoProperty
    public byte[] getData() {
        if (isRecording) {
            System.err.println("Recording is running, data maybe be truncated...");
        }

        // Every recorder is flushed before the super folder of the first one is zipped.
        for (Recorder rec : recorders) {
            rec.flushData();
        }

        try {
            // The result is null when there are no recorders or zipping fails.
            if (recorders.size() > 0)
                return ZipTools.zipFolderToByteArray(recorders.get(0).getSuperFolder());
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    @NoProperty
    public void getData(File file) {
        if (isRecording) {
            System.err.println("Recording is running, data maybe be truncated...");
        }

        for (Recorder rec : recorders) {
            rec.flushData();
        }

        try {
            if (recorders.size() > 0)
                ZipTools.zipFolderToFile(recorders.get(0).getSuperFolder(), file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    @NoProperty
    public void getData(String file) {
        getData(new File(file));
    }

    @Override
    public Set<String> getIDs() {
        return Collections.singleton(id);
    }

    @Override
    public boolean isRecording() {
        return isRecording;
    }

    @Override
    public synchronized void restart() {
        // Restart acts only while recording.
        if (!isRecording)
            return;

        for (Recorder rec : recorders) {
            rec.restartRecording();
        }
    }

    @Override
    public synchronized void start() {
        if (isRecording)
            return;

        isRecording = true;
        for (Recorder rec : recorders) {
            rec.startRecording();
        }
    }

    @Override
    public synchronized void stop() {
        if (!isRecording)
            return;

        isRecording = false;

        for (Recorder rec : recorders) {
            rec.stopRecording();
        }
    }

    @Override
    public void quit() {
        // Recording is stopped first, so the recorders are not cleared while still running.
        stop();

        recorders.clear();
    }

}
