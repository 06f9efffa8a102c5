/*
 * Records the events of an observable as lines of text. Each line holds the time of writing in
 * milliseconds, a comma and the event serialized as an s-expression. notify queues events, and for
 * each session one daemon writer thread opens a new timestamped .txt file in the recorder folder
 * and drains the queue into it. writerLock keeps flushData apart from writes. The recorder monitor
 * guards the writer field across start, restart and stop.
 */
package de.milaro.core.recording.recorders;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.writer.SExpressionWriter;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.event.Event;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.recording.annotations.RecorderConstructor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A simple event recorder which turns an Observable into a stream of
 * s-expressions.
 *
 *
 * @param <E> the event type to use
 */
@de.milaro.core.recording.annotations.Recorder("de.milaro.core.base.event.Observable")
public class SimpleEventRecorder<E extends Event> extends AbstractRecorder implements Observer<E> {

    private final BlockingQueue<E> eventQueue;

    private final Observable<E> obj;

    private Thread writer; // there is only one writer at a time
    private FileWriter writerFile;
    private final Object writerLock;

    /**
     * Constructor of SimpleEventRecorder.
     *
     * @param object the observable used
     * @param deviceID the device ID
     * @param cd the class descriptor of object
     * @param types the substitution types of object
     */
    @RecorderConstructor
    public SimpleEventRecorder(Observable<E> object, String deviceID, ClassDescriptor cd, List<GClass> types) {
        super(deviceID);
        this.obj = object;
        this.eventQueue = new LinkedBlockingQueue<>();
        this.writer = null;
        this.writerLock = new Object();
    }

    @Override
    public void notify(Observable<? extends E> sender, E event, Filter filter) {
        // The add never blocks, and queued events outlive a writer restart.
        eventQueue.add(event);
    }

    @Override
    public void flushData() {
        synchronized(writerLock) {
            try {
                if(writerFile != null) {
                    writerFile.flush();
                }
            } catch(IOException e) {
                logger.error("IOException", e);
            }
        }
    }

    @Override
    public synchronized void restartRecording() {
        if(writer != null) {
            // The old writer ends at its next take and closes its own file.
            writer.interrupt();
        }

        // define and start new writer
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    long stamp = System.currentTimeMillis();
                    // For example, id "dev1" with stamp 42 gives "dev1_42.txt", a new file per
                    // session.
                    File file = new File(folder, id + '_' + stamp + ".txt");
                    // This writer keeps its own file: after a restart the field names the new
                    // writer's file, which this one must neither write to nor close.
                    final FileWriter own;
                    synchronized(writerLock) {
                        writerFile = new FileWriter(file, true);
                        own = writerFile;
                    }

                    while(!Thread.interrupted()) {
                        try {
                            E ev = eventQueue.take();
                            // Serializing outside the lock keeps the lock held only for the append
                            // itself.
                            String string = new String(SExpressionWriter.writeSExpression(Tree.fromObject(ev)), "UTF-8");
                            synchronized(writerLock) {
                                // A line looks like "1234,(...)".
                                own.append(System.currentTimeMillis() + "," + string + "\n");
                            }
                        } catch(InterruptedException e) {
                            break;
                        } catch(IOException e) {
                            // A failed write is logged and the loop moves on to the next event
                            // instead of ending the session.
                            logger.error("IOException", e);
                        }
                    }

                    synchronized(writerLock) {
                        own.close();
                    }
                } catch(IOException e) {
                    logger.error("IOException", e);
                    synchronized(SimpleEventRecorder.this) {
                        // Only the current writer may stop the recording, so an old writer that
                        // fails after a restart leaves the new session running.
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
    public synchronized void startRecording() {
        // Starting twice is a no-op; restartRecording must be used to switch to a new file.
        if(writer != null) {
            return;
        }

        // The writer exists before the observer is registered, so the first events already have a
        // consumer.
        restartRecording();
        obj.addObserver(this);
    }

    @Override
    public synchronized void stopRecording() {
        if(writer == null) {
            return;
        }

        obj.removeObserver(this);
        writer.interrupt();
        // Clearing the field lets startRecording open a new session later.
        writer = null;
    }

}
