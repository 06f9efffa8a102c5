package de.milaro.core.pojop;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.pojop.logging.LoggingMode;
import de.milaro.core.pojop.logging.SocketLogger;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.SExpressionParser;
import de.milaro.core.sexpression.SExpressionWriter;
import de.milaro.core.sexpression.SerialisableNetworkInvocationHandler;
import de.milaro.core.sexpression.Struct;
import de.milaro.core.sexpression.serialiser.Deserialiser;
import de.milaro.core.sexpression.serialiser.SerialiserHelper;
import de.milaro.core.sexpression.util.event.GenericObservable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A generic proxy implementation in java that calls are handled as follows:
 * <ul>
 * <li>all incoming messages are read from the incoming I/O streams and queued.
 * <li>a new invocation on the proxy creates a s-expression and sends that to the s-expression API Server. The response
 * is expected for the next s-expression
 * </ul>
 * 
 */
public class NetworkProxy {

	/**
	 * Creates a network proxy for the given class to be used for {@link Proxy#newProxyInstance(ClassLoader, Class[], java.lang.reflect.InvocationHandler)
	 * Java's dynamic proxies}.
	 * 
	 * @param clazz
	 *            the class of the proxy
	 * @param host
	 *            the host to connect to
	 * @param port
	 *            the port on which the object is available
	 * @return the Proxy
	 * @throws UnknownHostException
	 *             if the host cannot be found
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	@SuppressWarnings("unchecked")
	public static <T> T createProxy(Class<T> clazz, String host, int port) throws UnknownHostException, IOException {
		return (T) NetworkProxy.createProxy(clazz, new Class<?>[] { clazz }, host, port, LoggingMode.NONE, null, false);
	}

	/**
	 * @see #createProxy(Class, String, int)
	 * 
	 */
	public static Proxy createProxy(SExpression id, Class<?>[] clazz, String host, int port)
			throws UnknownHostException, IOException {
		return NetworkProxy.createProxy(Proxy.class, clazz, host, port, LoggingMode.NONE, null, false);
	}

	/**
	 * @see #createProxy(Class, String, int)
	 * 
	 */
	@SuppressWarnings("unchecked")
	public static <T> T createProxy(Class<T> clazz, String host, int port, LoggingMode logmode)
			throws UnknownHostException, IOException {
		return (T) NetworkProxy.createProxy(clazz, new Class<?>[] { clazz }, host, port, logmode, null, false);
	}

	/**
	 * @see #createProxy(Class, String, int)
	 * 
	 */
	@SuppressWarnings("unchecked")
	public static <T> T createProxy(Class<T> clazz, String host, int port, LoggingMode logmode, OutputStream logout)
			throws UnknownHostException, IOException {
		return (T) NetworkProxy.createProxy(clazz, new Class<?>[] { clazz }, host, port, logmode, logout, false);
	}

	/**
	 * @see #createProxy(Class, String, int)
	 * 
	 */
	@SuppressWarnings("unchecked")
	public static <T> T createProxy(Class<T> clazz, String host, int port, LoggingMode logmode, OutputStream logout,
			boolean enableModifiers) throws UnknownHostException, IOException {
		return (T) NetworkProxy.createProxy(clazz, new Class<?>[] { clazz }, host, port, logmode, logout,
				enableModifiers);
	}

	/**
	 * Create a network proxy implementation for the given interfaces to be used for
	 * {@link Proxy#newProxyInstance(ClassLoader, Class[], java.lang.reflect.InvocationHandler) Java's dynamic proxies}.
	 * 
	 * @param returnType
	 *            a class or interface to which the proxy should be created.
	 * @param interfazes
	 *            class/interface on which the method call has to be implemented
	 * @param host
	 *            the host to connect to
	 * @param port
	 *            the port on which the object is available
	 * @param logmode
	 *            the log mode for socket communication
	 * @param logout
	 *            the <code>OutputStream</code> for logging socket communication
	 * @param enableModifiers
	 *            if <code>true</code>, the server is asked to enable java mode. Default is false.
	 * @return <code>interfaze</code> implementation of a dynamically created proxy
	 * @throws UnknownHostException
	 *             if host could not be found
	 * @throws IOException
	 *             if an I/O error occurred
	 */
	@SuppressWarnings("unchecked")
	public static <T> T createProxy(Class<T> returnType, Class<?>[] interfazes, String host, int port,
			LoggingMode logmode, OutputStream logout, boolean enableModifiers) throws UnknownHostException,
			IOException {
		NetworkInvocationHandler invHandler = new NetworkInvocationHandler(interfazes, host, port, logmode, logout,
				enableModifiers);
		for (Class<?> c : interfazes) {
			invHandler.findObservableType(c);
		}

		Thread thread = new Thread(invHandler);
		thread.setDaemon(true);
		thread.start();

		// try to get class loader...
		ClassLoader cl = NetworkProxy.class.getClassLoader();
		if (interfazes.length > 0) {
			cl = interfazes[0].getClassLoader();
		}

		return (T) Proxy.newProxyInstance(cl, interfazes, invHandler);
	}

	/**
	 * Deletes the specified {@link Proxy} which has to be previously created using one of the
	 * <code>createProxy</code> methods.
	 */
	public static void deleteProxy(Object proxy) {
		((NetworkInvocationHandler) Proxy.getInvocationHandler(proxy)).close();
	}

	/**
	 * Exceptions are thrown by the server. This <code>SExpression</code> represents the actual exception.
	 * 
	 */
	public static class NetworkProxyException extends RuntimeException {

		/**
		 * Exception <code>SExpression</code>. It should be a <code>Struct</code> starting with a <code>:error</code>
		 * token and followed by two <code>Atom</code>s describing the exception on a remote server.
		 */
		private SExpression exp;

		private static final long serialVersionUID = -4031241840272244157L;

		/**
		 * Creates a <code>NetworkProxyException</code> based on the given <code>SExpression</code>. This is a default
		 * <code>RuntimeException</code> implementation.
		 * 
		 * @param exp
		 *            the exception <code>SExpression</code> describing the exception occurred
		 */
		private NetworkProxyException(SExpression exp) {
			super(exp.toString());
			this.exp = exp;
		}

		/**
		 * Creates a <code>NetworkProxyException</code> based on the given <code>SExpression</code> and the original
		 * <code>Throwable</code>.
		 * 
		 * @param exp
		 *            the exception <code>SExpression</code> describing the exception occurred
		 * @param cause
		 *            a causing <code>Throwable</code>
		 */
		private NetworkProxyException(SExpression exp, Throwable cause) {
			super(exp.toString(), cause);
			this.exp = exp;
		}

		/**
		 * @return the exception as <code>SExpression</code>
		 */
		public SExpression getSExpression() {
			return exp;
		}

	}

	/**
	 * Implementation of {@link InvocationHandler} interface that dynamically creates {@link SExpression}s that are sent
	 * to the Java API Server.
	 * <p>
	 * The underlying socket will be closed in the {@link #finalize()} method.
	 * 
	 */
	static class NetworkInvocationHandler implements SerialisableNetworkInvocationHandler, Runnable {

		/** The socket to which all calls will be made. */
		private Socket sock = null;

		/** <code>InputStream</code> of {@link #sock} with activated <code>SocketLogger</code>. */
		private InputStream in = null;

		/** <code>OutputStream</code> of {@link #sock} with activated <code>SocketLogger</code>. */
		private OutputStream out = null;

		/** <code>SocketLogger</code> of {@link #sock}. */
		private SocketLogger logger;

		/** The message queue to synchronize incoming calls with incoming return messages */
		private LinkedBlockingQueue<SExpression> msgqueue = new LinkedBlockingQueue<SExpression>();

		/** The event queue to synchronize thread safety of event callbacks */
		LinkedBlockingQueue<SExpression> eventqueue = new LinkedBlockingQueue<SExpression>();

		/**
		 * Mapping from generic type variables to their used types. This can be filled using
		 * {@link #findObservableType(Type)} before any call to one of the proxy's method is invoked.
		 */
		private Hashtable<TypeVariable<?>, GClass> typevarmap = new Hashtable<TypeVariable<?>, GClass>();

		/**
		 * @see Observable
		 */
		GenericObservable genericObservable = null;

		/** <code>true</code> if java mode was enabled on the server. */
		private boolean enableModifiers = false;

		/** if set to false, then the listening thread will quit after next read operation. */
		private volatile boolean keepListening;

		/** the thread delivering events from the {@link #eventqueue} */
		private Thread eventListenThread;

		/** Reply placed in the {@link #msgqueue} once the reading thread has ended. */
		private final SExpression closedReply = new Struct(new Atom(":error", Atom.Encoding.Token), new Atom(
				"connection closed", Atom.Encoding.Quoted));

		/** the host name given in the constructor */
		private String host;

		/** the port given in the constructor */
		private int port;

		/** the interfaces given in the constructor */
		private Class<?>[] interfaces;

		/** the shutdown hook thread */
		private Thread shutdownHookThread;

		public NetworkInvocationHandler(Class<?>[] interfaces, String host, int port, LoggingMode logmode,
				OutputStream logout, boolean enableModifiers) throws UnknownHostException, IOException {

			this.interfaces = interfaces;

			logger = null;

			this.host = host;
			this.port = port;

			sock = new Socket(host, port);

			logger = (logout == null) ? new SocketLogger(sock, logmode) : new SocketLogger(sock, logout, logmode);
			in = logger.getInputStream();
			out = logger.getOutputStream();

			keepListening = true;

			// if enabling java modifiers did not work, write error and contiune with java modifiers disabled
			this.enableModifiers = false;

			if (enableModifiers) {
				// enable java mode
				SExpression result;
				try {
					SExpressionWriter.writeSExpression(new Struct(new Atom(":mode"), new Atom("java")), out, true, true);

					// receive return value
					result = SExpressionParser.parse(in, true);

					if (result.getType() == SExpression.Type.Atom && ((Atom) result).equalsUTF8String(":ok")) {
						this.enableModifiers = true;
					} else {
						System.err.println("WARNING: java mode could not be enabled. Server responded: " + result);
					}
				} catch (SExpressionParser.SExpressionParserException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					try {
						logger.close();
					} catch (IOException e2) {
					}
					try {
						sock.close();
					} catch (IOException e2) {
					}
					throw e1;
				}
			}

			// thread to check for incoming events
			eventListenThread = new Thread(new Runnable() {

				@Override
				public void run() {

					SExpression event = null;

					// keep on running until this looping flag is set to false
					while (keepListening) {
						try {
							// block until event is available
							event = eventqueue.take();

							genericObservable.changed(event);

						} catch (InterruptedException e) {
							// close() interrupts this thread to end the loop
							if (keepListening) {
								e.printStackTrace();
							}
						}
					}
				}
			});

			eventListenThread.setName("NetworkProxy eventListenThread");
			// daemon listener thread
			eventListenThread.setDaemon(true);

			eventListenThread.start();

			shutdownHookThread = new Thread() {
				@Override
				public void run() {
					close();
				};
			};
			try {
				Runtime.getRuntime().addShutdownHook(shutdownHookThread);
			} catch (Exception e) {
				System.err.println("NetworkProxy: cannot register shutdown hook");
			}
		}

		/**
		 * Locates generic types in the given <code>Type</code> and fills the type variable map with those found
		 * types. If the given type is an <code>Observable</code> with a single event type, observation is started on
		 * the server.
		 * 
		 * @param curtype
		 *            a <code>Type</code> which must be no generic type and probably must be a class
		 */
		public void findObservableType(Type curtype) {
			GClass.fromType(curtype, typevarmap);

			GClass[] obsparams = GClass.getGenericsOf(curtype, Observable.class, typevarmap);
			if (obsparams != null && obsparams.length == 1) {
				this.genericObservable = new GenericObservable(obsparams[0]);

				try {
					SExpressionWriter.writeSExpression(new Atom(":observe", Atom.Encoding.Token), out, true, true);
					SExpressionParser.parse(in, true);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (SExpressionParser.SExpressionParserException e) {
					e.printStackTrace();
				}
				return;
			}
		}

		/**
		 * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object, java.lang.reflect.Method,
		 *      java.lang.Object[])
		 */
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

			if (genericObservable != null) {
				if (method.getName().equals("addObserver") && args.length == 1) {
					genericObservable.addObserver((Observer) args[0]);
					return null;
				} else if (method.getName().equals("removeObserver") && args.length == 1) {
					genericObservable.removeObserver((Observer) args[0]);
					return null;
				}
			}

			// Java API Server method call
			Struct funcCall = new Struct();
			funcCall.add(new Atom(method.getName()));
			Type[] paramTypes = method.getGenericParameterTypes();

			// Java Methods
			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					funcCall.add(SExpression.fromObject(args[i], GClass.fromType(paramTypes[i], typevarmap),
							this.enableModifiers));
				}
			}

			SExpression retexp;

			synchronized (msgqueue) {
				// write local object method call
				SExpressionWriter.writeSExpression(funcCall, out, true, true);

				// block and wait for the correct flag to be set and have a return value
				retexp = msgqueue.take();
				if (retexp == closedReply) {
					// keep the marker for later calls
					msgqueue.add(retexp);
				}
			}

			if (retexp != null && retexp.getType() == SExpression.Type.Struct
					&& ((Struct) retexp).getNumberOfSubExpressions() > 0
					&& ((Struct) retexp).getSubExpression(0).getType() == SExpression.Type.Atom
					&& ((Atom) (((Struct) retexp).getSubExpression(0))).equalsUTF8String(":error")) {
				throw generateException(retexp);
			}

			// if this method call does not return any object, return nullobject
			if (method.getReturnType() == Void.TYPE) {
				return null;
			}

			Object retval = SerialiserHelper.deserialiseObject(retexp,
					GClass.fromType(method.getGenericReturnType(), typevarmap), new Hashtable<>());

			return retval;
		}

		/**
		 * Tries to create an exception that corresponds to the given <code>SExpression</code>. If this fails, this
		 * method returns an <code>NetworkProxyException</code> containing the given <code>SExpression</code>.
		 * 
		 * @param errexp
		 *            the <code>SExpression</code> of which an appropriate exception will be created
		 * @return the exception
		 */
		private Throwable generateException(SExpression errexp) {
			if (errexp != null && errexp.getType() == SExpression.Type.Struct
					&& ((Struct) errexp).getNumberOfSubExpressions() >= 3
					&& ((Struct) errexp).getSubExpression(1).getType() == SExpression.Type.Atom
					&& ((Atom) (((Struct) errexp).getSubExpression(1))).getEncoding() == Atom.Encoding.Token
					&& ((Struct) errexp).getSubExpression(2).getType() == SExpression.Type.Atom
					&& ((Atom) (((Struct) errexp).getSubExpression(2))).getEncoding() == Atom.Encoding.Quoted) {

				String exceptionClass = ((Atom) (((Struct) errexp).getSubExpression(1))).getUTF8Data();
				String exceptionMessage = ((Atom) (((Struct) errexp).getSubExpression(2))).getUTF8Data();
				try {
					Class<?> clazz = Class.forName(exceptionClass, false, NetworkProxy.class.getClassLoader());
					if (!Throwable.class.isAssignableFrom(clazz)) {
						return new NetworkProxyException(errexp);
					}
					try {
						// try to deserialise exception
						if (((Struct) errexp).getNumberOfSubExpressions() > 3) {
							return (Throwable) ((Struct) errexp).getSubExpression(3).getAs(clazz);
						}
					} catch (Deserialiser.DeserialisableException e) {
						// handled below
					}
					try {
						// if the exception is not sent or not deserializable, a new exception with the String as
						// parameter is created.
						Constructor<?> cons = clazz.getConstructor(String.class);
						return (Throwable) cons.newInstance(exceptionMessage);
					} catch (NoSuchMethodException e2) {
						// exception does not contain String constructor, try default constructor
						return (Throwable) clazz.newInstance();
					}
				} catch (Exception e) {
					// this is the default exception thrown
					return new NetworkProxyException(errexp);
				}

			} else {
				return new NetworkProxyException(errexp);
			}
		}

		/**
		 * Cleans up all streams and sockets.
		 * 
		 * @see java.lang.Object#finalize()
		 */
		@Override
		public void finalize() {
			close();
		}

		/**
		 * Cleans up all streams and sockets. After calling this method the behavior of this <code>Proxy</code> is
		 * undefined.
		 */
		public void close() {
			try {
				Runtime.getRuntime().removeShutdownHook(shutdownHookThread);
			} catch (Exception e) {

			}
			// listening thread will quit
			keepListening = false;
			if (eventListenThread != null) {
				eventListenThread.interrupt();
			}

			try {
				if (out != null) {
					SExpressionWriter.writeSExpression(new Atom(":quit", Atom.Encoding.Token), out, true, true);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			out = null;
			try {
				if (sock != null) {
					sock.close();
				}
			} catch (IOException e) {
			}
			sock = null;
			try {
				if (logger != null) {
					logger.close();
				}
			} catch (IOException e) {
			}
			logger = null;
		}

		/**
		 * Runs thread waiting for incoming messages. If a complete message is read, the message is put in the
		 * {@link #msgqueue}, or in the {@link #eventqueue} if it is an event.
		 * 
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			try {
				while (sock != null && !sock.isClosed()) {
					// block until a complete Java API Server message is read
					SExpression exp = SExpressionParser.parse(in, true);

					// this is an event, the observer of this proxy can be observed
					if (exp.getType() == SExpression.Type.Struct && ((Struct) exp).getNumberOfSubExpressions() == 2
							&& ((Struct) exp).getSubExpression(0).getType() == SExpression.Type.Atom
							&& ((Atom) (((Struct) exp).getSubExpression(0))).equalsUTF8String(":event")) {

						SExpression event = ((Struct) exp).getSubExpression(1);

						eventqueue.add(event);
					} else {
						msgqueue.add(exp);
					}

				}
			} catch (SExpressionParser.SExpressionParserException e) {
				if (keepListening) {
					e.printStackTrace();
				}
			} catch (SocketException e) {
				if (keepListening) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				if (keepListening) {
					e.printStackTrace();
				}
			} finally {
				msgqueue.add(closedReply);
			}
		}

		public String getHost() {
			return host;
		}

		public Class<?>[] getImplementingInterfaces() {
			return interfaces;
		}

		public int getPort() {
			return port;
		}

		public Class<?> getProxyCreationClass() {
			return NetworkProxy.class;
		}

		public SExpression getID() {
			return null;
		}

	}

}
