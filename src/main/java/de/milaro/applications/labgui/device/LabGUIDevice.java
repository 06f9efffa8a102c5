/*
 * Wraps one GUI device and holds the active backing object behind a proxy from
 * ObjectAbstractionLayer. It first tries to load the device's interface classes with the
 * controller's class loader; if that fails, it stays uninitialized until a network description
 * supplies a class loader that can load them. Candidate backing objects (none, local copy, local
 * object, socket or tuplespace clients) sit in a priority-sorted list, and the ready one with the
 * highest priority is activated. Control components and per-location representation components are
 * created from announced GUI component types, observe each other, and are picked by priority. Most
 * shared collections are synchronized lists or maps.
 */
package de.milaro.applications.labgui.device;

import de.milaro.applications.labgui.LabGUIController;
import de.milaro.applications.labgui.LabGUIController.Location;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.gclass.GParameterized;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.core.base.type.Position;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.base.type.Type;
import de.milaro.core.gui.device.AbstractDevice;
import de.milaro.core.gui.impl.DefaultControlComponent;
import de.milaro.core.gui.impl.DefaultRepresentationComponent;
import de.milaro.core.gui.impl.InvisibleRepresentationComponent;
import de.milaro.core.gui.impl.SimpleControlComponent;
import de.milaro.core.gui.impl.event.ConnectionStatusEvent;
import de.milaro.core.gui.impl.event.DeviceInformationUpdateEvent;
import de.milaro.core.gui.informationprovider.DeviceInformationProvider;
import de.milaro.core.gui.interfaces.DeviceControlComponent;
import de.milaro.core.gui.interfaces.DeviceRepresentationComponent;
import de.milaro.core.gui.interfaces.GUIComponent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.core.pojop.NetworkPublisherClient;
import de.milaro.core.pojop.PublisherClient;
import de.milaro.core.pojop.PublisherClient.PublisherClientException;
import de.milaro.core.pojop.PublisherClientInformationProvider;
import de.milaro.core.pojop.PublisherClientProxy;
import de.milaro.core.tuplespace.TuplespacePublisherClient;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LabGUIDevice<D> extends AbstractDevice<D> {
	
	private static final Logger LOGGER = LogManager.getLogger(LabGUIDevice.class);
	
	/**
	 * Passed to disableDevice as millisUntilForce when the "none" instance is activated, so the
	 * disable step is given 10000 ms.
	 */
	private static final int DISABLE_DEVICE_WAIT_MILLIS = 10000;
	
	/**
	 * Sorts by descending priority, so components with priorities 5 and 10 come out as 10, 5;
	 * equal priorities keep their order because Collections.sort is stable.
	 */
	private static final Comparator<GUIComponent<?>> componentComparator = new Comparator<GUIComponent<?>>() {
		@Override
		public int compare(GUIComponent<?> o1, GUIComponent<?> o2) {
			return o1.getPriority() > o2.getPriority() ? -1 : (o1.getPriority() < o2.getPriority() ? 1 : 0);
		}
	};
	
	/**
	 * Set to true only by initialize(). It gates component instantiation and initialization,
	 * getDevice(), and the readiness of the local copy instance.
	 */
	private boolean initialized;
	
	private final String id;
	private final LabGUIController controller;

	private final Type deviceType;
	private final Type[] interfaceTypes;
	/**
	 * Stays null until every interface type has loaded with one class loader. isApplicable walks
	 * this array.
	 */
	private Class<?>[] interfaces;

	/**
	 * Starts as the controller's loader and is replaced by the loader of the first network
	 * instance that can load all interface types.
	 */
	private ClassLoader deviceClassLoader;
	
	/**
	 * Created in initialize(). Each DeviceInstance.onActivate points its current object at that
	 * instance's backing object.
	 */
	private ObjectAbstractionLayer<D> objectAbstractionLayer;
	
	private Tree localInstanceTree;
	private D localDevice;

	/**
	 * Keyed by the location names from the information provider's position maps; a null key is
	 * never stored.
	 */
	private final Map<String, DeviceLocation> locations;
	
	private final PropertyMap propertyMap;
	private Map<String, String> displayName;
	
	/**
	 * Kept sorted by descending priority by reselectPreferredDeviceInstance. It starts with a
	 * NoneDeviceInstance added in the constructor.
	 */
	private final List<DeviceInstance> deviceInstances;
	
	private final List<DeviceControlComponent<D>> controlComponents;
	/**
	 * Records every control component class already handled, including those whose instance was
	 * not applicable, so a class is never instantiated twice.
	 */
	private final List<Class<? extends DeviceControlComponent<D>>> controlComponentClasses;
	private final List<Class<? extends DeviceRepresentationComponent<D>>> representationComponentClasses;
	/**
	 * Every GUI component type announced so far, plus the four default types. It only grows, so
	 * types that failed to load are retried on each update.
	 */
	private final Set<Type> guiComponentTypes;
	
	private DeviceControlComponent<D> curUsedControlComponent;
	
	/**
	 * Null means nothing is active. initialize() resets it to null so that the next selection
	 * activates an instance against the new abstraction layer.
	 */
	private DeviceInstance currentInstance;
	

	public ClassLoader getDeviceClassLoader() {
		return deviceClassLoader;
	}
	
	public Map<String, String> getDisplayName() {
		return displayName;
	}

	@Override
	public String getID() {
		return this.id;
	}
	
	@Override
	protected boolean disableDevice(long millisUntilForce) {
		// The ConnectionStatusEvent is broadcast only when the base implementation returns true.
		boolean ret =  super.disableDevice(millisUntilForce);
		if (ret) {
			this.sendGUIEvent(new ConnectionStatusEvent(false));
		}
		return ret;
	}
	
	@Override
	protected boolean enableDevice() {
		boolean ret = super.enableDevice();
		if (ret) {
			this.sendGUIEvent(new ConnectionStatusEvent(true));
		}
		return ret;
	}
	
	/**
	 * Sends the event to every control component and to every representation component of every
	 * location, with null as the source and as the extra argument. Locks are taken in the order:
	 * control list, location map, then each location's list.
	 */
	private void sendGUIEvent(GUIEvent event) {
		synchronized (this.controlComponents) {
			for (GUIComponent<?> c : this.controlComponents) {
				c.notify(null, event, null);
			}
		}
		synchronized (this.locations) {
			for (DeviceLocation l : this.locations.values()) {
				synchronized (l.representationComponents) {
					for (GUIComponent<?> c : l.representationComponents) {
						c.notify(null, event, null);
					}
				}
			}
		}
	}


	public DeviceControlComponent<D> getCurUsedControlComponent() {
		return this.curUsedControlComponent;
	}


	public void setCurUsedControlComponent(DeviceControlComponent<D> curUsedControlComponent) {
		this.curUsedControlComponent = curUsedControlComponent;
	}

	/**
	 * Constructs the device object and initializes its type, its interfaces and
	 * its controlcomponents for invocation. If the interface classes cannot be
	 * loaded at startup, initialization waits for network instances to provide
	 * the needed class data.
	 * 
	 * @param id
	 *            the device id
	 * @param classDescriptor
	 *            describes the device type and its interfaces
	 * @param controller
	 *            the controller managing this device
	 */
	public LabGUIDevice(String id, ClassDescriptor classDescriptor, LabGUIController controller) {
		super(false);
		this.id = id;
		this.propertyMap = new PropertyMap();
		
		this.controller = controller;
		
		this.initialized = false;

		this.deviceClassLoader = this.controller.getLabGUIClassLoader();

		this.deviceType = classDescriptor.getType();
		this.interfaceTypes = classDescriptor.getInterfaces();

		LOGGER.trace("LabGUIDevice: new device " + id + " has type " + this.deviceType + " and implements " + this.interfaceTypes.length + " interfaces");

		// The instance list must exist before the NoneDeviceInstance is added. Adding it triggers
		// selection, and objectAbstractionLayer is still null at that point, which
		// NoneDeviceInstance.onActivate allows for.
		this.deviceInstances = Collections.synchronizedList(new ArrayList<DeviceInstance>());
		
		this.addDeviceInstance(new NoneDeviceInstance());
		
		this.locations = Collections.synchronizedMap(new HashMap<String, DeviceLocation>());
		
		this.controlComponents = Collections.synchronizedList(new ArrayList<DeviceControlComponent<D>>());
		this.controlComponentClasses = Collections.synchronizedList(new ArrayList<Class<? extends DeviceControlComponent<D>>>());
		this.representationComponentClasses = Collections.synchronizedList(new ArrayList<Class<? extends DeviceRepresentationComponent<D>>>());
		this.guiComponentTypes = Collections.synchronizedSet(new HashSet<Type>());


		// The result is ignored. On failure the device stays uninitialized until
		// addDeviceDescription brings a network instance whose class loader can load the
		// interfaces.
		this.initializeAtStartup();
		
		// Runs after the initialization attempt, so components from the information provider are
		// only instantiated if startup initialization succeeded.
		this.updateInformationProviderData(controller.getInformationProvider(), this.deviceClassLoader);
	}

	/**
	 * Two descriptions match only if ID, host, port and transport type are all equal; a socket and
	 * a tuplespace entry on the same host and port therefore stay separate instances.
	 */
	public boolean equalsHostPort(PublishedDeviceDescription pdd1, PublishedDeviceDescription pdd2) {
		return pdd1.getID().equals(pdd2.getID()) && pdd1.getHost().equals(pdd2.getHost())
				&& pdd1.getPort() == pdd2.getPort() && pdd1.getType().equals(pdd2.getType());
	}

	/**
	 * Merges the description's properties first. A repeated description reuses its existing
	 * instance, so only its GUI component types are re-read, using that instance's class loader.
	 */
	public void addDeviceDescription(PublishedDeviceDescription deviceDescription) {
		updatePropertyMap(deviceDescription.getProperties());
		
		NetworkDeviceInstance deviceInstance = null;
		synchronized (this.deviceInstances) {
			for (DeviceInstance di : this.deviceInstances) {
				if (di instanceof LabGUIDevice.NetworkDeviceInstance) {
					if (equalsHostPort(((NetworkDeviceInstance) di).deviceDescription, deviceDescription)) {
						deviceInstance = (NetworkDeviceInstance) di;
						break;
					}
				}
			}
		}
		
		if (deviceInstance == null) {
			deviceInstance = new NetworkDeviceInstance(deviceDescription);
			this.addDeviceInstance(deviceInstance);
			
			if (!this.initialized) {
				// The result is ignored; if this instance's loader cannot load the interfaces, the
				// next new description gets the same chance.
				this.initializeWithNetworkInstance(deviceInstance);
			}
			// addDeviceInstance already reselected, but initialization reset currentInstance and
			// created this instance's proxy, so selection must run again to activate a ready
			// instance.
			this.reselectPreferredDeviceInstance();
		}
		
		this.addGUIComponents(deviceDescription.getProperties(), deviceInstance.deviceInstanceClassLoader);
	}
	
	/**
	 * Closes the matching client. A new instance is picked only if the removed one was the active
	 * instance; otherwise the current selection stays.
	 */
	public void removeDeviceDescription(PublishedDeviceDescription deviceDescription) {
		NetworkDeviceInstance deviceInstance = null;
		synchronized (this.deviceInstances) {
			for (DeviceInstance di : this.deviceInstances) {
				if (di instanceof LabGUIDevice.NetworkDeviceInstance) {
					if (equalsHostPort(((NetworkDeviceInstance) di).deviceDescription, deviceDescription)) {
						deviceInstance = (NetworkDeviceInstance) di;
						break;
					}
				}
			}
			if (deviceInstance != null) {
				this.deviceInstances.remove(deviceInstance);
				deviceInstance.close();
				if (this.currentInstance == deviceInstance) {
					this.reselectPreferredDeviceInstance();
				}
			}
		}
	}
	
	/**
	 * Stops at the first interface type that cannot be loaded, leaving interfaces null and the
	 * device uninitialized.
	 */
	private boolean initializeAtStartup() {
		ClassLoader cl = this.deviceClassLoader;
		List<Class<?>> interfaces = new ArrayList<Class<?>>();

		for (Type t : this.interfaceTypes) {
			t.initializeJavaClass(cl);
			if (t.getJavaClass() == null) {
				LOGGER.warn("initializing the device " + this.id + " at startup failed: class " + t + " cannot be loaded. waiting for network instances to provide the needed class data");
				return false;
			}
			interfaces.add(t.getJavaClass());
		}
		this.interfaces = interfaces.toArray(new Class[interfaces.size()]);

		
		this.initialize();		

		return true;
	}

	/**
	 * Same loading loop as at startup, but using the network instance's loader, which on success
	 * becomes the device's loader.
	 */
	private boolean initializeWithNetworkInstance(NetworkDeviceInstance deviceInstance) {
		ClassLoader cl = deviceInstance.deviceInstanceClassLoader;
		LOGGER.debug("ClassLoader of " + this.id + " is " + cl);
		List<Class<?>> interfaces = new ArrayList<Class<?>>();
		
		for (Type t : this.interfaceTypes) {
			t.initializeJavaClass(cl);
			if (t.getJavaClass() == null) {
				LOGGER.warn("device instance " + deviceInstance + " not suitable for initializing the device " + this.id + ": class " + t + " cannot be loaded");
				return false;
			}
			interfaces.add(t.getJavaClass());
		}
		this.interfaces = interfaces.toArray(new Class[interfaces.size()]);
		
		// Must precede the reload loop, because NetworkDeviceInstance.reload copies
		// LabGUIDevice.this.deviceClassLoader into each instance.
		this.deviceClassLoader = cl;
		LOGGER.debug("DeviceClassLoader of " + this.id + " is " + cl);

		// Runs before the other instances are reloaded so that initialized is already true; their
		// reload() then calls their own initialize() and builds proxies.
		this.initialize();

		synchronized (this.deviceInstances) {
			for (DeviceInstance di : this.deviceInstances) {
				if (di != deviceInstance) {
					di.reload();
				}
			}
			
			// This instance's client was already built with the adopted loader, so it only needs
			// its proxy and information data, not a reload.
			deviceInstance.initialize();
		}
		
		return true;
	}
	
	private void initialize() {
		// Built from the interface classes resolved just before.
		this.objectAbstractionLayer = new ObjectAbstractionLayer<D>(this.interfaces);
		this.currentInstance = null;
		
		// Set before updateGUIComponents so that addControlComponents and
		// addRepresentationComponents initialize new components and reselect the ones in use.
		this.initialized = true;

		this.propertyMap.setDefaultClassLoader(this.deviceClassLoader);
		
		this.updateGUIComponents(this.deviceClassLoader);
		for (DeviceControlComponent<D> dcc : this.controlComponents) {
			dcc.initialize(this, this.deviceClassLoader);
		}
		for (DeviceLocation l : this.locations.values()) {
			for (DeviceRepresentationComponent<D> drc : l.representationComponents) {
				drc.initialize(this, this.deviceClassLoader);
			}
		}

		
	}
	
	/**
	 * Makes each given component and every other control or representation component, across all
	 * locations, observe one another, and registers the LabGUI as an observer of each given
	 * component. Removing before adding keeps a pair from being registered twice when this runs
	 * again. Because callers add the new components to their lists first, the c1 != c2 check skips
	 * self-observation.
	 */
	private void addObserver(List<GUIComponent<D>> comps) {
		for (GUIComponent<?> c1 : comps) {
			for (DeviceLocation l : this.getLocations().values()) {
				for (GUIComponent<?> c2 : l.representationComponents) {
					if (c1 != c2) {
						c1.removeObserver(c2);
						c1.addObserver(c2);

						c2.removeObserver(c1);
						c2.addObserver(c1);
					}
				}
			}
			for (GUIComponent<?> c2 : this.controlComponents) {
				if (c1 != c2) {
					c1.removeObserver(c2);
					c1.addObserver(c2);
	
					c2.removeObserver(c1);
					c2.addObserver(c1);
				}
			}
			
			synchronized (this.controller.getLabGUI()) {
				c1.removeObserver(this.controller.getLabGUI());
				c1.addObserver(this.controller.getLabGUI());				
			}
		}
		
	}

	/**
	 * displayName, localInstanceTree and localDevice are filled only once: the first provider that
	 * returns a non-null value wins, and later providers are ignored for them. Finding a local
	 * tree or local object adds the matching instance, which triggers reselection.
	 */
	private void updateInformationProviderData(DeviceInformationProvider informationProvider, ClassLoader classLoader) {

		if (this.displayName == null) {
			this.displayName = informationProvider.getDisplayName(this.id);
			LOGGER.trace("Device " + this.id + ": displayName = " + this.displayName);
		}
		
		if (this.localInstanceTree == null) {
			this.localInstanceTree = informationProvider.getLocalInstanceTree(this.id);
			LOGGER.trace("Device " + this.id + ": localInstanceTree = " + this.localInstanceTree);
			if (this.localInstanceTree != null) {
				this.addDeviceInstance(new LocalCopyDeviceInstance());
			}
		}
		if (this.localDevice == null) {
			this.localDevice = (D) informationProvider.getLocalInstance(this.id);
			LOGGER.trace("Device " + this.id + ": localDevice = " + this.localDevice);
			if (this.localDevice != null) {
				this.addDeviceInstance(new LocalDeviceInstance());
			}
		}
		
		// Control and representation classes from the provider are taken only after initialization
		// and when the controller allows them.
		if (this.initialized && this.controller.isUseInformationProviderGUIComponents()) {
			this.addControlComponents(informationProvider.getControlComponentClasses(), classLoader);
			this.addRepresentationComponents(informationProvider.getRepresentationComponentClasses(), classLoader);
		}
		

		Map<String, Position> position = informationProvider.getPosition(this.id);
		LOGGER.trace("device " + this.id + " has position map " + position);
		if (position != null) {
			for(Entry<String, Position> entry : position.entrySet()) {
				// A known location is moved only when the new position is non-null and differs,
				// and then its Location is asked to refresh this device.
				if (this.locations.containsKey(entry.getKey())) {
					DeviceLocation l = this.locations.get(entry.getKey());
					if (l != null && entry.getValue() != null && !entry.getValue().equals(l.getPosition())) {
						l.setPosition(entry.getValue());
						l.getLocation().updateDevice(this);
					}
				} else {
					if (entry.getKey() == null) {
						continue;
					}
					// A new location creates its DeviceLocation, which instantiates every
					// representation class known so far, and then registers the device with the
					// controller's Location.
					Location location = this.controller.getLocation(entry.getKey());
					DeviceLocation l = new DeviceLocation(location, entry.getValue());
					this.locations.put(entry.getKey(), l);
					location.addDevice(this);
				}
			}
			LOGGER.trace("Device: position " + position);
		}

		// Property changes go through updatePropertyMap so that listeners only get an update event
		// when something actually changed.
		PropertyMap pm = informationProvider.getPropertiesMap(this.id);
		this.updatePropertyMap(pm);
		this.addGUIComponents(pm, classLoader);			
	}
	
	/**
	 * Reads the "guicomponents" property as a list of Types and always adds the four default
	 * component types. Components are rebuilt only if the set of types grew and the device is
	 * initialized; for example, a second call with the same property adds nothing new and does
	 * nothing.
	 */
	private void addGUIComponents(PropertyMap pm, ClassLoader classLoader) {
		if (pm != null) {
			try {
				List<Type> types = (List<Type>) pm.get("guicomponents", new GParameterized(List.class, GClass.fromClass(Type.class)), classLoader);
				if (types == null) {
					types = new ArrayList<Type>();
				}
				types.add(new Type(DefaultControlComponent.class));
				types.add(new Type(SimpleControlComponent.class));
				types.add(new Type(DefaultRepresentationComponent.class));
				types.add(new Type(InvisibleRepresentationComponent.class));
				if (this.guiComponentTypes.addAll(types) && this.initialized) {
					this.updateGUIComponents(classLoader);
				}

			} catch (DeserializableException e) {
				LOGGER.warn("cannot deserialize 'guicomponents' property", e);
			}
		}
	}
	
	/**
	 * Resolves every known type with the given loader and splits the results into control and
	 * representation classes. A class that is both counts only as control. A type that does not
	 * load is skipped and tried again on the next call.
	 */
	private void updateGUIComponents(ClassLoader classLoader) {
		List<Class<?>> dccList = new ArrayList<Class<?>>();
		List<Class<?>> drcList = new ArrayList<Class<?>>();
		for (Type t : this.guiComponentTypes) {
			t.initializeJavaClass(classLoader);
			Class<?> c = t.getJavaClass();
			if (c != null) {
				if (DeviceControlComponent.class.isAssignableFrom(c)) {
					dccList.add(c);
				} else if (DeviceRepresentationComponent.class.isAssignableFrom(c)) {
					drcList.add(c);
				} else {
					LOGGER.warn("updateGUIComponents: class " + c + " is neither DeviceControlComponent nor DeviceRepresentationComponent");
				}
			} else {
				LOGGER.trace("updateGUIComponents: cannot finc java class of type " + t);
			}

		}
		this.addControlComponents(dccList.toArray(new Class[0]), classLoader);
		this.addRepresentationComponents(drcList.toArray(new Class[0]), classLoader);

	}
	
	/**
	 * Only classes not seen before are instantiated. A class is recorded even if its instance is
	 * not applicable or fails to construct, so it is never retried.
	 */
	private void addControlComponents(Class<?>[] ccc, ClassLoader classLoader) {
		List<Class<?>> newCCC = new ArrayList<Class<?>>();
		for (Class<?> c : ccc) {
			if (!this.controlComponentClasses.contains(c)) {
				newCCC.add(c);
			}
		}
		synchronized (this.controlComponentClasses) {
			this.controlComponentClasses.addAll((List) newCCC);
		}
		// Instances go into controlComponents before addObserver, so they are wired to each other
		// as well as to the existing components.
		List<DeviceControlComponent<D>> newDCC = this.createComponents((List) newCCC);
		synchronized (this.controlComponents) {
			this.controlComponents.addAll(newDCC);
		}
		this.addObserver((List<GUIComponent<D>>) (List<?>) newDCC);
		
		if (this.initialized) {
			for (DeviceControlComponent<D> dcc : newDCC) {
				dcc.initialize(this, classLoader);
			}
			this.reselectControlComponent();
		}
	}
	
	/**
	 * Switches to the top component only if no component is in use or the top priority is strictly
	 * higher. For example, a current component at 5 is replaced by a new one at 10, but not by
	 * another one at 5.
	 */
	private void reselectControlComponent() {
		synchronized (this.controlComponents) {
			Collections.sort(this.controlComponents, componentComparator);
			if (this.controlComponents.size() > 0 &&
					(this.curUsedControlComponent == null ||
						this.curUsedControlComponent.getPriority() < this.controlComponents.get(0).getPriority())) {
				this.curUsedControlComponent = this.controlComponents.get(0);
				this.controller.updateDeviceInGUI(this);
			}
		}
	}

	/**
	 * Each location gets its own fresh instances of the new classes, because createComponents runs
	 * once per location. The locations are copied first so the location map is not locked while
	 * waiting on the Swing thread.
	 */
	private void addRepresentationComponents(Class<?>[] rcc, ClassLoader classLoader) {
		List<Class<?>> newRCC = new ArrayList<Class<?>>();
		for (Class<?> c : rcc) {
			if (!this.representationComponentClasses.contains(c)) {
				newRCC.add(c);
			}
		}
		synchronized (this.representationComponentClasses) {
			this.representationComponentClasses.addAll((List) newRCC);
		}

		Map<String, DeviceLocation> tmpLocations = new HashMap<String, DeviceLocation>();
		synchronized (this.locations) {
			tmpLocations.putAll(this.locations);
		}
		synchronized (tmpLocations) {
			for (DeviceLocation l : tmpLocations.values()) {
				List<DeviceRepresentationComponent<D>> newDRC = this.createComponents((List) newRCC);
				synchronized (l.representationComponents) {
					l.representationComponents.addAll(newDRC);
					Collections.sort(l.representationComponents, componentComparator);
				}
				this.addObserver((List<GUIComponent<D>>) (List<?>) newDRC);
				if (this.initialized) {
					try {
						// invokeAndWait runs the initialization on the Swing event thread and
						// blocks until it is done, so reselectRepresentationComponent then sees
						// initialized components.
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override
							public void run() {
								for(DeviceRepresentationComponent<D> drc : newDRC) {
									drc.initialize(LabGUIDevice.this, classLoader);
								}
							}
						});
					} catch (InterruptedException e) {
						LOGGER.error(e, e);
					} catch (InvocationTargetException e) {
						LOGGER.error(e, e);
					}
					l.reselectRepresentationComponent();
				}
			}
		}
	}

	/**
	 * Merges into a scratch copy first, to find out whether the incoming entries add or change
	 * anything. Sending the same map twice changes nothing, so the second call sends no
	 * DeviceInformationUpdateEvent.
	 */
	private void updatePropertyMap(PropertyMap propertyMap) {
		if (propertyMap != null) {
			PropertyMap tmpMap = new PropertyMap();
			tmpMap.putAll(this.propertyMap);
			tmpMap.putAll(propertyMap);
			if (!tmpMap.equals(this.propertyMap)) {
				this.propertyMap.putAll(propertyMap);
				this.sendGUIEvent(new DeviceInformationUpdateEvent());
			}
		}
	}
	

	@Override
	public D getDevice() {
		// Null before initialization. Afterwards it returns the abstraction layer's proxy, whose
		// target follows the active instance.
		return this.initialized ? this.objectAbstractionLayer.getProxyObject() : null;
	}



	@Override
	public String toString() {
		return id;
	}

	public List<DeviceControlComponent<D>> getControlComponents() {
		return controlComponents;
	}

	public List<DeviceInstance> getDeviceInstances() {
		return deviceInstances;
	}
	
	/**
	 * The instance is removed before reselection so it cannot be chosen again, and closed
	 * afterwards.
	 */
	public void removeDeviceInstance(DeviceInstance deviceInstance) {
		synchronized (this.deviceInstances) {
			this.deviceInstances.remove(deviceInstance);
			if (deviceInstance == this.currentInstance) {
				this.reselectPreferredDeviceInstance();
			}
			deviceInstance.close();
		}
	}
	
	/**
	 * Every addition triggers reselection, so a ready instance with a higher priority takes over
	 * at once.
	 */
	public void addDeviceInstance(DeviceInstance deviceInstance) {
		synchronized (this.deviceInstances) {
			this.deviceInstances.add(deviceInstance);
			
			this.reselectPreferredDeviceInstance();
		}
	}
	
	/**
	 * Picks the first instance, in descending priority, that is ready and whose activation
	 * succeeds. The priorities are local 1000, socket 200, tuplespace 100, other network types 10,
	 * none 0 and local copy -100. Because "none" is always ready and always activates, the search
	 * stops there before reaching the local copy while "none" is in the list.
	 */
	private void reselectPreferredDeviceInstance() {
		synchronized (this.deviceInstances) {
			Collections.sort(this.deviceInstances, new DeviceInstanceComparator());
			for (DeviceInstance di : this.deviceInstances) {
				if (di.isReady() && setDeviceInstance(di)) {
					LOGGER.debug("reselectPreferredDeviceInstance from " + this.id + " chose " + di);
					break;
				}
			}
		}
	}
	
	/**
	 * The new instance is activated before the old one is deactivated. If activation fails, the
	 * old instance stays current. Selecting the current instance again returns true without
	 * activating it again.
	 */
	public boolean setDeviceInstance(DeviceInstance newInstance) {
		synchronized (this.deviceInstances) {
			DeviceInstance oldInstance = this.currentInstance;
			if (oldInstance == newInstance)
				return true;
			
			if (!newInstance.onActivate()) {
				return false;
			}
			if (oldInstance != null) {
				oldInstance.onDeactivate();
			}
			this.currentInstance = newInstance;
			return true;
		}
	}
	
	public DeviceInstance getCurUsedDeviceInstance() {
		return this.currentInstance;
	}

	/**
	 * True only if every listed instance is a NoneDeviceInstance; this includes an empty list.
	 */
	public boolean canRemove() {
		synchronized (this.deviceInstances) {
			for (DeviceInstance di : this.deviceInstances) {
				if (!(di instanceof LabGUIDevice.NoneDeviceInstance)) {
					return false;
				}
			}
			return true;
		}
	}

	public Map<String, DeviceLocation> getLocations() {
		return locations;
	}

	@Override
	public PropertyMap getPropertyMap() {
		return propertyMap;
	}
	
	/**
	 * Fallback instance: activating it disables the device and clears the proxy's target.
	 */
	private class NoneDeviceInstance implements DeviceInstance {

		@Override
		public String getDisplayName() {
			return "none";
		}
		@Override
		public String toString() {
			return this.getDisplayName();
		}

		@Override
		public boolean isReady() {
			return true;
		}

		@Override
		public void reload() {
		}

		@Override
		public void onDeactivate() {
		}

		@Override
		public void close() {
		}
		
		@Override
		public boolean onActivate() {
			disableDevice(DISABLE_DEVICE_WAIT_MILLIS);
			if (objectAbstractionLayer != null) {
				objectAbstractionLayer.setCurrentObject(null);
			}
			return true;
		}
		
		@Override
		public long getPriority() {
			return 0;
		}


		
	}
	
	/**
	 * Backs the proxy with an object deserialized from the local instance tree as the device
	 * type's class. It is built on first activation and cached. It is ready only after
	 * initialization, because it needs the abstraction layer and the final class loader. Unlike
	 * the local and network instances, it does not re-enable the device.
	 */
	private class LocalCopyDeviceInstance implements DeviceInstance {
		private D proxy;
		
		@Override
		public String getDisplayName() {
			return "local copy";
		}
		@Override
		public String toString() {
			return this.getDisplayName();
		}

		@Override
		public boolean isReady() {
			return initialized;
		}

		@Override
		public void reload() {
		}

		@Override
		public void onDeactivate() {
		}

		@Override
		public void close() {
		}
		
		@Override
		public boolean onActivate() {
			try {
				if (this.proxy == null) {
					this.proxy = localInstanceTree.getAs(deviceType.getJavaClass(), deviceClassLoader, controller.getDeviceHashMap());
				}
				objectAbstractionLayer.setCurrentObject(this.proxy);
			} catch (DeserializableException e) {
				LOGGER.error("error creating local copy of device " + id, e);
				return false;
			}
			return true;
		}
		
		@Override
		public long getPriority() {
			return -100;
		}


	}
	
	private class LocalDeviceInstance implements DeviceInstance {
		
		@Override
		public String getDisplayName() {
			return "local";
		}
		@Override
		public String toString() {
			return this.getDisplayName();
		}

		@Override
		public boolean isReady() {
			// Ready once the information provider has supplied a local object; its priority of
			// 1000 puts it ahead of all other kinds.
			return localDevice != null;
		}

		@Override
		public void reload() {
		}

		@Override
		public void onDeactivate() {
		}

		@Override
		public void close() {
		}
		
		@Override
		public boolean onActivate() {
			objectAbstractionLayer.setCurrentObject(localDevice);
			enableDevice();
			return true;
		}
		
		@Override
		public long getPriority() {
			return 1000;
		}


		
	}

	/**
	 * Connects to a published device over a socket or tuplespace client and forwards calls through
	 * a client proxy.
	 */
	private class NetworkDeviceInstance implements DeviceInstance {
		
		private final PublishedDeviceDescription deviceDescription;
		private PublisherClient client;
		private D proxy;
		
		private ClassLoader deviceInstanceClassLoader;
		
		private DeviceInformationProvider informationProvider;
		
		private long priority;
		
		
		public NetworkDeviceInstance(PublishedDeviceDescription deviceDescription) {
			this.deviceDescription = deviceDescription;
			this.reload();
		}


		@Override
		public void close() {
			if (this.client != null) {
				this.client.close();
			}
		}


		/**
		 * Rebuilds the client from scratch with the device's current class loader. The priority is
		 * reset to 10 first, so an unknown type or a failed client keeps 10 and has no client.
		 * Once a client exists, its information provider wraps the client together with the
		 * controller's provider, and that provider's class loader becomes the instance's loader.
		 */
		@Override
		public void reload() {
			this.deviceInstanceClassLoader = LabGUIDevice.this.deviceClassLoader;
			this.informationProvider = controller.getInformationProvider();

			if (this.client != null) {
				this.client.close();
			}
			this.client = null;
			
			this.priority = 10;
			
			try {
				if ("Socket".equals(deviceDescription.getType())) {
					this.client = new NetworkPublisherClient(
							deviceDescription.getHost().getHostAddress(),
							deviceDescription.getPort(),
							this.deviceInstanceClassLoader);
					this.priority = 200;
				} else if ("Tuplespace".equals(deviceDescription.getType())) {
					this.client = new TuplespacePublisherClient(
							deviceDescription.getHost().getHostAddress(),
							deviceDescription.getPort(), id);
					this.priority = 100;
				}
			} catch (PublisherClientException e) {
				LOGGER.error("Device " + id + ": error creating PublisherClient (type " +
						deviceDescription.getType() + ") for description " + deviceDescription, e);
			}
			if (this.client != null) {
				this.informationProvider = new PublisherClientInformationProvider(
						client, controller.getInformationProvider(), this.deviceInstanceClassLoader, true);
				this.deviceInstanceClassLoader = this.informationProvider.getInformationProviderClassLoader();
			}

			// Before initialization no proxy is built; initializeWithNetworkInstance later reloads
			// or initializes each instance.
			if (initialized) {
				this.initialize();
			}
		}


		@Override
		public String getDisplayName() {
			return deviceDescription.getType() + " - " +
					deviceDescription.getHost().getHostAddress() + ":" +
					deviceDescription.getPort();
		}
		@Override
		public String toString() {
			return this.getDisplayName();
		}


		/**
		 * Creates the proxy if there is a client, then feeds this instance's information provider
		 * into the device, which may add locations, components and local instances.
		 */
		public void initialize() {
			try {
				if (this.client != null) {
					this.proxy = PublisherClientProxy.createProxy(this.deviceInstanceClassLoader, this.client);
				}
			} catch (PublisherClientException e) {
				LOGGER.error("Device " + id + ": error creating PublisherClientProxy", e);
			}
			
			updateInformationProviderData(this.informationProvider, this.deviceInstanceClassLoader);
		}
		
		@Override
		public boolean isReady() {
			// Only true after initialize() has built a proxy, so an instance without a client is
			// never selected.
			return this.proxy != null;
		}


		public long getPriority() {
			return this.priority;
		}


		@Override
		public void onDeactivate() {
		}


		@Override
		public boolean onActivate() {
			objectAbstractionLayer.setCurrentObject(this.proxy);
			enableDevice();
			return true;
		}


	}
	
	

	/**
	 * Sorts in descending priority, so the most preferred instance comes first.
	 */
	private class DeviceInstanceComparator implements Comparator<DeviceInstance> {
		
		@Override
		public int compare(DeviceInstance o1, DeviceInstance o2) {
			long p1 = o1.getPriority();
			long p2 = o2.getPriority();
			return p1 > p2 ? -1 : (p1 < p2 ? 1 : 0);
		}
	}

	/**
	 * One location's placement of this device, with its own set of representation components and
	 * the one currently shown.
	 */
	public class DeviceLocation {
		private Position position;
		private final Location location;
		private final List<DeviceRepresentationComponent<D>> representationComponents;

		private DeviceRepresentationComponent<?> curUsedRepresentationComponent;
		
		/**
		 * Instantiates every representation class known so far for this location. When the device
		 * is initialized, the components are initialized on the calling thread and a component to
		 * show is chosen.
		 */
		public DeviceLocation(Location location, Position position) {
			this.location = location;
			
			this.position = position;
			this.representationComponents = Collections.synchronizedList(new ArrayList<DeviceRepresentationComponent<D>>());
			this.curUsedRepresentationComponent = null;
			List<DeviceRepresentationComponent<D>> newDRC = createComponents((List) representationComponentClasses);
			synchronized (this.representationComponents) {
				this.representationComponents.addAll(newDRC);
				Collections.sort(this.representationComponents, componentComparator);
			}
			addObserver((List<GUIComponent<D>>) (List<?>) newDRC);
			if (initialized) {
				for (DeviceRepresentationComponent<D> drc : newDRC) {
					drc.initialize(LabGUIDevice.this, deviceClassLoader);
				}
				this.reselectRepresentationComponent();
			}
		}
		
		public Position getPosition() {
			return position;
		}

		public void setPosition(Position position) {
			this.position = position;
		}

		public Location getLocation() {
			return location;
		}

		public void setCurUsedRepresentationComponent(DeviceRepresentationComponent<?> curUsedRepresentationComponent) {
			this.curUsedRepresentationComponent = curUsedRepresentationComponent;
		}

		public DeviceRepresentationComponent<?> getCurUsedRepresentationComponent() {
			return curUsedRepresentationComponent;
		}
		
		public List<DeviceRepresentationComponent<D>> getRepresentationComponents() {
			return representationComponents;
		}

		/**
		 * Same rule as for control components: switch only when nothing is shown or the top
		 * priority is strictly higher. A switch also refreshes the device in the GUI and in this
		 * location.
		 */
		public void reselectRepresentationComponent() {
			synchronized (this.representationComponents) {
				Collections.sort(this.representationComponents, componentComparator);
				if (this.representationComponents.size() > 0 &&
						(this.curUsedRepresentationComponent == null ||
							this.curUsedRepresentationComponent.getPriority() < this.representationComponents.get(0).getPriority())) {
					this.curUsedRepresentationComponent = this.representationComponents.get(0);
					controller.updateDeviceInGUI(LabGUIDevice.this);
					this.location.updateDevice(LabGUIDevice.this);
				}
			}
		}
		
	}

	/**
	 * Holds the lock of the given list while iterating it, because the caller's class lists are
	 * synchronized lists. Instances that failed to construct (null) or are not applicable are
	 * dropped.
	 */
	public <T extends GUIComponent<D>> List<T> createComponents(List<Class<T>> classes) {
		List<T> ret = new ArrayList<T>();
		synchronized (classes) {
			for (Class<T> c : classes) {
				T dcc = this.createComponent(c);
				if (dcc != null && this.isApplicable(dcc)) {
					ret.add(dcc);
				}
			}
		}

		return ret;
	}
	
	@SuppressWarnings("unchecked")
	private <T extends GUIComponent<D>> boolean isApplicable(T gc) {
		if (gc instanceof DeviceControlComponent<?>) {
			DeviceControlComponent<D> dcc = (DeviceControlComponent<D>) gc;
			if (this.deviceType.getJavaClass() != null && dcc.isApplicableForControlling(this.deviceType.getJavaClass())) {
				return true;
			}
			for (Class<?> clazz : this.interfaces) {
				if (dcc.isApplicableForControlling(clazz)) {
					return true;
				}
			}
		} else if (gc instanceof DeviceRepresentationComponent<?>) {
			DeviceRepresentationComponent<D> drc = (DeviceRepresentationComponent<D>) gc;
			if (this.deviceType.getJavaClass() != null && drc.isApplicableForRepresenting(this.deviceType.getJavaClass())) {
				return true;
			}
			for (Class<?> clazz : this.interfaces) {
				if (drc.isApplicableForRepresenting(clazz)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Requires a public no-argument constructor. Every reflective failure is logged and yields
	 * null, which createComponents filters out.
	 */
	public <T extends GUIComponent<D>> T createComponent(Class<T> clazz) {
		try {
			return clazz.getConstructor(new Class<?>[0]).newInstance();
		} catch (SecurityException e) {
			LOGGER.error("error finding nullary constructor for GUIComponent " + clazz, e);
		} catch (NoSuchMethodException e) {
			LOGGER.error("error finding nullary constructor for GUIComponent " + clazz, e);
		} catch (IllegalArgumentException e) {
			LOGGER.error("error creating instance of GUIComponent " + clazz, e);
		} catch (InstantiationException e) {
			LOGGER.error("error creating instance of GUIComponent " + clazz, e);
		} catch (IllegalAccessException e) {
			LOGGER.error("error creating instance of GUIComponent " + clazz, e);
		} catch (InvocationTargetException e) {
			LOGGER.error("error creating instance of GUIComponent " + clazz, e);
		}
		return null;
	}
	
	/**
	 * Activates a fresh "none" instance first, which disables the device and clears the proxy's
	 * target; it is not added to the instance list. Then every component is closed and the device
	 * is removed from each location.
	 */
	public void close() {
		this.setDeviceInstance(new NoneDeviceInstance());
		synchronized (this.controlComponents) {
			for (DeviceControlComponent<D> dcc : this.controlComponents) {
				dcc.close();
			}
		}
		synchronized (this.locations) {
			for (DeviceLocation l : this.locations.values()) {
				synchronized (l.representationComponents) {
					for (DeviceRepresentationComponent<D> drc : l.representationComponents) {
						drc.close();
					}
				}
				l.getLocation().removeDevice(this);
			}
		}
	}

	public boolean isInitialized() {
		return this.initialized;
	}

	
	/**
	 * isReady decides whether an instance may be selected, onActivate may refuse by returning
	 * false, and a higher getPriority is preferred.
	 */
	public interface DeviceInstance {
		public String getDisplayName();
		public void close();
		public void reload();
		public boolean isReady();
		public boolean onActivate();
		public void onDeactivate();
		public long getPriority();
	}
	
}
