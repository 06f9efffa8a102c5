/*
 * Exposes a shared folder as a File to whoever implements it.
 */
package de.milaro.core.base.interfaces;

import java.io.File;

public interface FileAccessable {
	
	public File getSharedFolder();
	
}
