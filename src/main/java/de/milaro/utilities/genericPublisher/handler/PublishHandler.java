package de.milaro.utilities.genericPublisher.handler;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.utilities.genericPublisher.GenericPublisher;
import de.milaro.utilities.genericPublisher.TaskHandler;
import de.milaro.utilities.genericPublisher.gui.PublishHandlerDialog;
import de.milaro.utilities.optionparser.DetailMap;
import de.milaro.utilities.optionparser.Handler;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Handler offering global functionality for publishing.
 *
 */
@Handler.HandlerCategory(name = "Publishing", order = 50)
public class PublishHandler {

    /**
     * Allows registered publishing modules to add supported PublishTypeDescriptions
     * to the available options, so that other classes can determine the available
     * publishing capabilities.
     * 
     * parameters:
     * resulting in:
     * list of PublishTypeDescriptions or single PublishTypeDescription
     */
    public static final String TASK_GET_PUBLISH_TYPE = "get publish type";
    
    /**
     * Asks the registered publishing modules to publish an object.
     * 
     * parameters:
     * <ol start="0">
     * <li>publish type</li>
     * <li>object to publish</li>
     * <li>publish parameters</li>
     * </ol>
     * resulting in:
     * Boolean, whether the module published the object
     */
    protected static final String TASK_PUBLISH_OBJECT = "publish object";
    
    /**
     * Registered publishing modules run this task when they have published a PublishedDeviceDescription.
     * 
     * parameters:
     * <ol start="0">
     * <li>unique ID of PublishedDeviceDescription</li>
     * <li>Boolean, use-infrastructure as it stood when the publishing command ran</li>
     * </ol>
     * resulting in:
     * void
     */
    public static final String TASK_PUBLISHED_OBJECT = "published object";
    
    /**
     * Asks the registered publishing modules to un-publish the given ID.
     * 
     * parameters:
     * <ol start="0">
     * <li>unique ID of PublishedDeviceDescription</li>
     * </ol>
     * resulting in:
     * void
     */
    protected static final String TASK_UNPUBLISH_OBJECT = "unpublish object";
    
    /**
     * Registered publishing modules run this task when they have unpublished a PublishedDeviceDescription.
     * 
     * parameters:
     * <ol start="0">
     * <li>unique ID of PublishedDeviceDescription</li>
     * <li>old published PublishedDeviceDescription</li>
     * </ol>
     * resulting in:
     * void
     */
    public static final String TASK_UNPUBLISHED_OBJECT = "unpublished object";
    
    /**
     * Provides a copy of currently publishing PublishedDeviceDescriptions
     * (resp. IDs), organized by their ID.
     * 
     * parameters:
     * resulting in:
     * HashMap<String, PublishedDeviceDescription>
     */  
    public static final String TASK_GET_PUBLISHED_DEVICES = "get published device descriptions";
    
    
    /**
     * Describes a publish type and its parameters.
     * 
     *
     */
    @TypeName("publish-type-description")
    public static class PublishTypeDescription {
    	/**
    	 * Equality and hash use only type and parameterTypes, so two descriptions that differ only
    	 * in parameter names or attributes count as the same. The getters return these arrays as
    	 * they are, so changes made through them are seen by every holder.
    	 */
    	private final String type;
    	private final Class<?>[] parameterTypes;
    	private final String[] parameterNames;
    	private final String[][] parameterAttributes;

    	/**
    	 * Gets the publish type to be used in publish tasks.
    	 * @return the type to be used in publish tasks
    	 */
    	public String getType() {
    		return type;
    	}


    	/**
    	 * The parameter types
    	 * @return the parameterTypes
    	 */
    	public Class<?>[] getParameterTypes() {
    		return parameterTypes;
    	}

    	/**
    	 * The parameter names
    	 * @return the parameterNames
    	 */
    	public String[] getParameterNames() {
    		return parameterNames;
    	}
    	
    	/**
    	 * The parameter attributes
    	 * @return the parameterAttributes
    	 */
    	public String[][] getParameterAttributes() {
    		return parameterAttributes;
    	}

    	
    	@DeserializationConstructor
    	public PublishTypeDescription(@P("Type") String type, @P("ParameterTypes") Class<?>[] parameterTypes,
    	        @P("ParameterNames") String[] parameterNames, @P("ParameterAttributes") String[][] parameterAttributes) {
    		this.type = type;
    		this.parameterTypes = parameterTypes;
    		this.parameterNames = parameterNames;
    		this.parameterAttributes = parameterAttributes;
    	}
    	
    	@Override
    	public String toString() {
    	    // Builds the type followed by each parameter name and a space, then deletes the last
    	    // character. For example, type "socket" with names {"host", "port"} gives "socket host
    	    // port". With no names, only the space after the type is removed. StringBuilder.delete
    	    // clamps the end index to the length, so Integer.MAX_VALUE means "to the end".
    	    StringBuilder s = new StringBuilder(type);
    	    s.append(' ');
    	    for (String name : parameterNames) {
    	        s.append(name).append(' ');
    	    }
    	    // remove last space
    	    s.delete(s.length()-1, Integer.MAX_VALUE);
    	    // return
    	    return s.toString();
    	}

        /**
         * Must stay consistent with equals: hash only the fields that equals compares.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Arrays.hashCode(parameterTypes);
            result = prime * result + ((type == null) ? 0 : type.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof PublishTypeDescription)) {
                return false;
            }
            PublishTypeDescription other = (PublishTypeDescription) obj;
            if (!Arrays.equals(parameterTypes, other.parameterTypes)) {
                return false;
            }
            if (type == null) {
                if (other.type != null) {
                    return false;
                }
            } else if (!type.equals(other.type)) {
                return false;
            }
            return true;
        }
    }
    
    
    static {
    	// pddMonitor, pddIDs and pddObjects are declared below, so they are still unset while this
    	// block runs. The handlers may read them only when invoked, never while they are being
    	// registered.
    	TaskHandler getPPDs = new TaskHandler() {
			@Override
			public Object run(String task, Object... args) {
				synchronized (pddMonitor) {
					// Returns a copy taken under the monitor, so callers can iterate it without
					// holding the lock.
					return new HashMap<String, PublishedDeviceDescription>(pddIDs);
				}
			}
		};
		
		TaskHandler published = new TaskHandler() {
			@Override
			public Object run(String task, Object... args) {
				GenericPublisher.executeTask("new info", createPublishedInfo((String) args[0]));
				return null;
			}
		};
		
		TaskHandler unpublished = new TaskHandler() {
			@Override
			public Object run(String task, Object... args) {
				// The info is built from the arguments alone, without looking in pddIDs, so it
				// still works once the entry has been removed.
				GenericPublisher.executeTask("new info",
				        createUnpublishedInfo((String) args[0], (PublishedDeviceDescription) args[1]));
				return null;
			}
		};
		
		TaskHandler info = new TaskHandler() {
			final String connString = "connections";
			@Override
			public Object run(String task, Object... args) {
				// A null selector gives one info per known ID, "connections" gives one line per ID
				// with its description, and any other selector gives null.
				if (args[0] == null) {
					ArrayList<BasicHandler.Info> result;
					// createPublishedInfo locks pddMonitor again. Java monitors are reentrant, so
					// holding the lock here does not block.
					synchronized (pddMonitor) {
						result = new ArrayList<>(pddIDs.size());
						for (String pddID : pddIDs.keySet()) {
							result.add(createPublishedInfo(pddID));
						}
					}
					return result;
				}
				
				if (connString.equals(args[0])) {
					ArrayList<BasicHandler.Info> result;
					synchronized (pddMonitor) {
						result = new ArrayList<>(pddIDs.size());
						for (Map.Entry<String, PublishedDeviceDescription> entry : pddIDs.entrySet()) {
							String pddID = entry.getKey();
							PublishedDeviceDescription pdd = entry.getValue();
							// May be null when no object was stored for this ID.
							Object o = pddObjects.get(pddID);
							String info = pddID + ": ";
							if (pdd != null) {
								info += pdd.toString();
							} else {
								info += "<publishing pending>";
							}
							result.add(new BasicHandler.Info(pddID, info, null, o));
						}
					}
					return result;
				}
				
				return null;
			}
		};
		
		GenericPublisher.registerTaskHandler(TASK_GET_PUBLISHED_DEVICES, getPPDs);
		GenericPublisher.registerTaskHandler(TASK_PUBLISHED_OBJECT, published);
		GenericPublisher.registerTaskHandler(TASK_UNPUBLISHED_OBJECT, unpublished);
		GenericPublisher.registerTaskHandler("get info", info);
}
    
    /**
     * pddMonitor guards both maps, and every access to them must synchronize on it. A key in
     * pddIDs with a null value means publishing has started but not completed.
     */
    public static final Object pddMonitor = new Object();
	public static final HashMap<String, PublishedDeviceDescription> pddIDs = new HashMap<>();
	public static final HashMap<String, Object> pddObjects = new HashMap<>();
    
    
    /**
     * Reads both maps in one locked step so the description and the object belong to the same
     * moment, then builds the info outside the lock.
     */
    private static BasicHandler.Info createPublishedInfo(String pddID) {
        PublishedDeviceDescription pdd;
        Object o;
        synchronized (pddMonitor) {
            pdd = pddIDs.get(pddID);
            o = pddObjects.get(pddID);
        }
        DetailMap<String, Object> details = new DetailMap<>();
        details.put("ID", pddID);
        String info;
        if (pdd == null) {
            info = "Publishing pending";
        } else {
            info = "Published as " + pdd.getType();
            details.put("PDD", pdd);
        }
        return new BasicHandler.Info(pddID, info, details, o);
    }
    

    /**
     * A null description means the ID was removed before publishing completed.
     */
    private static BasicHandler.Info createUnpublishedInfo(String pddID, PublishedDeviceDescription pdd) {
        DetailMap<String, Object> details = new DetailMap<>();
        String info;
        if (pdd == null) {
            // no description means publishing never completed
            info = "aborted publishing " + pddID;
        } else {
            info = "unpublished " + pddID;
            details.put("PDD", pdd);
        }
        return new BasicHandler.Info(pddID, info, details, null);
    }
    
    
    /**
     * Gets publishing capabilities by asking all published modules.
     * @return Publishing capabilities of all active publishers.
     */
    public static ArrayList<PublishTypeDescription> getPublishTypes() {
    	ArrayList<PublishTypeDescription> result = new ArrayList<PublishTypeDescription>();
    	
    	// Each module answers with either a single PublishTypeDescription or an Iterable of them.
    	// Anything else fails with a ClassCastException in the loop below.
    	ArrayList<?> l = GenericPublisher.executeTask(PublishHandler.TASK_GET_PUBLISH_TYPE);
    	
    	for (Object o : l) {
    		if (o instanceof PublishTypeDescription) {
    			result.add((PublishTypeDescription) o);
    		} else {
    			for (PublishTypeDescription o2 : (Iterable<PublishTypeDescription>) o) {
    				result.add(o2);
    			}
    		}
    	}
    	return result;
    }

	/**
	 * Combines the object's ID, its class descriptor, this host and the given endpoint into one
	 * description.
	 */
	protected static PublishedDeviceDescription getDescr(Object o, String type, InetAddress host, int port) {
		// get object id
		String id;
		synchronized (ObjectHandler.objects) {
			id = ObjectHandler.objects.getRight(o);
		}

		// get class descriptor
		ClassDescriptor clazz = ClassDescriptorCache.getClassDescriptor(o.getClass());
		
		// copy the object's properties into a new map for the description
		PublishedDeviceDescription description;
		// Properties are copied into a fresh PropertyMap while holding the properties lock, so the
		// description does not share the live map.
		synchronized (DevicePropertyHandler.properties) {
			PropertyMap propertyMap = new PropertyMap();
			propertyMap.putAll(DevicePropertyHandler.properties.get(o));
			
			// describe object
			description = new PublishedDeviceDescription(id, clazz, GenericPublisher.localhost, type, host, port, propertyMap);
		}
		
		return description;
	}
	

    @Handler.HandlerMethod(name = "publish", dialog=PublishHandlerDialog.class, order=100)
    @Handler.HandlerHelp("Generic command to publish an object. Publishers usually have their own convenience commands.")
    public static void publish(@Handler.Context Object o, @P("Type") String type, @P("Parameters") Object args[]) {
    	boolean published = false;
        // Every module receives the task and answers true only if it handled the type. Exactly one
        // true is expected; zero or several are reported on stderr.
        ArrayList<Boolean> res = GenericPublisher.executeTask(PublishHandler.TASK_PUBLISH_OBJECT, type, o, args);
        for (Boolean b : res) {
        	if (b) {
        		if (published) {
        			System.err.println("Error: more than one publisher published the object");
        		} else {
        			published = true;
        		}
        	}
        }
        if (!published) {
        	System.err.println("Error: Object not published (invalid type?)");
        }
    }

	@Handler.HandlerMethod(name = "unpublish", dialog=PublishHandlerDialog.class, order=100)
	@Handler.HandlerHelp("Unpublish the object by the PublishedDeviceDescription-ID.")
	public static void unpublish(@P("ID") String pddID) {
	    // The existence check and the unpublish task are not atomic, because the lock is released
	    // before the modules run.
	    synchronized (pddMonitor) {
	        if (!pddIDs.containsKey(pddID)) {
	            System.out.println("No PublishedDeviceDescription found with id " + pddID);
	            return;
	        }
		}
	    GenericPublisher.executeTask(PublishHandler.TASK_UNPUBLISH_OBJECT, pddID);
	}
}
