package de.milaro.core.config;

import de.milaro.core.base.type.Position;

/**
 * This class is a container of server data,ip addresses and ports.
 * 
 */
public class Config {
	/**
	 * Server host names. The service hosts below refer to these constants where they use them by
	 * name.
	 */
	public static final String JAYNES = "server-a.example",
			KILDALL = "server-b.example",
			CODD = "server-c.example",
			LOVELACE = "server-d.example",
			DIJKSTRA = "server-e.example",
			BABBAGE = "server-f.example",
			PORTSERVER1 = "serial-gateway-1.example",
			PORTSERVER2 = "serial-gateway-2.example";
	
	/*
	 * Smart space
	 */
	public static final String SMART_SPACE_HOST = JAYNES;

	/**
	 * Smart space, EIB and Extron each use three consecutive ports: main, telnet and http.
	 */
	public static final int SMART_SPACE_PORT = 21801,
		SMART_SPACE_TELNET = 21802,
		SMART_SPACE_HTTP = 21803;
	
	/*
	 * EIB
	 */
	public static final String EIB_HOST = JAYNES;

	public static final int EIB_PORT = 10001,
		EIB_PORT_TELNET = 10002,
		EIB_PORT_HTTP = 10003;
	
	public static final String EIB_GATEWAY_HOST = "bus-gateway.example";

	/**
	 * This is the same number as EIB_PORT, but on a different host.
	 */
	public static final int EIB_GATEWAY_PORT = 10001;
	
	/*
	 * Ubisense
	 */
	public static final String UBISENSE_HOST = "server-c.example";

	/**
	 * UBISENSE_HOST is written as its own literal rather than a reference to CODD, so a change to
	 * CODD does not carry over to it.
	 */
	public static final int UBISENSE_PORT = 55556;
	
	/*
	 * Port Server 1 (Canon, eps, panasonic)
	 */
	public static final String PORTSERVER_HOST = "serial-gateway-1.example";

	public static final int CANON1_PORT = 7001,
		EPS_STATUS_PORT = 7002,		// 7002
		CANON3_PORT = 7003,			// 7003
		CANON4_PORT = 7004,			// 7004
		LUMENACTIVE_PORT = 7005,	// 7005
		CANON6_PORT = 7006,			// 7006
		EPS_VD1_PORT = 7007,		// 7007
		PANASONIC_PORT = 7008;		// 7008
	
	/*
	 * Port Server 2 (Moving Head Spot, Extron Device)
	 */
	public static final String PORTSERVER2_HOST = "serial-gateway-2.example";

	/**
	 * This 7002 is on the second port server, so it does not clash with EPS_STATUS_PORT.
	 */
	public static final int MOVING_HEAD_PORT = 7002;
	
	public static final String EXTRON_DEVICE_HOST = PORTSERVER2_HOST;
			
	public static final int EXTRON_DEVICE_PORT = 7004;
	
	/*
	 * Extron
	 */
	public static final String EXTRON_HOST = "server-a.example";

	public static final int EXTRON_PORT = 21810,
		EXTRON_PORT_TELNET = 21811,
		EXTRON_PORT_HTTP = 21812;
	
	/*
	 * NEC projector MT1065
	 */
	public static final String NEC_MT1065_HOST = "projector.example";
	
	public static final int NEC_MT1065_PORT = 7142;
	
	/**
	 * The timeout that will be used while connecting to a projector.
	 */
	public static final int PROJECTOR_CONNECTION_TIMEOUT = 10000;
	
	/**
	 * The delay between subsequent status polling requests to a projector.
	 */
	public static final int PROJECTOR_POLLING_DELAY = 10000;
	
	
	/*
	 * Other stuff
	 */
	/**
	 * The size of the room as a position.
	 */
	public static Position ROOM_DIMENSION = new Position(7.043,6.78,2.7);
}
