/*
 * Talks to a remote publisher over HTTP: each request opens its own connection, sends S-expression
 * text as the URL query (GET by default), buffers the whole response and parses it into one tree,
 * which is then converted to the wanted type with the current class loader. Observations work
 * differently: each start call opens a long-lived /observe request and hands its stream to a
 * daemon listener thread, which parses messages one by one and forwards :event messages as
 * PublisherEvents to this client's observers. Listeners are kept in a map keyed by
 * counter-generated ids, and the stop and close methods end them by closing their streams.
 */
package de.milaro.core.pojop;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.abstracttree.writer.SExpressionWriter;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.descriptor.FieldDescriptor;
import de.milaro.core.base.descriptor.MethodDescriptor;
import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.exception.TreeParserException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.gclass.GParameterized;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.base.type.Type;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HTTPPublisherClient extends AbstractObservable<PublisherClient.PublisherEvent>
        implements PublisherClient {
    
    /**
     * Reads one observation stream on its own thread; it holds the client only through a weak
     * reference, so the thread does not keep a discarded client alive, and once the client is
     * collected the loop ends at the next event.
     */
    public static class HTTPEventListener implements Runnable {
        
        /**
         * Volatile because setKeepListing writes it from another thread while run checks it on
         * every loop pass.
         */
        private volatile boolean keepListing;
        private String filter;
        private Tree id;
        private InputStream in;
        private WeakReference<HTTPPublisherClient> ref;
        
        public HTTPEventListener (HTTPPublisherClient hpc, InputStream inStream, Tree eID, String query){
            filter = query;
            keepListing = true;
            id = eID;
            in = inStream;
            ref = new WeakReference<>(hpc);
        }
        
        /**
         * If the client is gone, this event is dropped and the loop stops after the current
         * message.
         */
        private void fireEvent(PublisherClient.PublisherEvent event){
            HTTPPublisherClient hpc = ref.get();
            
            if(hpc != null){
                hpc.fireEvent(event);
            } else {
                keepListing = false;
            }
        }
        
        @Override
        public void run() {
            Tree exp;
            
            while(keepListing){
                try {
                    // Blocks until one complete expression has been read from the stream or a read
                    // fails.
                    exp = SExpressionParser.parse(in, true);
                    
                    // expected message: (:event <?> <event> <filter>)
                    if(exp.getType() == Tree.Type.INNER && ((InnerNode)exp).getNumberOfSubTrees() == 4 &&
                            ((InnerNode)exp).getSubTree(0).getType() == Tree.Type.LEAF &&
                            ((LeafNode)((InnerNode)exp).getSubTree(0)).equalsUTF8String(":event")){
                        // The element at index 1 is not used; the id passed on is the one
                        // generated locally by startObservation. For (:event a (e) (f)), event is
                        // (e) and eventFilter is (f).
                        Tree event = ((InnerNode) exp).getSubTree(2);
                        Tree eventFilter = ((InnerNode) exp).getSubTree(3);
                        fireEvent(new PublisherClient.PublisherEvent(event, id, eventFilter));
                    } else {
                        // Any other shape, for example a three-element list or a bare leaf, is
                        // written back to text for the log and skipped.
                        LOGGER.error("Got unknown message: " + new String(SExpressionWriter.writeSExpression(exp)));
                    }
                } catch (TreeParserException e) {
                    // Parse errors and read timeouts are only logged and the loop goes on; the end
                    // of the stream and other I/O errors end it.
                    LOGGER.error(e, e);
                    // Only an unexpected end of stream stops the loop; any other parse error moves
                    // on to the next read on the same stream.
                    if (e.unexpectedEndOfStreamOccurred()) {
                        keepListing = false;
                    }
                } catch (IOException e) {
                    // A stream closed by setKeepListing(false) is expected and not logged.
                    if (keepListing) {
                        LOGGER.error(e, e);
                    }
                    // A read timeout only means nothing arrived within the connection's read
                    // timeout, so the loop keeps waiting; every other I/O error ends it.
                    if (!(e instanceof SocketTimeoutException)) {
                        keepListing = false;
                    }
                }
            }
            // Reached however the loop ended (stop request, collected client, end of stream or I/O
            // error), so the stream is closed in each case; after setKeepListing(false) this calls
            // close a second time.
            closeStream();
        }

        /**
         * Closing the stream from the caller's thread lets a read blocked in run end with an
         * IOException, which run does not log because keepListing is already false.
         */
        public void setKeepListing(boolean listen) {
            keepListing = listen;
            if (!listen) {
                closeStream();
            }
        }

        /**
         * A failing close is logged and otherwise ignored.
         */
        private void closeStream() {
            try {
                in.close();
            } catch (IOException e) {
                LOGGER.error(e, e);
            }
        }
    }
    
    /**
     * Used as the read timeout for ordinary requests, for the observe stream, and as the default
     * for callMethod.
     */
    public static final int DEFAULT_TIMEOUT_MILLIS = 10000;
    public static final String DEFAULT_METHOD = "GET";
    
    private static final Logger LOGGER = LogManager.getLogger(HTTPPublisherClient.class);

    /**
     * Every listener thread is created in this one group, named after the class.
     */
    private static final ThreadGroup THREAD_GROUP = new ThreadGroup(HTTPPublisherClient.class.getName());
    
    private final String host;
    private final int port;
    
    private ClassLoader classLoader;
    
    // id of the observation started without a filter
    private Tree emptyFilterID;
    
    /**
     * Entries are added by startObservation and removed by the stopObservation variants; close
     * stops every listener but leaves its entry in the map.
     */
    private Map<Tree, HTTPEventListener> eventThreadMap;
    
    /**
     * Source of observation ids: the first is "1", then "2" and so on; incrementAndGet keeps them
     * unique per client even when several threads start observations.
     */
    private AtomicInteger idCounter;
    
    /**
     * Answers are converted with the class loader that loaded this class unless another is set
     * later.
     */
    public HTTPPublisherClient(String host, int port) {
        this(host, port, HTTPPublisherClient.class.getClassLoader());
    }
    
    public HTTPPublisherClient (String h, int p, ClassLoader classLoader){
        host = h;
        port = p;
        
        this.classLoader = classLoader;
        
        emptyFilterID = null;
        eventThreadMap = new HashMap<>();
        idCounter = new AtomicInteger();
    }

    /**
     * Only logs; since every request opens its own connection, there is no shared connection to
     * drop or restore here or in reconnect.
     */
    @Override
    public void disconnect() {
        LOGGER.debug("Someone called disconnect...");
    }

    @Override
    public void reconnect() throws PublisherClientException {
        LOGGER.debug("Someone called reconnect...");
    }

    /**
     * Stops every listener by closing its stream; neither the map nor emptyFilterID is cleared, so
     * a later stopObservation still finds the entry and closes it again.
     */
    @Override
    public void close() {
        for (HTTPEventListener hel : eventThreadMap.values()){
            hel.setKeepListing(false);
        }
    }

    @Override
    public Tree callMethod(Tree methodexp) throws PublisherClientException {
        return this.callMethod(methodexp, DEFAULT_TIMEOUT_MILLIS);
    }

    /**
     * The expression is written as S-expression text and sent as the query of /call; the long
     * timeout is narrowed to int for the connection's read timeout, and each of the three failure
     * kinds is wrapped in PublisherClientException.
     */
    @Override
    public Tree callMethod(Tree methodexp, long timeout) throws PublisherClientException {
        try {
            return sendMessage("/call", methodexp, (int)timeout);
        } catch (IOException e) {
            throw new PublisherClientException("IOException occured." , e);
        } catch (URISyntaxException e) {
            throw new PublisherClientException("URI syntax error!" , e);
        } catch (TreeParserException e) {
            throw new PublisherClientException("Error during parsing the answer." , e);
        }
    }

    @Override
    public Type getDeviceType() throws PublisherClientException {
        try {
            // GET /type with no query; the parsed answer is converted with the current class
            // loader. The other getters below follow the same pattern with their own paths and
            // target types.
            Tree ret = sendMessage("/type", null);
            return ret.getAs(Type.class, classLoader);
        } catch (IOException e) {
            throw new PublisherClientException("IOException occured." , e);
        } catch (URISyntaxException e) {
            throw new PublisherClientException("URI syntax error!" , e);
        } catch (TreeParserException e) {
            throw new PublisherClientException("Error during parsing the answer." , e);
        } catch (DeserializableException e) {
            throw new PublisherClientException("cannot deserialize answer" , e);
        }
    }

    @Override
    public Tree startObservation() throws PublisherClientException {
        // Remembers the id so the no-argument stopObservation can find it; a second call
        // overwrites it, after which the first observation can only be stopped by its id.
        return emptyFilterID = startObservation(null);
    }

    @Override
    public Tree startObservation(Filter filter) throws PublisherClientException {
        // The number is taken before the request is made, so a failed request still uses up an id.
        int number = idCounter.incrementAndGet();
        Tree id = new LeafNode(Integer.toString(number));

        String query = null;
        if (filter != null){
            // The filter becomes a tree, then S-expression text, which is sent as the query of
            // /observe.
            Tree temp = Tree.fromObject(filter);
            query = new String(SExpressionWriter.writeSExpression(temp));
        }

        try{
            // sendObserve returns only once the server has answered the request, so if it throws,
            // no thread is started and no map entry is made.
            HTTPEventListener hel = new HTTPEventListener(this, sendObserve(query), id, query);
            Thread thread = new Thread(THREAD_GROUP, hel, "HTTPPublisherClient listenThread " + host + ":" + port);
            // Daemon, so open observations do not keep the JVM from exiting.
            thread.setDaemon(true);
            thread.start();
            eventThreadMap.put(id, hel);
            return id;
            
        } catch (URISyntaxException e) {
            throw new PublisherClientException("URI syntax error!", e);
        } catch (MalformedURLException e) {
            throw new PublisherClientException("URL error!", e);
        } catch (IOException e) {
            throw new PublisherClientException("IOException occured." , e);
        } 
    }

    @Override
    public void stopObservation() throws PublisherClientException {
        // Affects only the observation recorded by the no-argument startObservation; does nothing
        // when none is recorded.
        if (emptyFilterID != null){
            HTTPEventListener hel = eventThreadMap.remove(emptyFilterID);
            if (hel != null){
                hel.setKeepListing(false);
            }
            emptyFilterID = null;
        } 
    }

    @Override
    public void stopObservation(Tree ID) throws IOException, PublisherClientException {
        // Removing before stopping means a repeated call with the same id, or an unknown id, finds
        // nothing and does nothing.
        HTTPEventListener hel = eventThreadMap.remove(ID);
        if (hel != null){
            hel.setKeepListing(false);
        }
    }

    @Override
    public void stopObservation(Filter filter, Tree ID) throws PublisherClientException {
        // The filter is not used; the observation is found by its id alone.
        try {
            stopObservation(ID);
        } catch (IOException e) {
            // The body of stopObservation(Tree) throws no IOException, so this branch only logs.
            LOGGER.error("IOException can't happen here...");
        } 
    }

    @Override
    public PropertyMap getDeviceProperties() throws PublisherClientException {
        try {
            Tree ret = sendMessage("/properties", null);
            return ret.getAs(PropertyMap.class, classLoader);
        } catch (IOException e) {
            throw new PublisherClientException("IOException occured." , e);
        } catch (URISyntaxException e) {
            throw new PublisherClientException("URI syntax error!" , e);
        } catch (TreeParserException e) {
            throw new PublisherClientException("Error during parsing the answer." , e);
        } catch (DeserializableException e) {
            throw new PublisherClientException("cannot deserialize answer" , e);
        }
    }

    @Override
    public Type[] getInterfaces() throws PublisherClientException {
        try {
            Tree ret = sendMessage("/interfaces", null);
            return ret.getAs(Type[].class, classLoader);
        } catch (IOException e) {
            throw new PublisherClientException("IOException occured." , e);
        } catch (URISyntaxException e) {
            throw new PublisherClientException("URI syntax error!" , e);
        } catch (TreeParserException e) {
            throw new PublisherClientException("Error during parsing the answer." , e);
        } catch (DeserializableException e) {
            throw new PublisherClientException("cannot deserialize answer" , e);
        }
    }

    @Override
    public byte[] getJarData() throws PublisherClientException {
        return getJarData(null);
    }

    @Override
    public byte[] getJarData(String className) throws PublisherClientException {
        try {
            Tree ret = sendMessage("/jardata", className);
            return ret.getAs(byte[].class, classLoader);
        } catch (IOException e) {
            throw new PublisherClientException("IOException occured." , e);
        } catch (URISyntaxException e) {
            throw new PublisherClientException("URI syntax error!" , e);
        } catch (TreeParserException e) {
            throw new PublisherClientException("Error during parsing the answer." , e);
        } catch (DeserializableException e) {
            throw new PublisherClientException("cannot deserialize answer" , e);
        }
    }

    @Override
    public List<MethodDescriptor> getMethods() throws PublisherClientException {
        try {
            Tree ret = sendMessage("/methods", null);
            // The parameterized type tells getAs to build a List whose elements are
            // MethodDescriptor; the raw cast then fits the generic return type.
            return (List) ret.getAs(new GParameterized(List.class, GClass.fromClass(MethodDescriptor.class)),
                    classLoader);
        } catch (IOException e) {
            throw new PublisherClientException("IOException occured." , e);
        } catch (URISyntaxException e) {
            throw new PublisherClientException("URI syntax error!" , e);
        } catch (TreeParserException e) {
            throw new PublisherClientException("Error during parsing the answer." , e);
        } catch (DeserializableException e) {
            throw new PublisherClientException("cannot deserialize answer" , e);
        }
    }

    @Override
    public ClassDescriptor getClassDescriptor() throws PublisherClientException {
        try {
            Tree ret = sendMessage("/descriptor", null);
            return ret.getAs(ClassDescriptor.class, classLoader);
        } catch (IOException e) {
            throw new PublisherClientException("IOException occured." , e);
        } catch (URISyntaxException e) {
            throw new PublisherClientException("URI syntax error!" , e);
        } catch (TreeParserException e) {
            throw new PublisherClientException("Error during parsing the answer." , e);
        } catch (DeserializableException e) {
            throw new PublisherClientException("cannot deserialize answer" , e);
        }
    }

    @Override
    public List<FieldDescriptor> getFields() throws PublisherClientException {
        try {
            Tree ret = sendMessage("/fields", null);
            return (List) ret.getAs(new GParameterized(List.class, GClass.fromClass(FieldDescriptor.class)),
                    classLoader);
        } catch (IOException e) {
            throw new PublisherClientException("IOException occured." , e);
        } catch (URISyntaxException e) {
            throw new PublisherClientException("URI syntax error!" , e);
        } catch (TreeParserException e) {
            throw new PublisherClientException("Error during parsing the answer." , e);
        } catch (DeserializableException e) {
            throw new PublisherClientException("cannot deserialize answer" , e);
        }
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }
    
    /**
     * Convenience overloads that fill in GET and the default timeout; the Tree variant writes the
     * tree as S-expression text first.
     */
    public Tree sendMessage (String path, String query) throws IOException, URISyntaxException, TreeParserException{
        return sendMessage(path, query, DEFAULT_METHOD, DEFAULT_TIMEOUT_MILLIS);
    }
    
    public Tree sendMessage (String path, Tree query, int timeout) throws IOException, URISyntaxException, TreeParserException{
        return sendMessage(path, new String(SExpressionWriter.writeSExpression(query)), DEFAULT_METHOD, timeout);
    }
    
    public Tree sendMessage (String path, String query, String method) throws IOException, URISyntaxException, TreeParserException{
        return sendMessage(path, query, method, DEFAULT_TIMEOUT_MILLIS);
    }
    
    public Tree sendMessage (String path, String query, String method, int timeout) throws IOException, URISyntaxException, TreeParserException{
        URI uri = new URI("http", null, host, port, path, query, null);
        URL url = uri.toURL();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        // The read timeout bounds each blocking read, not the whole transfer.
        conn.setReadTimeout(timeout);

        // For an error status, HttpURLConnection throws an IOException here, which callers wrap in
        // PublisherClientException.
        InputStream is = conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];

        int len;
        // Reads until -1 so the whole body is buffered before parsing, which lets the parser work
        // on one complete byte array.
        while((len = is.read(buffer)) > -1){
            out.write(buffer, 0, len);
        }
        out.flush();

        // The entire body is parsed as a single expression.
        return SExpressionParser.parse(out.toByteArray());
    }
    
    private InputStream sendObserve (String query) throws URISyntaxException, IOException{
        URI uri = new URI("http", null, host, port, "/observe", query, null);
        URL url = uri.toURL();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        // With this ten-second read timeout, an idle observation stream raises
        // SocketTimeoutException, which the listener treats as a pause and not as the end.
        conn.setReadTimeout(DEFAULT_TIMEOUT_MILLIS);
        return conn.getInputStream();
    }

    @Override
    public Tree startObservation(Filter filter, Tree id)
            throws PublisherClientException {
        // The given id is not used; a new id is generated and returned, so callers must keep the
        // returned one to stop the observation.
        return startObservation(filter);
    }
}
