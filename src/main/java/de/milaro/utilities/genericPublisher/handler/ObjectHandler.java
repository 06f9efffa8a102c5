package de.milaro.utilities.genericPublisher.handler;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.writer.SExpressionWriter;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.exception.MethodInvocationException;
import de.milaro.core.base.exception.NoMatchingMethodFoundException;
import de.milaro.core.base.infrastructure.Infrastructure;
import de.milaro.core.base.infrastructure.InfrastructureException;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.core.base.interfaces.Quitable;
import de.milaro.core.base.serialization.SerializerHelper;
import de.milaro.core.base.type.MethodReturnValue;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.base.type.collection.BijectiveMap;
import de.milaro.core.pojop.NetworkPublisherClient;
import de.milaro.core.pojop.PublisherClient;
import de.milaro.core.pojop.PublisherClient.PublisherClientException;
import de.milaro.core.pojop.PublisherClientProxy;
import de.milaro.core.tuplespace.TuplespacePublisherClient;
import de.milaro.utilities.genericPublisher.Exception;
import de.milaro.utilities.genericPublisher.GenericPublisher;
import de.milaro.utilities.genericPublisher.TaskHandler;
import de.milaro.utilities.optionparser.DetailMap;
import de.milaro.utilities.optionparser.Handler.Context;
import de.milaro.utilities.optionparser.Handler.HandlerCategory;
import de.milaro.utilities.optionparser.Handler.HandlerHelp;
import de.milaro.utilities.optionparser.Handler.HandlerMethod;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handler for creating objects, invoking methods on them and creating proxies.
 */

@HandlerCategory(name="Object", order=90)
public class ObjectHandler {

    /**
     * When true, every proxy created by this handler also becomes the context object.
     */
    private static final boolean SET_PROXY_AS_CONTEXT_OBJECT = true; // if a proxy is created for an object, set this proxy
    // as the context object
    private static final Logger LOGGER = LogManager.getLogger(ObjectHandler.class);

    public static final String TASK_NEW_OBJECT_CREATED = "created new object";

    public static Object lastObject = null;
    /** A bijection of all created objects and their IDs. */
    public static final BijectiveMap<Object, String> objects = new BijectiveMap<Object, String>(new IdentityHashMap<Object, String>(), new HashMap<String, Object>());
    /** Map IDs to the objects they have been created from or the proxies for them. */
    public static final HashMap<String, Object> idmap = new HashMap<>();

    /**
     * Keyed by identity. For each object, methods run at shutdown in the order they were
     * registered.
     */
    private static final IdentityHashMap<Object, LinkedList<Tree>> shutdownMethods =  new IdentityHashMap<Object, LinkedList<Tree>>();

    private static final Random random = new Random();
    /**
     * Falls back to a random number from 0 to 9999 when the JVM name has no numeric process ID
     * before '@'.
     */
    private static final String PID = getProcessId("" + random.nextInt(10000)); // standard PID of this running instance
    private static int idCounter = 1; // used to generate IDs unique in this running instance

    /**
     * Bit layout of the invoke mode: bit value 1 prints the hint, the two bits under mask 6 hold
     * the result print mode, and bit value 8 adds the result label. INVOKE_RESULT_SERIAL is a
     * print-mode value that must be shifted, not a bit.
     */
    private static final int INVOKE_HINT = 1;
    private static final int INVOKE_RESULT_MASK = 6;
    private static final int INVOKE_RESULT_SHIFT = 1;
    private static final int INVOKE_RESULT_SERIAL = 2;
    private static final int INVOKE_RESULT_LABEL = 8;



    static {
        // register handler
        TaskHandler shutdown = new TaskHandler() {

            @Override
            public Object run(String task, Object... args) {
                // On shutdown, the registered shutdown methods of every object run first, and only
                // then is quit() called on Quitable objects.
                for (Map.Entry<Object, LinkedList<Tree>> entry : shutdownMethods.entrySet()) {
                    Object o = entry.getKey();

                    LinkedList<Tree> methods = entry.getValue();

                    if (methods != null) {
                        ClassDescriptor descr = ClassDescriptorCache.getClassDescriptor(o.getClass());

                        HashMap<String, Object> map;
                        synchronized (idmap) {
                            map = new HashMap<String, Object>(idmap);
                        }

                        for (Tree m : methods) {
                            // try to invoke

                            try {

                                // A copy of idmap is passed here, so @<ID> references in
                                // shutdown method trees resolve to the created objects.
                                SerializerHelper.invokeObjectMethod(o, descr, m, o.getClass().getClassLoader(), map);

                            } catch (MethodInvocationException e) {
                                // Failures are logged per method so that the remaining shutdown
                                // methods and quit() calls still run.
                                LOGGER.error(e);
                            } catch (NoMatchingMethodFoundException e) {
                                LOGGER.error(e);
                            }

                        }
                    }
                }

                synchronized (objects) {
                    // an identity set: a proxy's hashCode/equals would call its remote object
                    Set<Object> all = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
                    objects.keySetLeft(all);
                    for (Object o : all) {
                        if (!(o instanceof Quitable)) {
                            continue;
                        }

                        // Each quit() failure is logged with the object's ID, and the loop
                        // continues with the next object.
                        try {
                            ((Quitable)o).quit();
                        } catch (java.lang.Exception e){
                            LOGGER.error("Exception during call of quit for " + objects.getRight(o), e);
                        }
                    }
                }

                return null;
            }
        };

        TaskHandler info = new TaskHandler() {

            final String connString = "connections";

            @Override
            public Object run(String task, Object... args) {
                // With a null argument, info is returned for every created object. With
                // "connections", each object is returned with its ID as the info text. Any other
                // argument yields null.
                if (args[0] == null) {
                    // return info for all created objects
                    ArrayList<BasicHandler.Info> infos;
                    synchronized (objects) {
                        infos = new ArrayList<BasicHandler.Info>(objects.size());
                        for (Object o : objects.keySetLeft())
                            infos.add(createCreatedInfo(o));
                    }
                    return infos;
                } else if (connString.equals(args[0])) {
                    // return connections
                    ArrayList<BasicHandler.Info> infos;
                    synchronized (objects) {
                        infos = new ArrayList<BasicHandler.Info>(objects.size());
                        for (Object o : objects.keySetLeft())
                            infos.add(new BasicHandler.Info(o, objects.getRight(o), null, null));
                    }
                    return infos;
                }
                return null;
            }
        };

        GenericPublisher.registerTaskHandler("shutdown", shutdown);
        GenericPublisher.registerTaskHandler("get info", info);
    }


    private static BasicHandler.Info createCreatedInfo(Object o) {
        String info;
        // Identity comparison marks the entry that is the current context object.
        if (lastObject == o)
            info = "Created object (is current context object)";
        else
            info = "Created object";
        DetailMap<String, Object> details = new DetailMap<String, Object>();
        details.put("Object", o);
        synchronized (objects) {
            details.put("ID", objects.getRight(o));
        }
        details.put("Class", o.getClass());
        return new BasicHandler.Info(o, info, details, null);
    }


    private static String getProcessId(final String fallback) {
        // Note: may fail in some JVM implementations
        // therefore fallback has to be provided

        // something like '<pid>@<hostname>', at least in SUN / Oracle JVMs
        final String jvmName = ManagementFactory.getRuntimeMXBean().getName();
        int index = jvmName.indexOf('@');

        if (index < 1) {
            // part before '@' empty (index = 0) / '@' not found (index = -1)
            return fallback;
        }

        try {
            // Parsing and printing again keeps only a plain number, e.g. "01234@host" gives
            // "1234". A non-numeric prefix falls through to the fallback.
            return Long.toString(Long.parseLong(jvmName.substring(0, index)));
        } catch (NumberFormatException e) {
            // ignore
        }
        return fallback;
    }


    private static String expandID(String id) {
        // replace @HOST with hostname
        String result = id.replace("@HOST", GenericPublisher.localhost_simple);

        if (result.contains("@UID")) {
            // Every @UID in one ID gets the same value, e.g. "dev-@UID" with PID 4321 gives
            // "dev-1-4321", and the next call gives "dev-2-4321".
            result = result.replace("@UID", (idCounter++) + "-" + PID);
        }

        return result;
    }


    /**
     * Sets the object with the given id as the context object.
     * @param id ID of the already created object
     */

    @HandlerMethod(name="object", order=100)
    @HandlerHelp("sets the context object to the (already created) object of the given ID.")
    public static void object(@P("ID") String id) throws Exception {
        // Expansion runs before lookup, so IDs with @HOST match the form under which they were
        // stored.
        id = expandID(id);

        Object o;
        synchronized (objects) {
            o = objects.getLeft(id);
        }

        if (o == null)
            throw new Exception("No object with id " + id + " created");

        lastObject = o;

        synchronized (idmap) {
            idmap.put("@CONTEXT", lastObject);
        }
    }


    /**
     * Create an object from a serialized tree.
     *
     * @param className complete class name (package.Class)
     * @param id object id for later reference
     * @param t serialized object (also if object is not of that class itself!)
     * @throws Exception
     */
    @HandlerMethod(name="object", order=100)
    @HandlerHelp("creates the object from the tree with the ID, deserializing as the given class, and sets this object as the context object (further options will use this object).\n@HOST inside the ID is replaced by the Hostname, @UID with a locally unique ID. In following object expressions, you can use @<ID> to refer to this object.")
    public static void object(@P("Class") String className,
                              @P("ID") String id, @P("Tree") Tree t) throws Exception {
        Class<?> clazz;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new Exception("invalid class", e);
        }

        Object object;

        try {
            // Deserialization holds the idmap lock so that @<ID> references inside the tree
            // resolve consistently.
            synchronized (idmap) {
            object = t.getAs(clazz, idmap);
            }
        } catch (DeserializableException e) {
            throw new Exception("could not deserialize tree", e);
        }

        // Objects created from a tree always become the context object.
        object(id, object);
    }


    /**
     * Create an object from a serialized tree.
     *
     * @param id object id for later reference
     * @param object deserialized object
     * @throws Exception
     */
    @HandlerMethod(name="object", order=100)
    @HandlerHelp("creates the object out of the tree with the ID, and sets this object as the context object (further options will use this object).\n@HOST inside the ID is replaced by the Hostname. In following object expressions, you can use @<ID> to refer to this object")
    public static void object(@P("ID") String id, @P("Tree") Object object) throws Exception {
        object(id, object, true);
    }


    /**
     * The object is put into idmap and objects before the tasks run, so task handlers can already
     * look it up by ID. Duplicate objects or IDs only produce a warning and are then overwritten.
     */
    public static void object(String id, Object object, boolean setContext) throws Exception {
        if (object == null)
            throw new Exception("Can't create null object");

        id = expandID(id);

        // add the object to the idmap
        addToIdmap(id, object);

        synchronized (objects) {
            if (objects.containsLeft(object))
                System.err.println("WARNING: object already created, overwriting old id " + objects.getRight(object));
            if (objects.containsRight(id))
                System.err.println("WARNING: id already used, overwriting old object");
            // store object
            objects.put(object, id);
        }

        if (setContext) {
            lastObject = object;

            synchronized (idmap) {
                idmap.put("@CONTEXT", lastObject);
            }
        }

        // property map
        synchronized (DevicePropertyHandler.properties) {
            // Each new object starts with an empty property map. proxy4id replaces it afterwards
            // with the remote properties.
            DevicePropertyHandler.properties.put(object, new PropertyMap());
        }

        // Listeners for TASK_NEW_OBJECT_CREATED run before clients receive the info entry.
        GenericPublisher.executeTask(TASK_NEW_OBJECT_CREATED, object);

        // send info to clients
        GenericPublisher.executeTask("new info", createCreatedInfo(object));
    }


    /**
     * Invoke method on the current last object. Result is printed to stdout.
     *
     * @param method Method tree
     * @throws Exception
     */
    @HandlerMethod(name="invoke")
    @HandlerHelp("Invoke the method on the current context object, printing the result to stdout")
    public static void invoke(@Context Object o, Tree method) throws Exception {
        // Default mode is 1 | (2 << 1) | 8 = 13: print the hint, print the result serialized, and
        // print the label.
        invoke(o, method, INVOKE_HINT | (INVOKE_RESULT_SERIAL << INVOKE_RESULT_SHIFT) | INVOKE_RESULT_LABEL);
    }


    /**
     * Invoke method on the current last object. Result is printed to stdout.
     *
     * @param method Method tree
     * @param mode which info to print out (bit 1 for hint information, bit 2/3 for the result, bit 4 for the result label)
     * @throws Exception
     */
    @HandlerMethod(name="invoke")
    @HandlerHelp("Invoke the method on the current context object. mode determines what is printed (0 = don't print anything)\nmode bit flags: bit 1 = print execute hint, bit 3,2 = result print mode: 00 = no, 01 = print object, 10 = print serialized, 11 = print explicitly serialized, bit 4 = print result label")
    public static void invoke(@Context Object o, Tree method,
                              @P("mode") int mode) throws Exception {

        // The method text is built once and reused by the hint and by the wrapped exception
        // message.
        String ms = new String(SExpressionWriter.writeSExpression(method));
        String msg;
        synchronized (objects) {
            msg = "method " + ms + " on " + objects.getRight(o);
        }

        if ((mode & INVOKE_HINT) == INVOKE_HINT)
            System.out.println("Invoking " + msg);

        MethodReturnValue mrv;

        try {
            // Invocation works on a copy of the idmap taken under its lock, so that @<ID> references
            // in the method tree resolve against a map that cannot change mid-call, and the call
            // runs without the lock, which a subscriber's method call may need meanwhile.
            HashMap<String, Object> map;
            synchronized (idmap) {
                map = new HashMap<String, Object>(idmap);
            }
            mrv = SerializerHelper.invokeObjectMethod(o, ClassDescriptorCache.getClassDescriptor(o.getClass()), method, o.getClass().getClassLoader(), map);
        } catch (java.lang.Exception e) {
            throw new Exception("Could not invoke " + msg, e);
        }

        // A null return value ends the call without any output.
        if (mrv == null)
            return;

        // A void result is reported even when the result bits are 0; the label bit only switches
        // between "void method" and "void".
        if (mrv.isVoid()) {
            if ((mode & INVOKE_RESULT_LABEL) == INVOKE_RESULT_LABEL)
                System.out.println("void method");
            else
                System.out.println("void");
            return;
        }

        // Extracts the two result bits, e.g. mode 13: 13 & 6 = 4, and 4 >> 1 = 2, which selects
        // serialized output.
        int output = (mode & INVOKE_RESULT_MASK) >> INVOKE_RESULT_SHIFT;

        StringBuilder s = new StringBuilder();
        if ((mode & INVOKE_RESULT_LABEL) == INVOKE_RESULT_LABEL)
            s.append("Result: ");

        switch (output) {
            // Print mode 0 returns before printing, so a label set by bit value 8 is dropped too.
            case 0:
                // print nothing
                return;
            case INVOKE_RESULT_SERIAL:
            // Modes 2 and 3 share the writer; only mode 3 passes true to toTree to request
            // explicit serialization.
            case 3:
                // 3 = explicitly serialized
                s.append(new String(SExpressionWriter.writeSExpression(mrv.toTree(output == 3))));
                break;
            case 1:
                s.append(mrv.getObject());
                break;
        }

        System.out.println(s);
    }


    @HandlerMethod(name="shutdown-method", order=-10)
    @HandlerHelp("Call this method on the context object when exiting")
    public static void shutdownMethod(@Context Object o, Tree method) {
        // Repeated calls for the same object append more methods instead of replacing them.
        LinkedList<Tree> methods = shutdownMethods.get(o);

        if (methods == null) {
            methods = new LinkedList<Tree>();
            shutdownMethods.put(o, methods);
        }

        methods.add(method);
    }


    @HandlerMethod(name="proxy4id")
    @HandlerHelp("Create a network proxy for some remote object with ID 'RemoteID' and add the proxy object to the idmap (with the given ID). The local network will be searched for 'Timeout' ms for the given object." +
            "The Type is either Socket or Tuplespace, a null Type will create a proxy of one of these type. The properties of the remote object are copied at the time of the proxy creation.\n")
    public static void proxy4id(@P("ID")String id, @P("RemoteID")String rid, @P("Type") String type, @P("Timeout")int timeout) throws Exception, InfrastructureException, PublisherClientException {
        Infrastructure infrastructure = InfrastructureHandler.setupInfrastructure(null);
        LOGGER.debug("Infrastructure set up " + infrastructure);
        PublishedDeviceDescription pdd = new PublishedDeviceDescription(rid, null, null, type, null, -1);
        PublishedDeviceDescription pdd2 = infrastructure.searchSingleDevice(pdd, timeout);
        LOGGER.debug("SearchSingleDevice returned " + pdd2);

        // If no device answers within the timeout, nothing is created and no error is raised.
        if (pdd2 != null) {
            PublisherClient client;
            if ("Tuplespace".equals(pdd2.getType())) {
                client = new TuplespacePublisherClient(pdd2.getHost().getCanonicalHostName(), pdd2.getPort(), pdd2.getID());
            } else {
                client = new NetworkPublisherClient(pdd2.getHost().getCanonicalHostName(), pdd2.getPort());
            }

            LOGGER.debug("PublisherClient created: " + client);

            Object object = PublisherClientProxy.createProxy(client);

            LOGGER.debug("ProxyObject created: " + object);
            // Registers the proxy first, which installs an empty property map. The remote
            // properties then replace it as a snapshot taken at creation time.
            object(id, object, SET_PROXY_AS_CONTEXT_OBJECT);

            // init and add property map
            synchronized (DevicePropertyHandler.properties) {
                PropertyMap pm = client.getDeviceProperties();
                DevicePropertyHandler.properties.put(object, pm);
                LOGGER.debug("PropertyMap initialised with " + pm.size() + " entries");
            }
        }
    }


    /**
     * Creates a client proxy for the given host and port, and sets it as the
     * current context object.
     *
     * @param host host on which the server is running
     * @param port network port of the server
     * @param id object id for later reference
     */
    @HandlerMethod(name="proxy")
    @HandlerHelp("Create a network proxy and add the proxy object to the idmap (with the given ID)")
    public static void proxySocket(@P("ID") String id, @P("Host") String host, @P("Port") int port)
            throws Exception {
        PublisherClient client = new NetworkPublisherClient(host, port);

        proxy(id, client);
    }


    @HandlerMethod(name="proxy")
    @HandlerHelp("Create a tuplespace proxy (identified by the SpaceID) and add the proxy object to the idmap (with the given ID)")
    public static void proxySpace(@P("ID") String id, @P("Host") String host, @P("Port") int port, @P("SpaceID") String spaceID)
            throws Exception {
        PublisherClient client;
        try {
            client = new TuplespacePublisherClient(host, port, spaceID);
        } catch (PublisherClientException e) {
            throw new Exception("Could not create tuplespace client", e);
        }

        proxy(id, client);
    }


    /**
     * Show all IDs contained in the idmap.
     */
    @HandlerMethod(name="showIDMap")
    @HandlerHelp("Shows the IDs of all objects contained within the current ID Map")
    public static void showIDMap() {
        synchronized (idmap) {
            System.out.println(idmap.keySet());
        }
    }

    /**
     * Show the object stored in the idmap under the given ID.
     */
    @HandlerMethod(name="showIDMap")
    @HandlerHelp("Shows the object (via toString()) for the given ID as contained within the ID Map")
    public static void showIDMap(@P("ID") String id) {
        synchronized (idmap) {
            System.out.println(idmap.get(id));
        }
    }


    private static void proxy(String id, PublisherClient client)
            throws Exception {
        Object object;

        try {
            object = PublisherClientProxy.createProxy(client);
        } catch (PublisherClientException e) {
            throw new Exception("Could not create proxy", e);
        }

        object(id, object, SET_PROXY_AS_CONTEXT_OBJECT);
    }


    /**
     * Add object to the idmap
     *
     * @param id ID of the object (stored with a leading '@')
     * @param o object to add
     */
    public static void addToIdmap(String id, Object o) {
        // Keys carry a leading '@' so trees can refer to them as @<ID>. An object with the ID
        // "CONTEXT" shares its key with the context entry.
        id = "@" + id;
        synchronized (idmap) {
            if (idmap.containsKey(id))
                LOGGER.warn("Overwriting id " + id + " in idmap");

            idmap.put(id, o);
        }
    }

}
