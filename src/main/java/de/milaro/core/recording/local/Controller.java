package de.milaro.core.recording.local;

import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.core.recording.shared.RecordingControl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds several RecordingControl objects, one per device description, and forwards the control
 * calls to each of them.
 */
public class Controller<T extends RecordingControl> implements RecordingControl {

    private static final Logger LOGGER = LogManager.getLogger(Controller.class);

    private boolean isRecording = false;
    protected Map<PublishedDeviceDescription, T> objects = new HashMap<>();

    public synchronized void addLocal(T object, PublishedDeviceDescription pdd) {
        // An object added while recording is started at once, so it joins the running recording.
        LOGGER.debug("Found " + pdd);
        objects.put(pdd, object);
        if (isRecording) {
            object.start();
        }
    }

    public synchronized void removeLocal(PublishedDeviceDescription pdd) {
        objects.remove(pdd);
    }

    @Override
    public boolean dataAvailable() {
        // Only the first object in map order is asked. With no objects the result is false.
        for (T rec : objects.values()) {
            return rec.dataAvailable();
        }
        return false;
    }

    @Override
    @NoProperty
    public byte[] getData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeZip(out);
        return out.toByteArray();
    }

    @Override
    @NoProperty
    public void getData(File file) {
        // Same layout as getData(), but written to the file. If the file cannot be opened, nothing
        // is written.
        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
            return;
        }

        try {
            writeZip(out);
        } finally {
            try {
                out.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes a zip with one nested entry per device to out. Each entry is named by the device id
     * plus ".zip" and holds that object's own data.
     */
    private void writeZip(OutputStream out) {
        ZipOutputStream zip = new ZipOutputStream(out);

        synchronized (this) {
            for (Map.Entry<PublishedDeviceDescription, T> entry : objects.entrySet()) {
                try {
                    // If writing one entry fails, that entry is skipped and the remaining ones are
                    // still added.
                    ZipEntry ze = new ZipEntry(entry.getKey().getID() + ".zip");
                    zip.putNextEntry(ze);
                    zip.write(entry.getValue().getData());
                    zip.closeEntry();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        try {
            zip.finish();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    @NoProperty
    public void getData(String file) {
        getData(new File(file));
    }

    @Override
    public Set<String> getIDs() {
        Set<String> ret = new TreeSet<>();
        for (PublishedDeviceDescription rec : objects.keySet()) {
            ret.add(rec.getID());
        }
        return ret;
    }

    @Override
    public boolean isRecording() {
        return isRecording;
    }

    @Override
    public synchronized void restart() {
        // Unlike start(), this sets the flag and forwards the call to every object whatever the
        // current state.
        isRecording = true;
        for (T l : objects.values()) {
            l.restart();
        }
    }

    @Override
    public synchronized void start() {
        isRecording = true;
        for (T l : objects.values()) {
            l.start();
        }
    }

    @Override
    public synchronized void stop() {
        isRecording = false;
        for (T l : objects.values()) {
            l.stop();
        }
    }

    public boolean isRecording(String id) {
        // The lookup uses a description that carries only the id. An id with no matching entry
        // gives null, and the call then throws a NullPointerException.
        PublishedDeviceDescription pdd = new PublishedDeviceDescription();
        pdd.setId(id);
        return objects.get(pdd).isRecording();
    }

    public void start(String id) {
        PublishedDeviceDescription pdd = new PublishedDeviceDescription();
        pdd.setId(id);
        T recorder = objects.get(pdd);
        recorder.start();
    }

    public void stop(String id) {
        PublishedDeviceDescription pdd = new PublishedDeviceDescription();
        pdd.setId(id);
        T recorder = objects.get(pdd);
        recorder.stop();
    }
}
