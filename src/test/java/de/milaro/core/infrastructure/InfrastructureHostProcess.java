package de.milaro.core.infrastructure;

import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.devices.room.RoomImpl;

import java.net.InetAddress;

/**
 * Second process for {@link DistributedInfrastructureTest}: starts the infrastructure on the
 * loopback address (so it runs the HostServer), adds the device "hostDevice", prints "READY" and
 * exits when its standard input closes.
 */
public class InfrastructureHostProcess {

	public static void main(String[] args) throws Exception {
		InetAddress lo = DistributedInfrastructure.getLoopbackAddress();
		DistributedInfrastructure infrastructure = DistributedInfrastructure.createInstance(lo);
		infrastructure.addDevice(new PublishedDeviceDescription("hostDevice",
				ClassDescriptorCache.getClassDescriptor(RoomImpl.class), "host", "Socket", lo, 23201));
		System.out.println("READY " + infrastructure.isRunningHostServer());
		System.out.flush();
		while (System.in.read() != -1) {
			// wait for the parent to close the pipe
		}
		System.exit(0);
	}
}
