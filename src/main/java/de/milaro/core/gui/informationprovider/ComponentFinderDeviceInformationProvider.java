/*
 * Collects the GUI component classes that implement DeviceControlComponent or
 * DeviceRepresentationComponent, and merges them with those of an optional parent provider. The
 * constructor runs one search, chosen by SearchType, and stores the results in two arrays. The
 * resource search reads properties files under every "components" resource, whether in a directory
 * or a jar, and loads each key as a class. The classpath search asks ClassFinder for subclasses of
 * the two interfaces. Both getters later union these arrays with what the parent returns. With
 * None, or when the resource lookup fails early, the arrays stay null and only the parent's
 * classes are reported.
 */
package de.milaro.core.gui.informationprovider;

import de.milaro.core.base.util.ClassFinder;
import de.milaro.core.gui.interfaces.DeviceControlComponent;
import de.milaro.core.gui.interfaces.DeviceRepresentationComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ComponentFinderDeviceInformationProvider extends PropagatingDeviceInformationProvider {
	
	private static final Logger LOGGER = LogManager.getLogger(ComponentFinderDeviceInformationProvider.class);
	
	private ClassFinder finder;
	
	/**
	 * Results of the search made in the constructor; they stay null if no search ran or the
	 * resource search stopped before filling them.
	 */
	private Class<?>[] controlComponents;
	private Class<?>[] representationComponents;
	
	/**
	 * Selects which search the constructor runs; None skips searching, so the provider only passes
	 * on its parent's classes.
	 */
	public enum SearchType {
		ResourceSearch,
		ClasspathSearch,
		None
	}
	
	public ComponentFinderDeviceInformationProvider(SearchType type) {
		this(null, type);
	}
	
	public ComponentFinderDeviceInformationProvider(DeviceInformationProvider parent, SearchType type) {
		// super stores the parent before the search starts. The search runs only here, so its
		// result is fixed for the object's lifetime.
		super(parent);

		switch(type) {
			case ResourceSearch:
				doResourceSearch();
				break;
			case ClasspathSearch:
				doClassPathSearch();
				break;
			default:
				break;
		}
	}
	/**
	 * Working lists filled by whichever search runs; the arrays are built from them once it ends.
	 */
	List<Class<?>> representationComponentList;
	List<Class<?>> controlComponentList;
	
	// used both by jar and plain directory search
	private void processInput(InputStream is, URL url) {
		Properties p = new Properties();
		try {
			// A load failure skips the whole file. The finally block still closes the stream,
			// which callers hand over here and do not close themselves.
			p.load(is);
		} catch (IOException e1) {
			LOGGER.warn("WARNING: cannot open "+url+", skipping", e1);
			return;
		} finally {
			try {
				is.close();
			} catch (IOException e2) {
				LOGGER.debug("cannot close stream of "+url, e2);
			}
		}
		// every property key is the fully qualified name of a component class
		Enumeration<String> keys = (Enumeration<String>) p.propertyNames();
		// A class implementing both interfaces is added to both lists, and a key naming a class
		// that implements neither is ignored without a log line. Property values are never read.
		while(keys.hasMoreElements()) {
			String key = keys.nextElement();
			Class<?> c;
			try {
				// Class.forName uses this class's defining loader and runs the static initializers
				// of the named class.
				c = Class.forName(key);
			} catch (ClassNotFoundException e) {
				LOGGER.warn("WARNING: cannot find class "+key+" in classpath (declared in "+url+"), skipping", e);
				continue;
			}
			if(DeviceControlComponent.class.isAssignableFrom(c)) {
				controlComponentList.add(c);
			}
			if(DeviceRepresentationComponent.class.isAssignableFrom(c)) {
				representationComponentList.add(c);
			}
		}
	}
	
	private void doResourceSearch() {
		LOGGER.debug("initializing resource search...");

		// Fresh lists for each search, so processInput always has non-null lists to append to.
		representationComponentList = new ArrayList<Class<?>>();
		controlComponentList = new ArrayList<Class<?>>();
		
		Enumeration<URL> u;
		try {
			// Each classpath location with a top-level "components" resource contributes one URL,
			// for example one build output directory plus one URL per jar that contains the
			// folder.
			u = getClass().getClassLoader().getResources("components");
		} catch (IOException e) {
			LOGGER.error("finding resource URLs failed:", e);
			return;
		}
		while(u.hasMoreElements()) {
			URL t = u.nextElement();
			LOGGER.debug("processing path "+t);
			File f = new File(t.getFile());
			// For file URLs, the URI conversion decodes escapes such as %20 that getFile leaves in
			// the path. If conversion fails, the raw getFile path is kept.
			if("file".equals(t.getProtocol())) {
				try {
					f = new File(t.toURI());
				} catch (URISyntaxException | IllegalArgumentException e) {
					LOGGER.debug("cannot convert "+t+" to a file path", e);
				}
			}
			// An existing local path is treated as a directory and each file in it is read as
			// properties; any other URL is opened as a jar URL.
			if(f.exists()) { // directory
				LOGGER.debug("path is existing local directory");
				for(File ff : f.listFiles()) {
					LOGGER.debug("processing file "+ff);
					InputStream is;
					try {
						is = new FileInputStream(ff);
					} catch (FileNotFoundException e) {
						LOGGER.warn("cannot open "+t+", skipping", e);
						continue;
					}
					processInput(is, t);
				}
			} else {
				try {
					LOGGER.debug("path is jar url");
					JarURLConnection conn = (JarURLConnection) t.openConnection();
					JarFile jarFile = conn.getJarFile();
					
					Enumeration<JarEntry> e = jarFile.entries();
				
					// only files below "components/" in the jar are read
					while (e.hasMoreElements()) {
						JarEntry entry = e.nextElement();
						String entryname = entry.getName();
						// Only non-directory entries under components/ are read. A jar with
						// components/a.properties and components/b.properties yields two
						// processInput calls, both logged against the same URL t.
						if (!entry.isDirectory() && entryname.startsWith("components/")) {
							LOGGER.debug("found JarEntry "+entryname);
				            InputStream is = jarFile.getInputStream(entry);
				            processInput(is, t);
						}
					}
				} catch (IOException e) {
					LOGGER.error("an IO exception occurred while processing jar "+t, e);
				}
			}
		} // end while

		LOGGER.debug("found "+controlComponentList.size()+" control components and "+ representationComponentList.size() +" representation components");
		// The arrays are built even when nothing was found, giving empty rather than null results.
		controlComponents = controlComponentList.toArray(new Class<?>[controlComponentList.size()]);
		representationComponents = representationComponentList.toArray(new Class<?>[representationComponentList.size()]);

	}
	
	/**
	 * Unlike the resource search, this takes every subclass that ClassFinder reports and needs no
	 * properties listing.
	 */
	private void doClassPathSearch() {
		LOGGER.debug("initializing classpath search...");
		
		finder = new ClassFinder();
		
		LOGGER.debug("searching for control components... ");
		controlComponentList = finder.findSubclasses(DeviceControlComponent.class);
		LOGGER.debug(controlComponentList.size()+" found");
		// The finder's collected errors are logged only when a search finds nothing, so errors
		// that come with a partial result stay silent.
		if(controlComponentList.size()==0) {
			for(Throwable t : finder.getErrors()) {
				LOGGER.error("error while searching in classpath:", t);
			}
		}
		
		// Copies the list into the array element by element; this has the same effect as toArray.
		controlComponents = new Class<?>[controlComponentList.size()];
		for(int i=0; i<controlComponents.length; i++) {
			controlComponents[i] = controlComponentList.get(i);
		}
		
		LOGGER.debug("searching for representation components... ");
		representationComponentList = finder.findSubclasses(DeviceRepresentationComponent.class);
		LOGGER.debug(representationComponentList.size()+" found");
		if(representationComponentList.size()==0) {
			for(Throwable t : finder.getErrors()) {
				LOGGER.error("error while searching in classpath:", t);
			}
		}
		
		representationComponents = new Class<?>[representationComponentList.size()];
		for(int i=0; i<representationComponents.length; i++) {
			representationComponents[i] = representationComponentList.get(i);
		}
	}
	
	@Override
	public Class<?>[] getControlComponentClasses() {
		// Unions the parent's classes with this provider's through a HashSet, so duplicates
		// collapse and order is lost. For example, parent {A, B} plus own {B, C} gives A, B and C
		// once each, in any order. A null from either side counts as empty, and the result is
		// never null.
		Class<?>[] sup = super.getControlComponentClasses();
		Set<Class<?>> ret = new HashSet<>();
		
		if(sup!=null) {
			ret.addAll(Arrays.asList(sup));
		}
		if(controlComponents!=null) {
			ret.addAll(Arrays.asList(controlComponents));
		}

		return ret.toArray(new Class<?>[ret.size()]);
	}
	
	@Override
	public Class<?>[] getRepresentationComponentClasses() {
		// Same union as getControlComponentClasses, applied to representation classes.
		Class<?>[] sup = super.getRepresentationComponentClasses();
		Set<Class<?>> ret = new HashSet<>();
		
		if(sup!=null) {
			ret.addAll(Arrays.asList(sup));
		}
		if(representationComponents!=null) {
			ret.addAll(Arrays.asList(representationComponents));
		}

		return ret.toArray(new Class<?>[ret.size()]);
	}
}
