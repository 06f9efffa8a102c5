package de.milaro.core.base.util.io;

import java.io.File;
import java.io.IOException;

public abstract class FileTools {
	
	/**
	 * Removes a file, or a directory after first removing everything inside it. The contents go
	 * first because a directory is only deleted once it is empty.
	 */
	public static void deleteFolder(File folder) {
		if (folder.isDirectory()) {
			for (File f : folder.listFiles())
				deleteFolder(f);
			folder.delete();
		}
		else
			folder.delete();
	}
	
	/**
	 * Creates a temporary folder named with the given prefix in the system's tmp folder.
	 * @param prefix name prefix of the temporary folder
	 * @return the new temporary folder
	 * @throws IOException if the folder can't be created
	 */
	public static File tempFolder(String prefix) throws IOException {
		// createTempFile only reserves a unique, unused name.
		File temp = File.createTempFile(prefix, null);

		if(temp == null)
			throw new IOException("Error: Can't create temp file");

		// The file is deleted so that a directory can be created under the same reserved name.
		if (!temp.delete())
			throw new IOException("Error: Can't delete " + temp.getName());

		if (!temp.mkdir())
			throw new IOException("Error: Can't create " + temp.getName());
		
		return temp;
	}
}
