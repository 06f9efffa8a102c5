package de.milaro.core.base.infrastructure;

/**
 * The type decides which InfrastructureEvent fields carry data: device, exception, address or the
 * clean flag.
 */
public enum InfrastructureEventType {
	
    // A published device was placed in the directory 
    NEW_DEVICE,

    // A published device was removed from the directory
    DEVICE_REMOVED,

    // Reply from a search
    ANSWER_DEVICE,

    // A new machine appeared in the infrastructure
    NEW_MACHINE,

    // A machine migrated
    MIGRATED,

    // A machine notify other machines that it is going to shut down
    SHUT_DOWN_ANNOUNCEMENT,

    // A notification that this machine was forced to shut down
    SHUT_DOWN,

    // Any communication
    HEARTBEAT
}
