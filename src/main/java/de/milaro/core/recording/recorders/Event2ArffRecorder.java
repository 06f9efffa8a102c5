/*
 * Records the events of an observable into ARFF files, one data row per event. notify only queues
 * events. For each recording session a single daemon writer thread opens a new timestamped file,
 * writes a header built from the property getters in the class descriptor, and then appends a row
 * for each event it takes from the queue. writerLock keeps flushData apart from header and row
 * writes. The recorder's own monitor guards the writer field during start and restart.
 */
package de.milaro.core.recording.recorders;

import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.writer.SExpressionWriter;
import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.descriptor.MethodDescriptor;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.event.TimedEvent;
import de.milaro.core.base.event2.TypedEvent;
import de.milaro.core.base.exception.MethodInvocationException;
import de.milaro.core.base.exception.NoMatchingMethodFoundException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.interfaces.Callback;
import de.milaro.core.base.serialization.SerializerHelper;
import de.milaro.core.base.type.MethodReturnValue;
import de.milaro.core.base.util.CollectionUtils;
import de.milaro.core.base.util.PropertyHelper;
import de.milaro.core.recording.annotations.RecorderConstructor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A service that turns an Observable2 into an WEKA ARFF file.
 *
 * @param <T> the enum to use
 * @param <E> the event type to use
 */
@de.milaro.core.recording.annotations.Recorder("de.milaro.core.base.event2.Observable2")
public class Event2ArffRecorder<T extends Enum<T>, E extends TypedEvent<T> & TimedEvent> extends AbstractRecorder implements Observer<E> {

    /**
     * This turns each event type constant into its toString name, so that it can be compared with
     * the property names.
     */
    private final Callback<T, String> StringCallback = new Callback<T, String>() {

        @Override
        public String call(T arg) {
            return arg.toString();
        }

    };

    private final ClassDescriptor classdesc;
    private final BlockingQueue<E> eventQueue;

    private final Observable<E> obj;
    /**
     * The order of these names fixes both the attribute order in the header and the column order
     * in each row.
     */
    private final String[] properties;

    private Thread writer; // there is only one writer at a time to make the synchronized block in writeEvent work
    /**
     * This holds the most recently opened file; flushData flushes whichever file it names.
     */
    private FileWriter writerFile;
    private final Object writerLock;

    /**
     * Event2ArffRecorder Constructor.
     *
     * @param object to record
     * @param deviceID the ID of the device
     * @param cd for the object
     * @param types of the given object
     */
    @RecorderConstructor
    public Event2ArffRecorder(Observable<E> object, String deviceID, ClassDescriptor cd, List<GClass> types) {
        super(deviceID);

        this.obj = object;
        this.classdesc = cd;
        this.eventQueue = new LinkedBlockingQueue<>();
        this.writerLock = new Object();
        this.properties = PropertyHelper.getProperties(classdesc);
        // A null array means the descriptor exposes no properties, so the recorder refuses to be
        // built.
        if(properties == null) {
            throw new IllegalArgumentException("This recorder is for PropertyObservable only.");
        }
    }

    @Override
    public void notify(Observable<? extends E> sender, E event, Filter filter) {
        // This is a non-blocking add to an unbounded queue. Events left in the queue by a finished
        // writer are written by the next one, into its new file.
        eventQueue.add(event);
    }

    @Override
    public void flushData() {
        synchronized(writerLock) {
            if(writerFile == null) {
                return;
            }
            try {
                writerFile.flush();
            } catch(IOException e) {
                logger.error("IOException", e);
            }
        }
    }

    @Override
    public synchronized  void restartRecording() {
        // abort writer
        if(writer != null) {
            // The old writer finishes any event it is writing, leaves its loop and closes only its
            // own file.
            writer.interrupt();
        }

        // define and start new writer
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    long stamp = System.currentTimeMillis();
                    // For example, with id "dev1" and stamp 42 the file is "dev1_42.arff", so
                    // every session gets a fresh file.
                    File file = new File(folder, id + '_' + stamp + ".arff");
                    // This writer keeps its own file: after a restart the field names the new
                    // writer's file, which this one must neither write to nor close.
                    final FileWriter own;
                    // The file is opened and its header written under the lock, so a concurrent
                    // flushData finds either no file or one whose header is complete.
                    synchronized(writerLock) {
                        writerFile = new FileWriter(file, true);
                        own = writerFile;
                        writeArffHeader(own);
                    }

                    // Thread.interrupted clears the flag. An interrupt that arrives while take is
                    // blocked surfaces as the InterruptedException below instead.
                    while(!Thread.interrupted()) {
                        try {
                            E ev = eventQueue.take();
                            synchronized(writerLock) {
                                writeEvent(ev, own);
                            }
                        } catch(InterruptedException e) {
                            break;
                        }
                    }

                    // Only this writer's own file is closed; a newer writer's file is left open.
                    synchronized(writerLock) {
                        own.close();
                    }
                } catch(IOException e) {
                    logger.error("IOException", e);
                    // The writer stops the recording only if it is still the current writer. That
                    // way a failing old writer can't end a newer session, and checking under the
                    // recorder monitor keeps the test consistent with restartRecording.
                    synchronized(Event2ArffRecorder.this) {
                        if(writer == Thread.currentThread()) {
                            stopRecording();
                        }
                    }
                }
            }
        };

        writer = new Thread(task, "Writer thread for device " + id);
        // As a daemon thread the writer never keeps the JVM alive.
        writer.setDaemon(true);
        writer.start();
    }

    @Override
    public synchronized  void startRecording() {
        // A session is already running, so the call does nothing.
        if(writer != null) {
            return;
        }

        // The writer is started before the observer is registered, so queued events have a
        // consumer from the first notification.
        restartRecording();
        obj.addObserver(this);
    }

    @Override
    public void stopRecording() {
        // With no writer running there is nothing to stop.
        if(writer == null) {
            return;
        }

        obj.removeObserver(this);
        writer.interrupt();
        // Clearing the field lets a later startRecording begin a new session with a new file.
        writer = null;
    }

    private void writeArffHeader(FileWriter fw) {
        try {
            fw.append("% object: " + classdesc.getType().getAbstractName() + '\n');
            fw.append("% events: " + classdesc.getEventType().getAbstractName() + '\n');
            fw.append("%\n");
            fw.append("% TimeStamp: (getTimeStamp):long\n");

            MethodDescriptor md;
            for(int index = 0; index < properties.length; index++) {
                boolean found = false;
                for(Iterator it = classdesc.getGetterMethodDescriptors().iterator(); it.hasNext();) {
                    md = (MethodDescriptor) it.next();

                    // The getter is matched to the property name without regard to case.
                    if(md.getGetterName().equalsIgnoreCase(properties[index])) {
                        found = true;
                        fw.append("% " + properties[index] + ": " + md.toString() + '\n');
                        break;
                    }
                }
                if(!found) {
                    // A missing getter is only logged. The second loop then writes no attribute
                    // for that property either.
                    logger.error("No getter found for property " + properties[index]);
                }
            }

            fw.append("@RELATION " + id + "\n\n");

            // TimeStamp comes first to match the leading timestamp column of every row.
            fw.append("@ATTRIBUTE TimeStamp numeric\n");
            for(int index = 0; index < properties.length; index++) {
                for(Iterator it = classdesc.getGetterMethodDescriptors().iterator(); it.hasNext();) {
                    md = (MethodDescriptor) it.next();

                    if(md.getGetterName().equalsIgnoreCase(properties[index])) {
                        Class<?> type = md.getType().getJavaClass();
                        if(type.equals(String.class)) {
                            fw.append("@ATTRIBUTE " + properties[index] + " string\n");
                        } else if(type.equals(int.class)
                                || type.equals(Integer.class)
                                || type.equals(float.class)
                                || type.equals(Float.class)
                                || type.equals(double.class)
                                || type.equals(Double.class)
                                || type.equals(short.class)
                                || type.equals(Short.class)) {
                            fw.append("@ATTRIBUTE " + properties[index] + " numeric\n");
                        } else if(type.isEnum()) {
                            fw.append("@ATTRIBUTE " + properties[index] + " {");

                            boolean first = true;
                            for(String string : PropertyHelper.getEnumValues(type)) {
                                if(first) {
                                    fw.append(string);
                                    first = false;
                                } else {
                                    fw.append(',' + string);
                                }
                            }

                            fw.append("}\n");
                        } else if(type.equals(boolean.class) || type.equals(Boolean.class)) {
                            fw.append("@ATTRIBUTE " + properties[index] + " {true,false}\n");
                        } else {
                            fw.append("@ATTRIBUTE " + properties[index] + " UNKNOWN\n");
                        }
                    }
                }
            }

            fw.append("\n@DATA\n");
        } catch(IOException e) {
            logger.error("IOException", e);
        }
    }

    /**
     * Each row starts with the time of writing in milliseconds, not a time taken from the event.
     * Then, for each property, it has a comma followed by the value if the event's types name that
     * property, or a comma alone otherwise. For example, properties [Speed, Mode] and event types
     * {Speed} give "1234,<value>,". The value is obtained by invoking "get" plus the property name
     * on the event and writing the result as a UTF-8 s-expression.
     */
    private void writeEvent(E ev, FileWriter fw) {
        try {
            fw.append(Long.toString(System.currentTimeMillis()));

            try {
                Set<String> changes = CollectionUtils.map(ev.getEventTypes(), StringCallback, new TreeSet<>());
                for(String property : properties) {
                    if(changes.contains(property)) {
                        Tree call = new LeafNode("get" + property);
                        MethodReturnValue ret = SerializerHelper
                                .invokeObjectMethod(
                                        ev, ClassDescriptorCache.getClassDescriptor(ev.getClass()),
                                        call, ev.getClass().getClassLoader(), null);

                        String string = new String(SExpressionWriter.writeSExpression(ret.toTree(true)), "UTF-8");
                        fw.append(',' + string);
                    } else {
                        fw.append(',');
                    }
                }
            } catch(MethodInvocationException e) {
                // If a getter call fails, the remaining properties are skipped and ",?" is written
                // in their place.
                fw.append(",?");
                logger.error("MethodInvocationException", e);
            } catch(NoMatchingMethodFoundException e) {
                fw.append(",?");
                logger.error("NoMatchingMethodFoundException", e);
            }

            // The newline ends the row even after a getter failure.
            fw.append('\n');
        } catch(IOException e) {
            logger.error("IOException", e);
        }
    }

}
