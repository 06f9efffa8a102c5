package de.milaro.core.datahandling.util;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.event.Event;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.exception.TreeParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * This {@link Observable} fires events it reads from a log file. The definition
 * of a log file follows the definition of the {@link NetworkPublisherComponent}.
 * At creation, the input stream that will be read is specified. For starting the
 * publisher, the method{@link NetworkPublisherLogObservable#start()} has to be
 * called.
 * 
 * 
 * @param <E>
 *            the type of {@link Event}s the observable will publish
 */
public class NetworkPublisherLogObservable<E extends Event> extends AbstractObservable<E> {

    /**
     * Shared by every reader thread that start() launches. It is read until it ends and is never
     * closed here.
     */
    private InputStream inputStream;
    private Class<E> clazz;

    /**
     * Creates a new observable that reads events from the specified input
     * stream. At creation, no events will be fired.
     * 
     * @param inputStream
     *            the input stream that will be read
     * @param clazz
     *            the class type of the event stored in the log file
     */
    public NetworkPublisherLogObservable(InputStream inputStream, Class<E> clazz) {
        this.inputStream = inputStream;
        this.clazz = clazz;
    }

    /**
     * Resumes reading events from the stored {@link InputStream}. It fires the
     * events until it fires <code>null</code>, which indicates that from the
     * input stream, no more events could be read. After that, this method does
     * not have any effects anymore.
     */
    public void start() {
        // Each call launches a new reader thread and returns at once. Events are fired from that
        // thread, not from the caller's.
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    try {
                        Tree tree = SExpressionParser.parse(inputStream, true);
                        if (tree instanceof InnerNode) {
                            // A log entry must be a list of exactly two elements. Only the second
                            // element becomes an event, and any other shape is skipped without
                            // notice.
                            if (((InnerNode) tree).getNumberOfSubTrees() == 2) {
                                final Tree eventTree = ((InnerNode) tree).getSubTree(1);
                                E event = eventTree.getAs(clazz);
                                fireEvent(event);
                            }
                        }
                    } catch (TreeParserException e) {
                        // Only the end of the stream or an I/O failure stops the loop, and
                        // listeners learn of it through a single null event. Other parse and
                        // deserialization failures skip that entry and reading continues.
                        if (e.unexpectedEndOfStreamOccurred()) {
                            fireEvent(null);
                            return;
                        }
                    } catch (IOException e) {
                        fireEvent(null);
                        return;
                    } catch (DeserializableException e) {
                    }
                }
            }

        }).start();
    }

}
