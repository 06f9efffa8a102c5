/*
 * Gives each recorder its own folder, named from the device ID and the simple class name of the
 * concrete recorder. Every folder sits in one temporary folder that all recorders in the JVM
 * share, and a shutdown hook deletes it. Subclasses write their files into folder. getSuperFolder
 * exposes the shared parent so that all recordings can be zipped together. quit just delegates to
 * the subclass's stopRecording.
 */
package de.milaro.core.recording.recorders;

import de.milaro.core.base.interfaces.Quitable;
import de.milaro.core.base.util.io.FileTools;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of other service implementations.
 *
 */
public abstract class AbstractRecorder implements Quitable, Recorder {

    protected static final Logger logger = LogManager.getLogger(AbstractRecorder.class);

    /**
     * This is created once when the class loads. If creation fails, the static initializer throws,
     * so the class can't be initialized at all.
     */
    private static final File tmpdir;

    static {
        try {
            tmpdir = FileTools.tempFolder("Recording");
        } catch(IOException e) {
            throw new RuntimeException("Cann't create folder to store data!", e);
        }

        // The hook deletes the whole recording tree at JVM exit, so recordings must be exported
        // before shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread() {

            @Override
            public void run() {
                FileTools.deleteFolder(tmpdir);
            }
        });
    }

    protected final File folder;
    protected final String id;

    /**
     * Recorder Constructor.
     *
     * @param deviceID the device ID
     */
    public AbstractRecorder(String deviceID) {
        this.id = deviceID;

        // simple name of the calling subclass constructor
        StackTraceElement s = Thread.currentThread().getStackTrace()[ 2];
        String recordername = s.getClassName();
        String[] parts = recordername.split("[.]");
        // E.g. "de.milaro.core.recording.recorders.SimpleEventRecorder" becomes
        // "SimpleEventRecorder", giving the folder "dev1-SimpleEventRecorder".
        recordername = parts[ parts.length - 1];

        folder = new File(tmpdir, id + "-" + recordername);
        // mkdir returns false if the folder already exists. So a second recorder of the same class
        // for the same device ID, say two recorders for "dev1", fails here.
        if (!folder.mkdir()) {
            throw new RuntimeException("Cann't create folder " + folder.getName() + "!");
        }
        logger.debug("created folder " + folder);
    }

    @Override
    public boolean dataAvailable() {
        // This scans the folders of all recorders, not only this one. It returns true as soon as
        // any subfolder holds at least one entry, even an empty file.
        for(File file : tmpdir.listFiles()) {
            if(file.isDirectory() && file.listFiles().length > 0) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final File getSuperFolder() {
        return tmpdir;
    }

    @Override
    public void quit() {
        stopRecording();
    }

}
