package de.milaro.core.publishsubscribe;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.FilterException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.filter.PropertySource;
import de.milaro.core.base.filter.sources.MapPropertySource;
import de.milaro.core.base.type.PlainEvent;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class for keeping track of filters of clients.
 * 
 * @param <C> The type of a client.
 * @param <I> The type of info to keep for each filter (in addition to the client).
 */
class FilterManager<C, I> {

    private static final Logger LOGGER = LogManager.getLogger(FilterManager.class);

    /**
     * A list entry, created after a client added a Filter.
     * 
     * @param <EC> The type of the entry's client.
     * @param <EI> The type of additional client info.
     */
    static class FilterEntry<EC, EI> {

        /**
         * Only addFilter assigns these fields, and it does so before the entry is put into the map
         * under the write lock.
         */
        private String clazz;

        private Filter filter;

        private EC client;

        private EI info;

        /**
         * Unique per manager; it is the key of the entry in filter_map.
         */
        private Integer id;

        /**
         * @return The filter's class.
         */
        public String getClazz() {
            return clazz;
        }

        /**
         * @return The filter.
         */
        public Filter getFilter() {
            return filter;
        }

        /**
         * @return The client who subscribed to the filter.
         */
        public EC getClient() {
            return client;
        }

        /**
         * @return The info.
         */
        public EI getInfo() {
            return info;
        }

        /**
         * @return The ID the filter was added with.
         */
        public Integer getID() {
            return id;
        }
    }

    /**
     * Filter ID to entry; guarded by filters_rwl.
     */
    private final HashMap<Integer, FilterEntry<C, I>> filter_map = new HashMap<Integer, FilterEntry<C, I>>();

    private final ReentrantReadWriteLock filters_rwl = new ReentrantReadWriteLock();

    private final ReentrantReadWriteLock.ReadLock filters_rl = filters_rwl.readLock();

    private final ReentrantReadWriteLock.WriteLock filters_wl = filters_rwl.writeLock();

    /**
     * Live view of filter_map's values, so removing through its iterator removes from the map; it
     * must only be used under filters_rwl.
     */
    private final Collection<FilterEntry<C, I>> filters;

    /**
     * IDs start at 1; the counter is atomic, so IDs are handed out without taking the lock.
     */
    private final AtomicInteger lastID = new AtomicInteger(0);

    public FilterManager() {
        filters = filter_map.values();
    }

    /**
     * Adds a filter to this manager.
     * 
     * @param clazz The class, the Filter filters for.
     * @param filter The filter.
     * @param client The filter's client.
     * @param info Additional info of the filter.
     * @return The ID of the filter.
     */
    public Integer addFilter(String clazz, Filter filter, C client, I info) {
        // The entry is fully built before the write lock is taken, so readers never see a
        // half-filled entry.
        Integer id = new Integer(lastID.incrementAndGet());
        FilterEntry<C, I> entry = new FilterEntry<C, I>();
        entry.clazz = clazz;
        entry.filter = filter;
        entry.client = client;
        entry.info = info;
        entry.id = id;

        filters_wl.lock();
        try {
            filter_map.put(id, entry);
        } finally {
            filters_wl.unlock();
        }
        return id;
    }

    /**
     * Removes a filter from this manager.
     * 
     * @param id The filter's ID
     * @return The removed entry
     */
    public FilterEntry<C, I> removeFilter(Integer id) {
        FilterEntry<C, I> entry;
        filters_wl.lock();
        try {
            // An unknown ID returns null and leaves the map unchanged.
            entry = filter_map.remove(id);
        } finally {
            filters_wl.unlock();
        }
        return entry;
    }

    /**
     * Removes a client and all his filters from this manager.
     * 
     * @param client The client.
     * @return The client's filters.
     */
    public LinkedList<FilterEntry<C, I>> removeClient(C client) {
        LinkedList<FilterEntry<C, I>> result = new LinkedList<FilterEntry<C, I>>();

        filters_wl.lock();
        try {
            // Entries are removed through the iterator while the write lock is held; removing
            // through the map here would break the iteration.
            Iterator<FilterEntry<C, I>> it = filters.iterator();
            while (it.hasNext()) {
                FilterEntry<C, I> entry = it.next();
                // Stored clients must be non-null; matching uses the stored client's equals.
                if (entry.client.equals(client)) {
                    it.remove();
                    result.add(entry);
                }
            }
        } finally {
            filters_wl.unlock();
        }
        return result;
    }

    /**
     * Retrieves all clients and their filters that matches the given event class and filter.
     * 
     * @param event The event data.
     * @param worldstate The worldstate.
     * @return A HashMap mapping from clients to their filters for the given event and worldstate data.
     */
    public HashMap<C, LinkedList<FilterEntry<C, I>>> getForEvent(PlainEvent event,
            HashMap<String, Map<String, Tree>> worldstate) {
        HashMap<C, LinkedList<FilterEntry<C, I>>> result = new HashMap<C, LinkedList<FilterEntry<C, I>>>();
        // A single property source over the event data is shared by every filter checked below.
        PropertySource propertySource = new MapPropertySource(event.getEventData());

        // The read lock lets lookups run concurrently. The worldstate map is not guarded here, so
        // the caller must hold whatever protects it.
        filters_rl.lock();
        try {
            for (FilterEntry<C, I> entry : filters) {
                // An entry is considered only if its class is among the event's classes.
                if (!event.getClasses().contains(entry.clazz)) continue;

                Filter f = entry.filter;
                try {
                    // A null filter matches every event of its class.
                    if (f != null && !f.matches(propertySource, worldstate)) continue;

                    // Entries are grouped per client, so a client with two matching filters
                    // appears once with both entries.
                    LinkedList<FilterEntry<C, I>> l = result.get(entry.client);
                    if (l == null) {
                        l = new LinkedList<FilterEntry<C, I>>();
                        result.put(entry.getClient(), l);
                    }
                    l.add(entry);
                } catch (FilterException e) {
                    LOGGER.warn("Could not check if Filter matches event", e);
                }
            }
        } finally {
            filters_rl.unlock();
        }

        return result;
    }

    /**
     * @return A list of all stored entries
     */
    public LinkedList<FilterEntry<C, I>> getAllEntries() {
        // Returns a copy so callers can iterate without holding the lock.
        LinkedList<FilterEntry<C, I>> result = new LinkedList<FilterEntry<C, I>>();
        filters_rl.lock();
        try {
            result.addAll(filters);
        } finally {
            filters_rl.unlock();
        }
        return result;
    }
}
