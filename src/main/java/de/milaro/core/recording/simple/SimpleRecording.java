/*
 * Discovers every infrastructure device of type "Socket" and connects to it with a
 * NetworkPublisherClient. Each device whose class has an event type gets a SimpleRecorder, whose
 * recording follows the shared isRecording flag. Infrastructure events only update deviceSet and
 * queue work; a single worker thread connects and disconnects clients and fills devices and
 * recorders. Those collections and the flag are guarded by this object's lock, which the control
 * methods also take. getData flushes the recorders and zips the recording folder, and quit stops
 * recording, ends the worker and closes the clients.
 */
package de.milaro.core.recording.simple;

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
import de.milaro.core.recording.shared.RecordingControl;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records the events of all "Socket" devices found in the infrastructure.
 */
public class SimpleRecording implements Quitable, RecordingControl {
	private Map<PublishedDeviceDescription, NetworkPublisherClient> devices = new HashMap<>();
	
	/**
	 * Devices announced and not yet removed, including ones whose connection is still queued and
	 * ones skipped for lacking events. It deduplicates add and remove requests.
	 */
	private Set<PublishedDeviceDescription> deviceSet = new HashSet<>();
	
	private Infrastructure infra = DistributedInfrastructure.createInstance(null);
	
	private boolean isRecording = false;
	
	private Map<PublishedDeviceDescription, SimpleRecorder> recorders = new HashMap<>();
	
	/**
	 * Runs connection and cleanup tasks one at a time, in submission order, away from the thread
	 * that delivers infrastructure events.
	 */
	private ExecutorService threadpool = Executors.newSingleThreadExecutor();
	
	public SimpleRecording() throws InfrastructureException {
		// The observer is added before the search, so answers to the search are seen.
		this.infra.addObserver(new Observer<InfrastructureEvent>() {

			@Override
			public void notify(Observable<? extends InfrastructureEvent> sender, InfrastructureEvent event, Filter filter) {
				if (event.device == null || !"Socket".equals(event.device.getType()))
					return;
				switch (event.getEventType()) {
				// A search answer and a fresh announcement are handled alike; deviceSet absorbs
				// repeats.
				case ANSWER_DEVICE:
				case NEW_DEVICE:
					infraAddDevice(event.device);
					break;
				case DEVICE_REMOVED:
					infraRemoveDevice(event.device);
					break;
				default:
					break;
				}
			}
		});
		PublishedDeviceDescription pattern = new PublishedDeviceDescription(null, null, null, "Socket", null, -1);
		this.infra.searchDevice(pattern);
	}
	
	private synchronized void infraAddDevice(final PublishedDeviceDescription device) {
		// deviceSet is updated under the lock so repeated announcements schedule one connection.
		// The single worker thread runs add and remove tasks in submission order, none after quit.
		if (this.threadpool.isShutdown() || !deviceSet.add(device))
			return;
		this.threadpool.execute(new Runnable() {
			@Override
			public void run() {
				NetworkPublisherClient npc = null;
				try {
					npc = new NetworkPublisherClient(device.getHost().getHostAddress(), device.getPort());
					ClassDescriptor cd = npc.getClassDescriptor();
					// devices without events are not recorded
					if (cd.getEventType() == null) {
						// The device stays in deviceSet, so further announcements of it are
						// ignored until it is removed.
						npc.close();
						return;
					}
					synchronized (SimpleRecording.this) {
						// After quit the client is closed instead of registered.
						if (threadpool.isShutdown()) {
							npc.close();
							return;
						}
						devices.put(device, npc);
						SimpleRecorder rec = new SimpleRecorder(npc, device.getID());
						recorders.put(device, rec);
						// Devices connected while recording is on start recording right away.
						if (isRecording)
							rec.startRecording();
					}
				} catch (PublisherClient.PublisherClientException e) {
					e.printStackTrace();
					if (npc != null)
						npc.close();
					synchronized (SimpleRecording.this) {
						// Forgetting the device lets a later announcement retry the connection.
						deviceSet.remove(device);
					}
				}
			}
		});
	}
	
	private synchronized void infraRemoveDevice(final PublishedDeviceDescription device) {
		// Only devices still in deviceSet queue a removal. The task runs after any pending add for
		// the same device, and finds nothing in the maps if that add failed or skipped the device.
		if (this.threadpool.isShutdown() || !deviceSet.remove(device))
			return;
		this.threadpool.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (SimpleRecording.this) {
					SimpleRecorder rec = recorders.remove(device);
					if (rec != null)
						rec.stopRecording();
					NetworkPublisherClient npc = devices.remove(device);
					if (npc != null)
						npc.close();
				}
			}
		});
	}

	@Override
	public synchronized boolean dataAvailable() {
		// Answers from the first recorder in map iteration order; with no recorders the result is
		// false.
		Iterator<SimpleRecorder> iterator = this.recorders.values().iterator();
		if (iterator.hasNext()) {
			SimpleRecorder r = iterator.next();
			return r.dataAvailable();
		}
		return false;
	}
	
	@NoProperty
	@Override
	public synchronized byte[] getData() {
		if (this.isRecording)
			System.err.println("Recording is running, data maybe be truncated...");
		// Flushing first puts buffered lines on disk before the folder is zipped.
		for (SimpleRecorder r : this.recorders.values())
			r.flushData();
		Iterator<SimpleRecorder> iterator = this.recorders.values().iterator();
		if (iterator.hasNext()) {
			SimpleRecorder r = iterator.next();
			try {
				// The folder comes from the first recorder. A null result means there are no
				// recorders or the zip failed.
				return ZipTools.zipFolderToByteArray(r.getSuperFolder());
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	@NoProperty
	@Override
	public synchronized void getData(File file) {
		if (this.isRecording)
			System.err.println("Recording is running, data maybe be truncated...");
		for (SimpleRecorder r : this.recorders.values())
			r.flushData();
		Iterator<SimpleRecorder> iterator = this.recorders.values().iterator();
		// With no recorders no file is written.
		if (iterator.hasNext()) {
			SimpleRecorder r = iterator.next();
			try {
				ZipTools.zipFolderToFile(r.getSuperFolder(), file);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
	}

	@NoProperty
	@Override
	public void getData(String file) {
		this.getData(new File(file));
	}

	@Override
	public synchronized Set<String> getIDs() {
		// Sorted IDs of devices that have a recorder; pending or skipped devices are absent.
		Set<String> ret = new TreeSet<>();
		for (PublishedDeviceDescription rec : this.recorders.keySet())
			ret.add(rec.getID());
		return ret;
	}

	@Override
	public boolean isRecording() {
		return this.isRecording;
	}
	
	@Override
	public synchronized void restart() {
		if (!this.isRecording)
			return;
		// Delegates to each recorder's restartRecording, and only while recording is on.
		for (SimpleRecorder rec : this.recorders.values())
			rec.restartRecording();
	}
	
	@Override
	public synchronized void start() {
		if (this.isRecording)
			return;
		// Set before the loop and under the lock, so an add task that registers a recorder
		// afterwards also starts it.
		this.isRecording = true;
		for (SimpleRecorder rec : this.recorders.values())
			rec.startRecording();
	}
	
	@Override
	public synchronized void stop() {
		if (!this.isRecording)
			return;
		this.isRecording = false;
		for (SimpleRecorder rec : this.recorders.values())
			rec.stopRecording();
	}

	@Override
	public synchronized void quit() {
		// Recording stops before the clients are closed. The worker thread ends once its queued
		// tasks have run.
		this.stop();
		this.threadpool.shutdown();
		// Closing happens under the lock, and a queued add task checks isShutdown under the same
		// lock. So that task has either registered its client before this loop or closes the
		// client itself. The maps are not cleared.
		for (NetworkPublisherClient npc : this.devices.values())
			npc.close();
	}
}
