/*
 * Copies a classpath resource, looked up relative to the given class, into a new temporary file
 * with prefix wsh and returns that file.
 */
package de.milaro.core.base.util.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Extracts a resource-file to a temporary file and returns a <code>File</code>
 * object of it.
 */
public abstract class ResourceExtractor {
	
	public static File extractResource(Class<?> baseClass, String name) throws IOException {
		URL resource = baseClass.getResource(name);
		// A missing resource gives a null URL, so openStream runs only when it exists, and both
		// cases end in the same IOException.
		InputStream fileData = resource == null ? null : resource.openStream();
		if (fileData == null)
			throw new IOException("Can't find '"+baseClass.getCanonicalName()+"/"+name+"' inside the jar.");

		File res = File.createTempFile("wsh", "");
		// The copy is deleted when the JVM exits.
		res.deleteOnExit();
		BufferedOutputStream outWriter = new BufferedOutputStream(new FileOutputStream(res));
		StreamCopy.writeInToOut(fileData, outWriter);
		return res;
	}

}
