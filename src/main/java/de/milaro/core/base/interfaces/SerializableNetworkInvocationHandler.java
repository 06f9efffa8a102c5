package de.milaro.core.base.interfaces;

import java.lang.reflect.InvocationHandler;

/**
 * A combination of {@link InvocationHandler} and a straight interface, which
 * provides methods to access the state of an invocation handler.
 * 
 */
public interface SerializableNetworkInvocationHandler extends InvocationHandler {

	/**
	 * Exposes the handler's state, so a proxy's target id, interfaces, host and port can be read
	 * without invoking it.
	 */
	Class<?> getProxyCreationClass();
	
	String getID();
	
	Class<?>[] getImplementingInterfaces();
	
	String getHost();
	
	int getPort();
}
