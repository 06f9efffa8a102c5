/*
 * Defines the contract for a client of a remote publisher: it connects, reconnects and closes,
 * sends request trees through callMethod and answers queries about the device's type, properties,
 * interfaces, methods, fields and jar data. Observations are started and stopped by filter and ID,
 * and the client is an Observable of PublisherEvent, each carrying the event, ID and filter as
 * trees. The class loader held by the client is what generateException is given to resolve types
 * in server error trees. A PublisherClientClassLoader reads jar data through getJarData(String)
 * and can be installed with setClassLoader.
 */
package de.milaro.core.pojop;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.writer.SExpressionWriter;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.descriptor.FieldDescriptor;
import de.milaro.core.base.descriptor.MethodDescriptor;
import de.milaro.core.base.event.Event;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.base.type.Type;
import de.milaro.core.base.util.Toolbox;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface PublisherClient extends Observable<PublisherClient.PublisherEvent>  {
	
	/**
	 * Immutable holder of the three trees of one observation event, with no checks on null.
	 */
	public static class PublisherEvent implements Event {
		
		private final Tree event;
		private final Tree ID;
		private final Tree filter;

		public PublisherEvent(Tree event, Tree ID, Tree filter) {
			this.event = event;
			this.ID = ID;
			this.filter = filter;
		}

		public Tree getID() {
			return ID;
		}

		public Tree getEvent() {
			return event;
		}

		public Tree getFilter() {
			return filter;
		}
		
	}
	
	public static class PublisherClientException extends Exception {
		
		private static final Logger LOGGER = LogManager.getLogger(PublisherClientException.class);

		public PublisherClientException(String message) {
			super(message);
		}

		public PublisherClientException(String message, Throwable cause) {
			super(message, cause);
		}
		
		/**
		 * Turns a server error tree into a Throwable, which is returned rather than thrown, and
		 * never returns null. The tree must be an InnerNode, and sub-tree 0 is never read. Two
		 * sub-trees are a plain message. Four are type, message and serialized exception. Any
		 * other count, or a DeserializableException while reading the type or message, gives the
		 * generic malformed-error exception.
		 */
		public static Throwable generateException(Tree errexp, ClassLoader classLoader) {
			try {
				// Example: a two-child node whose child 1 reads as "timeout" yields a
				// PublisherClientException with message "server returned error message: timeout".
				if (((InnerNode)errexp).getNumberOfSubTrees() == 2) {
					final String errorMessage = ((InnerNode)errexp).getSubTree(1).getAsString();
					
					return new PublisherClient.PublisherClientException("server returned error message: " + errorMessage);
				}
				
				// try to deserialize the server's exception
				if (((InnerNode)errexp).getNumberOfSubTrees() == 4) {
					// The type is resolved through the supplied class loader, so a class unknown
					// to that loader cannot be rebuilt below.
					Type exceptionType = ((InnerNode)errexp).getSubTree(1).getAs(Type.class, classLoader);
					String exceptionMessage = ((InnerNode)errexp).getSubTree(2).getAsString();

					// With a null Java class all three rebuild attempts are skipped and the
					// serialized-tree message below is used.
					if (exceptionType.getJavaClass() != null) {
						try {
							try {
								// Three attempts in order: full deserialization of sub-tree 3,
								// then a constructor taking the message string, then the
								// no-argument constructor. Any other exception from these, such as
								// a reflection failure or a failed cast to Throwable, is swallowed
								// by the outer catch.
								return (Throwable)((InnerNode)errexp).getSubTree(3).getAs(exceptionType.getJavaClass(), classLoader);
							} catch (DeserializableException e) {
								// the server causing exception exception class might not be deserializable,
								// because the class does not allow de-serialization or the needed classes are missing.
								// so try to call the constructor accepting one string parameter:
								try {
									Constructor<?> cons = exceptionType.getJavaClass().getConstructor(String.class);
									return (Throwable) cons.newInstance(exceptionMessage);
								} catch (NoSuchMethodException noSuchMethod) {
									// and if even that is not present/accessible, just use the default constructor and
									// let the exception disappear silently :)
									return (Throwable) exceptionType.getJavaClass().newInstance();
								}
							}
						} catch (Exception e) { /* just pass whole exception as serialized tree below */ }
					}
					
					// Keeps the type, the message and the raw serialized exception as UTF-8
					// S-expression text, so nothing from the server is lost when the class cannot
					// be instantiated.
					return new PublisherClientException("server returned non-deserializable exception of type " + exceptionType.toString() + " with message \"" + exceptionMessage + "\": " + Toolbox.toUTF8String(SExpressionWriter.writeSExpression(((InnerNode)errexp).getSubTree(3))));
				}
			} catch (DeserializableException e) {
				// Logged only; control falls through to the malformed-error result.
				LOGGER.error("error deserializing error answer", e);
			}
			
			// Reached for child counts other than 2 and 4 and after a logged deserialization
			// error; the whole error tree is written out as text.
			return new PublisherClient.PublisherClientException("server returned malformed error: " + Toolbox.toUTF8String(SExpressionWriter.writeSExpression(errexp)));
		}
		
	}

	public void disconnect();

	public void reconnect() throws PublisherClientException;
	
	public void close();

	public Tree callMethod(Tree request) throws PublisherClientException;
	public Tree callMethod(Tree request, long timeout) throws PublisherClientException;
	
	public Type getDeviceType() throws PublisherClientException;
	
	public Tree startObservation() throws PublisherClientException;
	
	public Tree startObservation(Filter filter) throws PublisherClientException;

	public Tree startObservation(Filter filter, Tree ID) throws PublisherClientException;
	
	public void stopObservation() throws PublisherClientException;
	
	/**
	 * Removes the observation with the given ID.
	 * @param ID the ID
	 * @throws IOException
	 * @throws PublisherClientException
	 */
	public void stopObservation(Tree ID) throws IOException, PublisherClientException;
	
	public void stopObservation(Filter filter, Tree ID) throws PublisherClientException;
	
	public PropertyMap getDeviceProperties() throws PublisherClientException;
	
	public Type[] getInterfaces() throws PublisherClientException;
	
	public byte[] getJarData() throws PublisherClientException;
	
	/**
	 * PublisherClientClassLoader passes resource names here, such as a class's resource path, to
	 * fetch the jar that provides them.
	 */
	public byte[] getJarData(String name) throws PublisherClientException;
	
	public List<MethodDescriptor> getMethods() throws PublisherClientException;
	
	public ClassDescriptor getClassDescriptor() throws PublisherClientException;
	
	public List<FieldDescriptor> getFields() throws PublisherClientException;
	
	public String getHost();
	
	public int getPort();
	
	public ClassLoader getClassLoader();
	
	/**
	 * PublisherClientInformationProvider installs its PublisherClientClassLoader here when asked
	 * to set one up.
	 */
	public void setClassLoader(ClassLoader classLoader);
	
}
