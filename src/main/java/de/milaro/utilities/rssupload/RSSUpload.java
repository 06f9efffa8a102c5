package de.milaro.utilities.rssupload;

import de.milaro.core.base.type.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper class that is able to upload reports to our RSS server:
 * Reports are provided as a Map with key-value-pairs where keys are file names and values can be Strings, Byte-Arrays or Files.
 * They are zipped and uploaded against a given URL.
 * 
 * You can easily report crashes or other data from within the debugger by adding the library to your build-path/classpath
 * and use the follwowing code in the debugger:
 * 
 * de.milaro.utilities.rssupload.RSSUpload.uploadReport(<map with data>, <report flag>, "Report title", "Source", "Description", <optional callback>);
 * 
 * The default URL is taken from the system property "defaultReportUrl",
 * such property should be defined in the project or debug configuration.
 */
public class RSSUpload
{
	private static final Logger LOGGER = LogManager.getLogger(RSSUpload.class);
	
	/**
	 * The local host name or "unknown" if it cannot be obtained
	 */
	private static String localhost;
	
	/**
	 * Keeps only the first label of the host name, e.g. "pc1.lan" becomes "pc1". A name starting
	 * with a dot is left whole. On lookup failure the name is "unknown".
	 */
	static
	{
		try
		{
			localhost = InetAddress.getLocalHost().getHostName();
			
			int index = localhost.indexOf('.');
			if (index > 0)
				localhost = localhost.substring(0, index);
		}
		catch (UnknownHostException e)
		{
			localhost = "unknown";
		}
	}
	
	/**
	 * Uploads a report to the default URL:
	 * The report data stored in parameter "data" will be zipped, store into a temporary file and uploaded 
	 * to the default URL given by the system property "defaultReportUrl".
	 * 
	 * You cannot add images here but may add a byte-array representing it's data.
	 * All parameter must be set except for summary.
	 */
	public static Pair<Integer, String> uploadReport(Map<String, Object> data, String flag, String title, String from, String summary, UploadCallback callback) throws IOException
	{
		return uploadReport(data, System.getProperty("defaultReportUrl"), flag, title, from, summary, callback);
	}
	
    /**
     * Uploads a report to the URL given including a flag (i.e. "crash", "log", "bug"):
     * The report data stored in parameter "data" will be zipped, store into a temporary file and uploaded 
     * to the given URL.
     * 
     * You cannot add images here but may add a byte-array representing it's data.
     */
	public static Pair<Integer, String> uploadReport(Map<String, Object> data, String url, String flag, String title, String from, String summary, UploadCallback callback) throws IOException
	{
		if(data==null) throw new IllegalArgumentException("Data must be set");
		if(url==null || url.isEmpty()) throw new IllegalArgumentException("URL must be set");
		if(flag==null || flag.isEmpty()) throw new IllegalArgumentException("Flag must be set");
		
		//create the GET parameter for the flag
		url = url + "?flag=" + flag.toLowerCase();
		//Prefix the provided summary with title and source
		if(summary==null) summary = "";
		// A null title or source becomes the text "null", because string concatenation turns null
		// into "null".
		summary = title + "\n" + from + "\n" + summary;
		// Writes into the caller's map and replaces any existing "description.txt" entry. A map
		// that rejects put fails here.
		data.put("description.txt", summary);
		
		String date = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss").format(new Date());
		// Base-36 hash for the file name, e.g. hashCode 1295 gives "zz". Integer.MIN_VALUE stays
		// negative under Math.abs, so it gives a leading "-".
		String hash = Integer.toString(Math.abs(data.hashCode()), 36);
		// Two reports from the same host in the same second with equal hashes share this name, and
		// the second overwrites the first.
		String filename = "SmartLabReport " + localhost + " " + date + " " + hash + ".zip";
		
		//Create a target-file for the zip-archive:
		String tempDir = System.getProperty("java.io.tmpdir");
	    File file = new File(tempDir, filename);
	    // The archive stays on disk until the VM exits.
	    file.deleteOnExit();//request deletion of the temp file after the VM terminates
	    // At this point the file has not been written yet.
	    if(callback!=null) callback.creating(file);
	    
	    //Write data from the report to the zip archive:
	    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
	    ZipOutputStream zip = new ZipOutputStream(out);
	    try
	    {
	    
	    // One buffer is reused for every File entry.
	    byte[] buf = new byte[8192];
	    
	    for(Map.Entry<String, ?> datum : data.entrySet())
	    {
	    	// An entry without a value has nothing to write and gets no file in the archive.
	    	if(datum==null || datum.getValue()==null) continue;
	    	
	    	String entryName = datum.getKey();
	    	// A failing entry is logged and skipped, and later entries are still written. The
	    	// failing entry may remain partly written in the archive.
	    	try{
		        zip.putNextEntry(new ZipEntry(entryName));
		        
		        Object d = datum.getValue();
		        
		        if (d instanceof String)
		        {
		           zip.write(((String) d).getBytes("UTF-8"));
		        }
		        else if (d instanceof byte[])
		        {
		            zip.write((byte[]) d);
		        }
		        else if(d instanceof File)
		        {
		        	BufferedInputStream fin = new BufferedInputStream(new FileInputStream((File) d));
		        	try
		        	{
		        	int read;
		        	while((read = fin.read(buf)) > 0) zip.write(buf, 0, read);
		        	}
		        	finally
		        	{
		        	fin.close();
		        	}
		        }
		        else
		        {
		        	// Any other value type is stored as its toString() text in UTF-8.
		        	LOGGER.debug("Got neither File nor byte[] as report data - converting to string");
		        	zip.write(d.toString().getBytes("UTF-8"));
		        }
	    	}
	    	catch (IOException e)
	    	{
	    		LOGGER.error("Could not add file \"" + entryName + "\"", e);
	    	}
	    }
	    }
	    finally
	    {
	    // Closing writes the zip directory. It must happen before the upload, or the archive is
	    // unreadable.
	    zip.close();
	    }
	    
	    //Now upload the file:
	    if(callback!=null) callback.uploading(file);
	    return RSSUpload.uploadRawReportFile(file, url);
	}
	
	/**
	 * Uploads an existing file directly:
	 * Returns a pair of the server code and what was sent back.
	 */
	public static Pair<Integer, String> uploadRawReportFile(File file, String url) throws IOException
	{
		String uploadName = "report";
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		// Boundary is the nanoTime in hex wrapped in "**", e.g. 255 gives "**ff**". The request is
		// only well-formed if this text never appears in the file.
		String boundary = "**" + Long.toHexString(System.nanoTime()) +"**";
		
		InputStream fileInputStream = new FileInputStream(file);
		try
		{
		
		//Now send this file to the URL connection:
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		
		conn.setRequestProperty("Connection", "close");
		conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
		
		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
		// Multipart framing: "--boundary", the part headers, a blank line, the raw bytes, CRLF,
		// then "--boundary--".
		dos.writeBytes(twoHyphens + boundary + lineEnd);
		// A single form field named "report" carries the file under its own name.
		dos.writeBytes("Content-Disposition: form-data; name=\"" + uploadName + "\"" + "; filename=\"" + file.getName() + "\"" + lineEnd);
		dos.writeBytes(lineEnd);
		
		byte[] buffer = new byte[1024 * 1024]; //1 MiB Buffer
		int read = 0;
		
		while((read = fileInputStream.read(buffer))>0)
		{
			dos.write(buffer, 0, read);
		}
	    
	    fileInputStream.close();
	    
		dos.writeBytes(lineEnd);
		dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
		// Closing the stream completes the request body. Only after that can the response code be
		// read.
		dos.close();
		
		//Now check if the connection worked:
		int response = conn.getResponseCode();
	    
		// This is null unless the server answered with an error status.
		InputStream errS = conn.getErrorStream();
		BufferedReader in = null;
		
		// getInputStream throws on error statuses. The exception is swallowed so the error body
		// can still be read from errS.
		try{
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		}
		catch (IOException e) {}
		
		// Lines are joined without separators, and an error body comes before a normal body.
		StringBuilder result = new StringBuilder();
		
		String s;
		if(errS!=null)
		{
			BufferedReader err = new BufferedReader(new InputStreamReader(errS));
			while((s=err.readLine())!=null) result.append(s);
			err.close();
		}
		if(in!=null)
		{
			while((s = in.readLine())!=null) result.append(s);
			in.close();
		}
		conn.disconnect();
		
		// Returns the HTTP status code and the response text.
		return new Pair<Integer, String>(response, result.toString());
		}
		finally
		{
			fileInputStream.close();
		}
	}
	
	public static interface UploadCallback
	{
		/**
		 * Called just before the given temporary file is created.
		 */
		public void creating(final File taragetFile);
		
		/**
		 * Called just before the creation ends and uploading begins
		 */
		public void uploading(final File file);
	}
}
