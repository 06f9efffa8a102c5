/*
 * Command-line launcher that runs another program's main method inside the console window. main
 * creates the window first, so help text, errors and the wrapped program's output all appear in
 * it. It then parses the options up to --, applies the echo, capacity and log settings, and loads
 * the target class either by name or from a JAR's Main-Class. It finds a public static void
 * main(String[]) by reflection, sets the window title from the package, invokes main on the
 * calling thread and prints a termination line when it returns.
 */
package de.milaro.utilities.consoleWrapper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class ConsoleWrapperMain {

	private static void printHelp() {
		System.out.println("Usage: java -jar ConsoleWrapper.jar [Options] (-c Class | Application.jar) [-- application arguments]\n");
		System.out.println("Options:");
		System.out.println("-n capacity    Limit number of characters of output saved, in KB, -1 means no limit. Default: 100");
		System.out.println("-e          Suppress local echo");
		System.out.println("-l prefix   log output to file prefix_Timestamp");
		System.out.println("-c Class    Start main Method of the specified class");
		System.out.println("\nEvery argument after -- is passed directly to the application");
	}
	
	/**
	 * Prints a reason to System.err and returns null at each failure point. The JarFile is closed
	 * once the manifest is read, and the class is then loaded through a new URLClassLoader over
	 * just that JAR.
	 */
	private static Class<?> getClassFromJar(File jar) {
		JarFile jarFile;
		try {
			jarFile = new JarFile(jar);
		} catch (IOException e) {
			System.err.println("Unable to open JAR " + jar.toString());
			return null;
		}
		Manifest manifest;
		try {
			manifest = jarFile.getManifest();
		} catch (IOException e) {
			System.err.println("Unable to open Manifest");
			return null;
		} finally {
			try {
				jarFile.close();
			} catch (IOException e) {
				// nothing more to release
			}
		}
		if(manifest == null) {
			System.err.println("No Manifest found in JAR " + jar.toString());
			return null;
		}
		
		final String mainClass = manifest.getMainAttributes().getValue("Main-Class");
		if(mainClass == null) {
			System.err.println("Main-Class not defined in the Manifest");
			return null;
		}
		URL url;
		try {
			url = jar.toURI().toURL();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		URLClassLoader cl = new URLClassLoader(new URL[] {url});
		try {
			return cl.loadClass(mainClass);
		} catch (ClassNotFoundException e) {
			System.err.println("Class not found: " + e);
			return null;
		}
		
	}
	
	public static void main(final String[] args) {
		// create the window first so that the standard streams are redirected to it
		final ConsoleWrapper wrapper = ConsoleWrapper.createInstance(JFrame.EXIT_ON_CLOSE, false, null, null, null, null);
		
		String mainClass = null;
		boolean localEcho = true;
		int capacity = 100;
		String logPrefix = null;
		File jar = null;
		String[] applicationArgs = new String[0];
		// Only arguments before -- are parsed. Any unrecognized argument is taken as the JAR path,
		// and a later one replaces an earlier one.
		for(int i = 0; i < args.length; i++) {
			if(args[i].equals("--")) {
				applicationArgs = Arrays.copyOfRange(args, i + 1, args.length);
				break;
			}
			if(args[i].equals("--help")) {
				printHelp();
				return;
			}
			// -n consumes the next argument; if that value is missing or not a number, an error is
			// printed and the default of 100 is kept.
			if(args[i].equals("-n")) {
				// capacity
				try {
					if(++i >= args.length) {
						System.err.println("Please specify a number");
					} else {
						capacity = Integer.parseInt(args[i]);
					}
				} catch(NumberFormatException e) {
					System.err.println(args[i] + " is no valid number");
				}
			} else if(args[i].equals("-e")) {
				localEcho = false;
			} else if(args[i].equals("-l")) {
				i++;
				if(i >= args.length) {
					System.err.println("Please specify a log prefix");
				} else {
					logPrefix = args[i];
				}
			} else if(args[i].equals("-c")) {
				if(++i >= args.length) {
					System.err.println("Please specify a class");
				} else {
					mainClass = args[i];
				}
			} else {
				jar = new File(args[i]);
			}
		}
		
		if(jar == null && mainClass == null) {
			System.err.println("Please specify an application or class");
			return;
		}
		if(jar != null && mainClass != null) {
			System.err.println("Specifying an application and class is not permitted.");
			return;
		}
		
		
		
		wrapper.setLocalEcho(localEcho);
		// The capacity is given in kB on the command line, so -n 50 becomes 51200.
		wrapper.setCapacity(capacity * 1024);
		try {
			// A null prefix closes any open log file, so without -l nothing is logged to a file.
			wrapper.setLogPrefix(logPrefix);
		} catch (IOException e) {
			System.err.println("Could not create log file");
			e.printStackTrace();
		}
		
		final Class<?> appClass;
		if(jar != null) {
			appClass = getClassFromJar(jar);
			if(appClass == null) {
				return;
			}
		} else {
			try {
				appClass = Class.forName(mainClass);
			} catch (ClassNotFoundException e) {
				System.err.println("Class " + mainClass + " not found");
				return;
			}
		}
		if(appClass.equals(ConsoleWrapper.class)) {
			System.err.println("Rejected to wrap around myself");
			return;
		}
		
		
		// Runs on the event dispatch thread. The title is the last segment of the package name, so
		// package a.b.tool gives tool; a class without a package gets its full class name.
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				Package pack = appClass.getPackage();
				if(pack == null) {
					wrapper.setTitle(appClass.getName());
				} else {
					String packName = pack.getName();
					String title = packName.substring(packName.lastIndexOf('.')+1);
					wrapper.setTitle(title);
				}
				
			}
		});
		Method main = null;
		// getMethods lists only public methods, inherited ones included; the first static void
		// main(String[]) found is used.
		for(Method m : appClass.getMethods()) {
			if(m.getName().equals(("main"))) {
				if(Modifier.isStatic(m.getModifiers()) && Modifier.isPublic(m.getModifiers()) && m.getReturnType().equals(void.class)) {
					final Class<?>[] parameterTypes = m.getParameterTypes();
					if(parameterTypes.length == 1 && parameterTypes[0].equals(String[].class)) {
						main = m;
						break;
					}
				}
			}
		}
		
		if(main == null) {
			System.err.println("No main-Method found");
			return;
		}
		
		try {
			// The argument array is wrapped in an Object[] so reflection passes it as the single
			// String[] parameter instead of spreading it as varargs.
			main.invoke(null, new Object[] {applicationArgs});
			
		} catch (IllegalArgumentException e) {
			// this should not occur as main takes just one argument..
			e.printStackTrace();
			return;
		} catch (IllegalAccessException e) {
			// this should be handled when detecting the main method, anyway.
			e.printStackTrace();
			return;
		} catch (InvocationTargetException e) {
			// The exception is printed to System.err, which is now the window's error stream, and
			// execution still reaches the termination message.
			System.err.println("Program has thrown an Exception: ");
			e.printStackTrace();
		}
		// Reached whether main returned normally or threw; the window is not closed here.
		System.err.println("\n\nProgram terminated");
	}
}
