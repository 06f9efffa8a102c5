package de.milaro.core.pojop;

import de.milaro.core.base.util.GetJarData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PublisherClientClassLoader extends URLClassLoader {
	
	private static Logger LOGGER = LogManager.getLogger(PublisherClientClassLoader.class);
	
	private final List<JarFile> jarFiles = Collections.synchronizedList(new ArrayList<JarFile>());
	private final PublisherClient client;
	
	private final Set<String> blacklist = Collections.synchronizedSet(new HashSet<String>());

	public PublisherClientClassLoader(PublisherClient client) {
		super(new URL[0]);
		this.client = client;
	}

	public PublisherClientClassLoader(PublisherClient client, ClassLoader parentClassLoader) {
		super(new URL[0], parentClassLoader);
		this.client = client;
	}

	public List<JarFile> getJarFiles() {
		return jarFiles;
	}

	public String getPublisherClientName() {
		return client.getClass().getName() + " on " + client.getHost() + ":" + client.getPort();
	}

	private void blacklist(String name, Exception e) {
		blacklist.add(name);
		LOGGER.warn("PublisherClientClassLoader.findClass: " + getPublisherClientName() + " blacklisted class " + name + ", causing exception follows:", e);
	}
	
	private void addJarOfResource(String resourceName) throws ClassNotFoundException {
		// load jar data

		byte[] jardata;
		try {
			jardata = client.getJarData(resourceName);
		} catch (PublisherClient.PublisherClientException e) {
			throw new ClassNotFoundException(getPublisherClientName() + " returned error when asked for jar data", e);
		}

		// create temporary file for the jar data

		File tempFile;
		try {
			tempFile = File.createTempFile("temp", ".jar");
		} catch (IOException e) {
			throw new ClassNotFoundException("error creating temporary file", e);
		}
		tempFile.deleteOnExit();
		LOGGER.debug("PublisherClientClassLoader.addJarOfResource: temp file " + tempFile);

		// write jar data to temporary file and close it

		try {
			FileOutputStream out = new FileOutputStream(tempFile);
			try {
				out.write(jardata);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new ClassNotFoundException("error writing temporary file", e);
		}

		// add temporary file URL as library to URL classloader:

		try {
			addURL(tempFile.toURI().toURL());
		} catch (MalformedURLException e) {
			throw new ClassNotFoundException("unexpected error creating resource URL to temporary file", e);
		}
		
		// open jar file and add it to our jarFile list

		try {
			jarFiles.add(new JarFile(tempFile));
		} catch (IOException e) {
			LOGGER.error("error creating JarFile for jar data of " + resourceName + ". file cannot be searched.");
		}
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		LOGGER.debug("PublisherClientClassLoader.findClass invoked for name \"" + name + "\"");
		
		// first, try to find class in local URLs (built-ins, previously fetched jar data, ...)

		try {
			return super.findClass(name);
		} catch (ClassNotFoundException e) {
			// go ahead and fetch class from the publisher client's jar data
			LOGGER.debug("PublisherClientClassLoader.findClass for name \"" + name + "\" failed, try to load suiting jar data from client");
		}

		// check our list of blacklisted classes (this will prevent repeated load actions if for any reason the class could not been loaded succesfully before):
		
		if (blacklist.contains(name)) {
			throw new ClassNotFoundException("class \"" + name + "\" blacklisted (loading failed at least once before)");
		}
		
		// get the suiting jar file which provides the requested class:
		
		addJarOfResource(GetJarData.classNameToResourceName(name));
		
		// and finally try again ...
		
		try {
			return super.findClass(name);
		} catch (ClassNotFoundException e) {
			blacklist(name, e);
			throw e;
		}
	}

	@Override
	public URL findResource(String name) {
		LOGGER.debug("PublisherClientClassLoader.findResource invoked for name \"" + name + "\"");
		
		// first, try to find resource in local URLs (built-ins, previously fetched jar data, ...)

		URL ret = super.findResource(name);
		if (ret != null) {
			return ret;
		}

		// go ahead and fetch resource from the publisher client's jar data
		LOGGER.debug("PublisherClientClassLoader.findResource for name \"" + name + "\" failed, try to load suiting jar data from client");

		// check our list of blacklisted classes (this will prevent 
		// repeated load actions if for any reason the class could not
		// been loaded succesfully before):
		
		if (blacklist.contains(name)) {
			LOGGER.warn("resource \"" + name + "\" blacklisted (loading failed at least once before)");
			return null;
		}
		
		// get the suiting jar file which provides the requested class:
		
		try {
			addJarOfResource(name);
		} catch (ClassNotFoundException e1) {
			LOGGER.debug("error while loading jar for resource " + name, e1);
			return null;
		}
		
		// and finally try again ...
		
		ret = super.findResource(name);
		
		if (ret == null) {
			blacklist(name, null);
		}
		
		return ret;
	}

}
