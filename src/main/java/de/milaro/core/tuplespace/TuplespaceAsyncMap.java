/*
 * Stores key/value pairs in a tuplespace as tuples of the form <":" + mapName + "-map-elem", id,
 * key, value>, so instances built on the same space with the same name and id share the same
 * entries. Writes go straight to the space with a lease. Reads, updates and removals match a
 * pattern whose value position is the "?" wildcard and wait up to a timeout. The Map methods cover
 * only single-key access and rethrow the checked IOException and TimeoutException as
 * IllegalStateException; whole-map views and counts throw UnsupportedOperationException.
 */
package de.milaro.core.tuplespace;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * asynchronous tuplespace-based map implementation.
 * only supports single-key access (get, put, remove, containsKey, clear);
 * operations over the whole map are not supported.
 * multiple instances working on a single map are possible. Timeout to avoid deadlocks
 * can also be set.
 */
@Deprecated
public class TuplespaceAsyncMap extends TuplespaceContainer implements Map<Tree, Tree> {
  private static final String MAP_ELEM_NAME_SUFFIX = "-map-elem", MAP_NAME_PREFIX = ":";
  private final Tuplespace space;
  private final Tree id;
  private final String name;
  /**
   * First tuple element shared by all entries of this map; for mapName "cfg" it is
   * ":cfg-map-elem".
   */
  private final LeafNode mapElemName;
  /**
   * Pattern matching every entry of this map whatever its key and value; removeAll drains the
   * space with it.
   */
  private final InnerNode mapElemTuple;

  public TuplespaceAsyncMap(Tuplespace space, String mapName, Tree id)
      throws IOException {
    // Leases last DEFAULT_LEASETIME, and blocking calls wait up to Long.MAX_VALUE milliseconds.
    this(space, mapName, id, DEFAULT_LEASETIME, Long.MAX_VALUE);
  }

  public TuplespaceAsyncMap(Tuplespace space, String mapName, Tree id, long leaseTime)
      throws IOException {
    this(space, mapName, id, leaseTime, Long.MAX_VALUE);
  }

  public TuplespaceAsyncMap(Tuplespace space, String mapName, Tree id, long leaseTime, long timeout)
      throws IOException {
    super(timeout, leaseTime);
    this.space = space;
    name = mapName;
    this.id = id;
    mapElemName = new LeafNode(MAP_NAME_PREFIX + name + MAP_ELEM_NAME_SUFFIX);
    mapElemTuple = new InnerNode(mapElemName, this.id, new LeafNode("?"), new LeafNode("?"));
  }

  @Override
  public void close() {
    // empty
  }

  public void addValue(Tree position, Tree value)
      throws IOException {
    addValue(position, value, leaseTime);
  }

  /**
   * Writes a new entry without looking for one under the same key; setValue and put only update
   * keys that already have an entry, since their take waits until one is present.
   */
  public void addValue(Tree position, Tree value, long leaseTime)
      throws IOException {
    try {
      InnerNode temp = new InnerNode(mapElemName, id, position, value);
      space.write(temp, leaseTime);
    } catch (TuplespaceException e) {
      throw new IOException("Tuplespace error", e);
    }
  }

  public Tree setValue(Tree position, Tree value, long timeout)
      throws IOException, TimeoutException {
    return setValue(position, value, timeout, leaseTime);
  }

  public Tree setValue(Tree position, Tree value, long timeout, long leaseTime)
      throws IOException, TimeoutException {
    try {
      // The fourth position is "?" so the pattern matches whatever value the key currently has.
      InnerNode temp = new InnerNode(mapElemName, id, position, new LeafNode("?"));
      // Taking removes the entry, so concurrent setValue, getValue or remove calls on the same key
      // wait until the new tuple is written below.
      Tree ret = space.take(temp, timeout);
      if (ret == null) { throw new TimeoutException("map elem tuple take timed out"); }

      // The pattern object is reused as the new tuple by replacing its value position, index 3.
      temp.setSubTree(3, value);
      space.write(temp, leaseTime);
      // Returns the whole previous tuple <name, id, key, value>, not just its value.
      return ret;
    } catch (TuplespaceException e) {
      throw new IOException("Tuplespace error", e);
    }
  }

  public Tree getValue(Tree position, long timeout)
      throws IOException, TimeoutException {
    try {
      InnerNode temp = new InnerNode(mapElemName, id, position, new LeafNode("?"));
      // Unlike setValue, reading leaves the entry in the space; the result is again the full
      // tuple.
      Tree ret = space.read(temp, timeout);
      if (ret == null) { throw new TimeoutException("map elem tuple read timed out"); }

      return ret;
    } catch (TuplespaceException e) {
      throw new IOException("Tuplespace error", e);
    }
  }

  public Tree remove(Tree position, long timeout)
      throws IOException, TimeoutException {
    try {
      InnerNode temp = new InnerNode(mapElemName, id, position, new LeafNode("?"));
      Tree ret = space.take(temp, timeout);
      if (ret == null) { throw new TimeoutException("map elem tuple take timed out"); }

      return ret;
    } catch (TuplespaceException e) {
      throw new IOException("Tuplespace error", e);
    }
  }

  public void removeAll()
      throws IOException {
    try {
      // takeIfExists does not block, so the loop stops as soon as no tuple of this map is left.
      while (space.takeIfExists(mapElemTuple) != null) {
        //remove tuples until tuplespace is clear
      }
    } catch (TuplespaceException e) {
      throw new IOException("Tuplespace error", e);
    }
  }

  @Override
  public void clear() {
    try {
      removeAll();
    } catch (IOException e) {
      // Map.clear cannot throw checked exceptions, so the IOException is wrapped in an unchecked
      // one.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean containsKey(Object obj) {
    try {
      if (!(obj instanceof Tree)) { return false; }

      // getValue either returns a tuple or throws after the container timeout, and that timeout is
      // rethrown here as IllegalStateException.
      if (getValue((Tree) obj, getTimeout()) != null) { return true; }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    } catch (TimeoutException e) {
      throw new IllegalStateException(e);
    }
    return false;
  }

  @Override
  public boolean containsValue(Object value) {
    throw new UnsupportedOperationException("not allowed in asnyc TuplespaceMap");
  }

  @Override
  public Set<Entry<Tree, Tree>> entrySet() {
    throw new UnsupportedOperationException("not allowed in TuplespaceMap");
  }

  @Override
  public Tree get(Object key) {
    // A key that is not a Tree is answered with null without touching the space.
    if (!(key instanceof Tree)) { return null; }

    try {
      return getValue((Tree) key, getTimeout());
    } catch (IOException e) {
      throw new IllegalStateException(e);
    } catch (TimeoutException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean isEmpty() {
    throw new UnsupportedOperationException("not allowed in asnyc TuplespaceMap");
  }

  @Override
  public Set<Tree> keySet() {
    throw new UnsupportedOperationException("not allowed in TuplespaceMap");
  }

  @Override
  public Tree put(Tree key, Tree value) {
    try {
      // Uses the constructor's timeout and default lease; the previous full tuple is returned as
      // the old value.
      return setValue(key, value, getTimeout());
    } catch (IOException e) {
      throw new IllegalStateException(e);
    } catch (TimeoutException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void putAll(Map<? extends Tree, ? extends Tree> m) {
    throw new UnsupportedOperationException("not allowed in TuplespaceMap");
  }

  @Override
  public Tree remove(Object key) {
    // A key that is not a Tree is answered with null; otherwise the entry is taken out of the
    // space.
    if (!(key instanceof Tree)) { return null; }

    try {
      return remove((Tree) key, getTimeout());
    } catch (IOException e) {
      throw new IllegalStateException(e);
    } catch (TimeoutException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public int size() {
    throw new UnsupportedOperationException("not allowed in TuplespaceMap");
  }

  @Override
  public Collection<Tree> values() {
    throw new UnsupportedOperationException("not allowed in TuplespaceMap");
  }
}
