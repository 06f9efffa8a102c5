package de.milaro.core.base.util.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipTools 
{
	/**
	 * Zips given folder and returns archive data.
	 * 
	 * @param folder folder to zip
	 * @return the zip archive data
	 * @throws IOException
	 */
	public static byte[] zipFolderToByteArray(File folder) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		zipFolderToStream(folder, out);
		// Closing a ByteArrayOutputStream has no effect, so its data can still be read with
		// toByteArray.
		out.close();
		return out.toByteArray();
	}
	
	/**
	 * Zips given folder and writes archive to given file.
	 * 
	 * @param folder folder to zip
	 * @param file file to write archive to 
	 * @throws IOException
	 */
	public static void zipFolderToFile(File folder, File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			zipFolderToStream(folder, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Zips given folder and writes archive to given <code>OutputStream</code>.
	 * 
	 * @param folder folder to zip
	 * @param stream stream to write archive to
	 * @throws IOException
	 */
	public static void zipFolderToStream(File folder, OutputStream stream) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(stream);
		zipFolderContents(folder, zip, "");
		// finish writes the end of the archive but does not close the caller's stream. The caller
		// still has to close it.
		zip.finish();
	}
	
	/**
	 * Zips the contents of the given root directory (or based on given prefix).
	 * Creates a new <code>ZipEntry</code> for every sub folder and calls zipFile
	 * to zip the contents.
	 * 
	 * @param folder directory to zip
	 * @param zip zip stream
	 * @param pre prefix of the current folder (to handle recursion)
	 * @throws IOException
	 */
	private static void zipFolderContents(File folder, ZipOutputStream zip, String pre) throws IOException
	{
		// Entry names are relative to the root folder, and the root itself gets no entry. Example:
		// root/a/b.txt becomes "a/" and then "a/b.txt".
		for(File child : folder.listFiles())
		{
			if(child.isDirectory())
			{
				// The trailing slash marks this as a directory entry, so empty directories are
				// kept. Its name also becomes the prefix for the children.
				ZipEntry ze = new ZipEntry(pre + child.getName() + '/');
				zip.putNextEntry(ze);
				zip.closeEntry();
				zipFolderContents(child, zip, ze.getName());
			}
			else
				zipFile(child, zip, pre);
		}
	}
	
	/**
	 * Zips the content of a file to a new <code>ZipEntry</code>.
	 * 
	 * @param file file to zip
	 * @param zip zip stream
	 * @param pre prefix of the current folder (to handle recursion)
	 * @throws IOException
	 */
	private static void zipFile(File file, ZipOutputStream zip, String pre) throws IOException
	{
		ZipEntry ze = new ZipEntry(pre + file.getName());
		zip.putNextEntry(ze);
		
		InputStream is = new FileInputStream(file);
		try {
			byte[] bytes = new byte[4096];
			int len;
			// read returns -1 only at end of file, so a read of zero bytes writes nothing and the loop
			// goes on.
			while((len = is.read(bytes)) > -1)
				zip.write(bytes, 0, len);
		} finally {
			is.close();
		}
		zip.closeEntry();
	}
}
