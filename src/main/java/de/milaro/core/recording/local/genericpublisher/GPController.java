/*
 * Exports the recordings of the GPLocal objects as one zip archive, either returned as bytes or
 * written into a given file. Both export methods first flush every local so that buffered recorder
 * output reaches disk. They then zip the recording folder of whichever local the map yields first,
 * because that folder is the parent shared by all recorders.
 */
package de.milaro.core.recording.local.genericpublisher;

import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.core.base.util.io.ZipTools;
import de.milaro.core.recording.local.Controller;

import java.io.File;
import java.io.IOException;

/**
 * A GP recording controller
 *
 */
public class GPController extends Controller<GPLocal> {

    @Override
    public synchronized void addLocal(GPLocal object, PublishedDeviceDescription pdd) {
        super.addLocal(object, pdd);
    }

    @Override
    @NoProperty
    public byte[] getData() {
        // Flushes every local before zipping, because unflushed writer buffers would be missing
        // from the archive.
        for(GPLocal rec : objects.values()) {
            rec.flushData();
        }

        try {
            // all recorders share one super folder, so the first one is enough
            for(GPLocal rec : objects.values()) {
                // The return inside the loop means only the first local in iteration order is
                // used.
                return ZipTools.zipFolderToByteArray(rec.getRecordingFolder());
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
        
        // This is reached when there are no locals or zipping threw an IOException.
        return null;
    }

    @Override
    @NoProperty
    public void getData(File file) {
        for(GPLocal rec : objects.values()) {
            rec.flushData();
        }

        try {
            // all recorders share one super folder, so the first one is enough
            for(GPLocal rec : objects.values()) {
                // This writes the same archive as the byte-array variant, but into the given file.
                ZipTools.zipFolderToFile(rec.getRecordingFolder(), file);
                
                // It stops after the first local, since zipping the shared folder again would add
                // nothing.
                return;
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

}
