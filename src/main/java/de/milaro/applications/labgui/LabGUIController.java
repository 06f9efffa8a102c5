/*
 * Keeps LabGUI's device list in step with the infrastructure. Infrastructure events are received
 * through notify, turned into add or remove tasks, and queued on a scheduler under the device ID;
 * those tasks then update the shared device list and the GUI. initDevices must run first, because
 * it registers the observer and then calls reset. reset closes every device and starts a new
 * search. Locations are created on demand, one per key, each building its panel on the Swing event
 * thread.
 */
package de.milaro.applications.labgui;

import de.milaro.applications.labgui.device.LabGUIDevice;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.gclass.GParameterized;
import de.milaro.core.base.infrastructure.Infrastructure;
import de.milaro.core.base.infrastructure.InfrastructureEvent;
import de.milaro.core.base.infrastructure.InfrastructureException;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.core.gui.informationprovider.DeviceInformationProvider;
import de.milaro.core.pojop.TaskScheduler;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main controller for LabGUI.
 * Communicates with the infrastructure and manages the devices 
 */
public class LabGUIController implements Observer<InfrastructureEvent> {
	
	private static final Logger LOGGER = LogManager.getLogger(LabGUIController.class);
	
	private final LabGUI labgui;
	
	private final ClassLoader labguiClassLoader;
	
	/**
	 * The list is a synchronized wrapper, so iteration must hold the list's own lock, as reset,
	 * the tasks and getDeviceHashMap do.
	 */
	final List<LabGUIDevice<?>> devices;
	/**
	 * Lookups here are guarded in getLocation by locationCreation, not just by the map's own
	 * locking.
	 */
	final Map<String, Location> locations;

	private final Infrastructure infrastructure;
	
	private final DeviceInformationProvider labGUIInformationProvider;
	
	private final boolean useInformationProviderGUIComponents;
	
	public LabGUIController(LabGUI labgui, Infrastructure infrastructure, 
			DeviceInformationProvider informationProvider,
			ClassLoader labguiClassLoader, 
			boolean useInformationProviderGUIComponents) {
		this.labgui = labgui;
		this.labguiClassLoader = labguiClassLoader;
		this.useInformationProviderGUIComponents = useInformationProviderGUIComponents;
		this.devices = Collections.synchronizedList(new ArrayList<LabGUIDevice<?>>());
		this.locations = Collections.synchronizedMap(new HashMap<String, Location>());
		
		this.infrastructure = infrastructure;
		this.labGUIInformationProvider = informationProvider;
	}
	
	public DeviceInformationProvider getInformationProvider() {
		return labGUIInformationProvider;
	}

	/**
	 * Add and remove tasks are queued under the device ID, so stopTasks can cancel only that
	 * device's pending work, and stopAll can cancel everything.
	 */
	private final TaskScheduler initializationThreadScheduler = 
			new TaskScheduler("LabGUI device initialization", 0, 60*1000);

	void initDevices() {
		// Registering before reset means events answering the search that reset starts are not
		// missed.
		infrastructure.addObserver(this);
		
		reset();
	}
	
	public void reset() {
		//TODO: display progress bar
		initializationThreadScheduler.stopAll();
		
		// The selection is cleared before the devices it might point to are closed.
		labgui.setSelectedDevice(null);
		
		// remove devices
		synchronized (devices) {
			for (LabGUIDevice<?> d : devices)
				d.close();
			
			devices.clear();
		}
		
		labgui.resetLabGUI();
		
		// search for devices again
		try {
			// If the search fails, it is only logged. The list then stays empty until later
			// infrastructure events add devices.
			infrastructure.searchDevice(new PublishedDeviceDescription(null, null, null, null, null, -1));
		} catch (InfrastructureException e) {
			// cannot search for devices
			LOGGER.fatal("cannot search for devices in infrastructure", e);
		}			
	}
	
	/**
	 * Returns the live synchronized list, not a copy. Callers that iterate it must synchronize on
	 * it.
	 */
	public List<LabGUIDevice<?>> getDevices() {
		return devices;
	}
	
	private void removeDevice(LabGUIDevice<?> device) {
		device.close();
		devices.remove(device);

		// Tasks already queued for this ID are cancelled, so a late add task cannot bring the
		// device back.
		initializationThreadScheduler.stopTasks(device.getID());
		
		LabGUIDevice<?> activeDevice = labgui.getSelectedDevice();
		// IDs are compared rather than references. The table then keeps the selection unless the
		// removed device was the selected one.
		if (activeDevice != null && device.getID().equals(activeDevice.getID()))
			activeDevice = null;
		labgui.updateDeviceTable(activeDevice);
	}	
	
	public void updateDeviceInGUI(LabGUIDevice<?> device) {
		labgui.updateDevice(device);
	}
	
	/**
	 * Task that adds a device to the pool of known devices
	 */
	private class DeviceAddTask implements Runnable {
		private PublishedDeviceDescription deviceDescription;
		public DeviceAddTask(PublishedDeviceDescription deviceDescription) {
			this.deviceDescription = deviceDescription;
		}
		
		@Override
		public void run() {
			LabGUIDevice<?> dev = null;
			synchronized (devices) {
				for (LabGUIDevice<?> d : devices) {
					if (d.getID().equals(deviceDescription.getID())) { 
						dev = d;
						break;
					}
				}
			}
			
			if (dev == null) {
				// first device description for this id
				dev = new LabGUIDevice<>(deviceDescription.getID(), 
						deviceDescription.getClazz(), LabGUIController.this);
				synchronized (devices) {
					devices.add(dev);
				}
				// create gui elements
				labgui.addDevice(dev);
				
				LOGGER.debug("created new device " + dev.getID());
			}
			// This runs for every description, including the one that just created the device.
			dev.addDeviceDescription(deviceDescription);
			labgui.updateDeviceTable(labgui.getSelectedDevice());
		}
	}
	
	/**
	 * Task that removes a device from the pool of known devices
	 */
	private class DeviceRemoveTask implements Runnable {
		private PublishedDeviceDescription deviceDescription;
		
		public DeviceRemoveTask(PublishedDeviceDescription deviceDescription) {
			this.deviceDescription = deviceDescription;
		}
		
		@Override
		public void run() {
			LabGUIDevice<?> dev = null;
			synchronized (devices) {
				for (LabGUIDevice<?> d : devices) {
					if (d.getID().equals(deviceDescription.getID())) { 
						dev = d;
						break;
					}
				}
			}
			
			// device was found
			if (dev != null) {
				dev.removeDeviceDescription(deviceDescription);
				
				if (dev.canRemove()) {
					// this was the last device description
					// remove device
					removeDevice(dev);

					LOGGER.debug("removed device " + dev.getID());
				}
			}
		}
	}
	
	/**
	 * called by Infrastructure
	 * 
	 * device was removed from infrastructure
	 * @param deviceDescription description of removed device
	 */
	private void infrastructureRemoveDevice(
			final PublishedDeviceDescription deviceDescription) {
		LOGGER.debug("removing deviceDescription " + deviceDescription);
		
		initializationThreadScheduler.add(deviceDescription.getID(), new DeviceRemoveTask(deviceDescription));
	}

	/**
	 * called by Infrastructure
	 * 
	 * new device is available from infrastructure
	 * @param deviceDescription description of new device
	 */
	private void infrastructureAddDevice(
			final PublishedDeviceDescription deviceDescription) {
		try {
			// The "hide" property is read as a list of strings, and a device whose list contains
			// "labgui" is skipped. If deserialization fails, the error is only logged and the
			// device is still added.
			List<String> hideStrings = (List<String>) deviceDescription.getProperties().get("hide", 
					new GParameterized(List.class, GClass.fromClass(String.class)));
			if (hideStrings != null && hideStrings.contains("labgui"))
				return;		
			
		} catch (DeserializableException e) {
			LOGGER.debug("failed to deserialize hide value", e);
		}
		
		LOGGER.debug("adding deviceDescription " + deviceDescription);

		// Queueing the task keeps device creation and GUI work off the thread that delivers
		// infrastructure events.
		initializationThreadScheduler.add(deviceDescription.getID(), new DeviceAddTask(deviceDescription));		
	}
	
	/**
	 * provide currently known devices as hash of "@" + ID -> Device
	 * @return hash of "@" + ID -> Device
	 */
	public Map<String, Object> getDeviceHashMap() {
		// Builds a fresh map on each call. For example, a device with ID "x1" appears under the
		// key "@x1", mapped to its getDevice() value.
		final Map<String, Object> ret = new HashMap<String, Object>();
		
		synchronized (devices) {
			for (LabGUIDevice<?> d : this.devices)
				ret.put("@" + d.getID(), d.getDevice());
		}
		
		return ret;
	}

	@Override
	public void notify(Observable<? extends InfrastructureEvent> sender,
			InfrastructureEvent event, Filter filter) {
		try {
			// ANSWER_DEVICE and NEW_DEVICE both lead to an add and DEVICE_REMOVED to a remove. All
			// other event types are ignored.
			switch(event.getEventType()) {
			case ANSWER_DEVICE:
				infrastructureAddDevice(event.device);
				break;
			case DEVICE_REMOVED:
				infrastructureRemoveDevice(event.device);
				break;
			case NEW_DEVICE:
				infrastructureAddDevice(event.device);
				break;
			default:
				break;
			}
		} catch (Throwable t) {
			// uncaught throwable
			// log it completely
			LOGGER.error("uncaught throwable detected while processing infrastructure event " + event.toString(), t);
		}
	}

	public LabGUI getLabGUI() {
		return labgui;
	}

	public ClassLoader getLabGUIClassLoader() {
		return labguiClassLoader;
	}
	
	/**
	 * Location of devices. One location is bound to one tab within the LabGUI window.
	 */
	public class Location {
		private final String name;
		
		private LabGUIPanel panel;
		
		public Location(final String name) {
			this.name = name;
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						panel = new LabGUIPanel(Location.this);
						labgui.addLocationPanel(Location.this);
					}
				});
			} catch (InterruptedException e) {
				LOGGER.fatal("unexpected exception while creating new LabGUIPanel", e);
			} catch (InvocationTargetException e) {
				LOGGER.fatal("unexpected exception while creating new LabGUIPanel", e);
			}
		}
		
		public String getName() {
			return name;
		}
		
		public LabGUIPanel getPanel() {
			return panel;
		}
		
		//TODO: store devices

		public void addDevice(final LabGUIDevice<?> device) {
			// Panel updates are posted to the event thread and return at once, so they may run
			// after the caller continues.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					panel.addDevice(device);
				}
			});
		}
		
		public void updateDevice(final LabGUIDevice<?> device) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					panel.updateDevice(device);
				}
			});
		}

		public void removeDevice(final LabGUIDevice<?> device) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					panel.removeDevice(device);
				}
			});
		}

		public void setSelectedDevice(LabGUIDevice<?> selectedDevice) {
			labgui.setSelectedDevice(selectedDevice);
		}
	}

	/**
	 * Makes the get-then-create step in getLocation atomic, so concurrent callers with the same
	 * key share one Location and only one panel is built.
	 */
	private Object locationCreation = new Object();
	
	/**
	 * Returns the Location for a certain key
	 * @param key name of the location
	 * @return the existing or newly created Location
	 */
	public Location getLocation(String key) {
		synchronized (locationCreation) {
			Location l = locations.get(key);
			if (l != null)
				return l;
			
			// This runs while locationCreation is held, and the constructor waits for the event
			// thread. So any event-thread code that needs this lock would block until the panel is
			// built.
			l = new Location(key);
			locations.put(key, l);
			
			return l;
		}
	}

	/**
	 * Returns true if the GUI components of the information provider should be used.
	 * @return true if the GUI components of the information provider should be used, false otherwise
	 */
	public boolean isUseInformationProviderGUIComponents() {
		return useInformationProviderGUIComponents;
	}

}
