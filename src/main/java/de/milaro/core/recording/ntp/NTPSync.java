package de.milaro.core.recording.ntp;

import de.milaro.core.base.event2.AbstractEvent;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * Daemon thread that periodically updates the event time offset via NTP.
 * 
 */
public final class NTPSync extends Thread {
	
	private static NTPClient ntp;
	private static NTPSync instance;
	
	// Execute static initializer once
	static {
		// The sync thread starts as soon as the class is loaded. The constructor's exception
		// surfaces as ExceptionInInitializerError.
		instance = new NTPSync();
	}
	
	/**
	 * Sets up the NTPClient and starts the sync thread.
	 */
	private NTPSync() {
		super("NTP-sync-thread");
		
		// Daemon, so this endless loop never keeps the JVM alive.
		setDaemon(true);
		
		try {
			ntp = new NTPClient("timeserver.example");
		} catch(UnknownHostException e) {
			throw new IllegalArgumentException("The supplied NTP server is unreachable!", e);
		}
		
		start();
	}
	
	@Override
	public void run() {
		while(true) {
			try {
				// 300000 * 2 ms = 10 minutes. The first offset is set only after this first wait.
				// An interrupt only shortens one wait.
				Thread.sleep(300000 * 2);
			} catch(InterruptedException e) {
                e.printStackTrace();
			}
			
			try {
				// On IOException the previous offset stays in effect.
				AbstractEvent.offset = ntp.getOffset();
			} catch(IOException e) {
                e.printStackTrace();
			}
		}
	}
}
