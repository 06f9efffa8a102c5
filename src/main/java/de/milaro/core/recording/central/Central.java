package de.milaro.core.recording.central;

import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.infrastructure.Infrastructure;
import de.milaro.core.base.infrastructure.InfrastructureEvent;
import de.milaro.core.base.infrastructure.InfrastructureException;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.core.base.interfaces.Quitable;
import de.milaro.core.base.util.io.ZipTools;
import de.milaro.core.infrastructure.DistributedInfrastructure;
import de.milaro.core.pojop.NetworkPublisherClient;
import de.milaro.core.pojop.PublisherClient;
import de.milaro.core.pojop.PublisherClientProxy;
import de.milaro.core.recording.recorders.Recorder;
import de.milaro.core.recording.shared.GenRecorders;
import de.milaro.core.recording.shared.RecordingControl;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finds every published device of type Socket, keeps one list of recorders per device, and drives
 * all of them through the RecordingControl calls.
 */
public class Central implements Quitable, RecordingControl {

    private Set<PublishedDeviceDescription> devices = new HashSet<>();
    private Infrastructure infra;
    private boolean isRecording = false;
    private Map<PublishedDeviceDescription, Object> proxies = new HashMap<>();
    private Map<PublishedDeviceDescription, List<Recorder>> recorders = new HashMap<>();
    private ExecutorService threadpool = Executors.newSingleThreadExecutor();

    public Central() throws InfrastructureException {
        infra = DistributedInfrastructure.createInstance(null);
        infra.addObserver(new Observer<InfrastructureEvent>() {

            @Override
            public void notify(Observable<? extends InfrastructureEvent> sender, InfrastructureEvent event, Filter filter) {
                // Events without a device, or for any type other than Socket, are ignored.
                if (event.device == null || !"Socket".equals(event.device.getType())) {
                    return;
                }

                switch (event.getEventType()) {
                    // An answer to the search and a newly published device are handled alike.
                    // Repeated announcements are dropped in infraAddDevice.
                    case ANSWER_DEVICE:
                    case NEW_DEVICE:
                        infraAddDevice(event.device);
                        break;
                    case DEVICE_REMOVED:
                        infraRemoveDevice(event.device);
                        break;
                }
            }

        });

        // The observer is registered before this search so that ANSWER_DEVICE replies to it are
        // not missed. Only the type is set in this search pattern.
        PublishedDeviceDescription pattern = new PublishedDeviceDescription(null, null, null, "Socket", null, -1);
        infra.searchDevice(pattern);
    }

    @Override
    public synchronized boolean dataAvailable() {
        // Only the first non-empty recorder list, in map order, is asked. With no recorders the
        // result is false.
        for (List<Recorder> recs : recorders.values()) {
            if (recs.size() > 0) {
                Recorder r = recs.get(0);
                return r.dataAvailable();
            }
        }
        return false;
    }

    @Override
    @NoProperty
    public synchronized byte[] getData() {
        if (isRecording) {
            System.err.println("Recording is running, data maybe be truncated...");
        }

        // Every recorder is flushed before zipping, not only the one whose folder is used.
        for (List<Recorder> recs : recorders.values()) {
            for (Recorder rec : recs) {
                rec.flushData();
            }
        }

        // Only the super folder of the first recorder found is zipped. The result is null when
        // there are no recorders or zipping fails.
        for (List<Recorder> recs : recorders.values()) {
            if (recs.size() > 0) {
                Recorder r = recs.get(0);
                try {
                    return ZipTools.zipFolderToByteArray(r.getSuperFolder());
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    @NoProperty
    public synchronized void getData(File file) {
        if (isRecording) {
            System.err.println("Recording is running, data maybe be truncated...");
        }

        for (List<Recorder> recs : recorders.values()) {
            for (Recorder rec : recs) {
                rec.flushData();
            }
        }

        // Same as above, but written to the file. With no recorders nothing is written, and an
        // IOException is only printed.
        for (List<Recorder> recs : recorders.values()) {
            if (recs.size() > 0) {
                Recorder r = recs.get(0);
                try {
                    ZipTools.zipFolderToFile(r.getSuperFolder(), file);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    @Override
    @NoProperty
    public void getData(String file) {
        getData(new File(file));
    }

    @Override
    public synchronized Set<String> getIDs() {
        Set<String> ret = new TreeSet<>();
        for (PublishedDeviceDescription recs : recorders.keySet()) {
            ret.add(recs.getID());
        }
        return ret;
    }

    @Override
    public boolean isRecording() {
        return isRecording;
    }

    @Override
    public synchronized void quit() {
        // Recording is stopped before the lists are cleared, so no recorder is left running; the
        // proxies are deleted afterwards. The worker thread ends once its queued tasks have run.
        stop();
        threadpool.shutdown();

        recorders.clear();
        for (Object o : proxies.values()) {
            PublisherClientProxy.deleteProxy(o);
        }
        proxies.clear();
    }

    @Override
    public synchronized void restart() {
        // Restart acts only while recording; otherwise the call does nothing.
        if (!isRecording)
            return;

        for (List<Recorder> l : recorders.values()) {
            for (Recorder r : l) {
                r.restartRecording();
            }
        }
    }

    @Override
    public synchronized void start() {
        // A second start while recording does nothing, so this method does not start any recorder
        // twice.
        if (isRecording)
            return;

        isRecording = true;
        for (List<Recorder> l : recorders.values()) {
            for (Recorder r : l) {
                r.startRecording();
            }
        }
    }

    @Override
    public synchronized void stop() {
        if (!isRecording)
            return;

        isRecording = false;

        for (List<Recorder> l : recorders.values()) {
            for (Recorder r : l) {
                r.stopRecording();
            }
        }
    }

    private synchronized void infraAddDevice(PublishedDeviceDescription pdd) {
        // A device that is already known returns here, and so does any device after quit. This
        // means at most one connect task is queued per device until it is removed.
        if (threadpool.isShutdown() || !devices.add(pdd))
            return;

        // Connecting and generating recorders run on the single worker thread; connecting runs
        // outside the lock. Add and remove tasks therefore run in the order they were submitted.
        threadpool.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    NetworkPublisherClient npc = new NetworkPublisherClient(pdd.getHost().getHostAddress(), pdd.getPort());

                    ClassDescriptor cd = npc.getClassDescriptor();
                    Object proxy = PublisherClientProxy.createProxy(npc);
                    synchronized (Central.this) {
                        if (threadpool.isShutdown()) {
                            PublisherClientProxy.deleteProxy(proxy);
                            npc.close();
                            return;
                        }
                        proxies.put(pdd, proxy);
                        GenRecorders gen = new GenRecorders(proxy, pdd.getID(), cd);
                        List<Recorder> recs = gen.generateRecorders();
                        recorders.put(pdd, recs);

                        // A device that appears while recording is started at once, so it joins the
                        // running recording.
                        if (isRecording) {
                            for (Recorder rec : recs) {
                                rec.startRecording();
                            }
                        }
                    }
                } catch (PublisherClient.PublisherClientException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    private synchronized void infraRemoveDevice(PublishedDeviceDescription pdd) {
        if (threadpool.isShutdown() || !devices.remove(pdd))
            return;

        threadpool.execute(new Runnable() {

            @Override
            public void run() {
                // This runs after any pending add for the same device. If that add failed, or quit
                // has cleared the maps, the list and the proxy are null and there is nothing to stop.
                synchronized (Central.this) {
                    List<Recorder> l = recorders.remove(pdd);
                    if (l != null) {
                        for (Recorder r : l) {
                            r.stopRecording();
                        }
                    }

                    Object p = proxies.remove(pdd);
                    if (p != null)
                        PublisherClientProxy.deleteProxy(p);
                }
            }

        });
    }

}
