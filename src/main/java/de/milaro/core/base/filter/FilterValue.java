package de.milaro.core.base.filter;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.TypeName;

import java.util.Map;

/**
 * The Class FilterValue implements a value checked during evaluating an filter expression. This value might be either:
 * <ul>
 * <li>a text string that is considered a key identifying a property contained in an object,</li>
 * <li>an expression defined within the filter itself, or</li>
 * <li>a key including an "@id" identifying a value in the world state of that id.</li>
 * </ul>
 *
 *
 */
@TypeName("filter-value")
public class FilterValue {

    /** The key identifying a value contained in an event to evaluate. */
    private final String key;

    /** An expression identifying a value defined in the filter itself. */
    private final Tree exp;

    /**
     * The identifier of the world state the key refers to; null if the key refers to the event.
     */
    private final String id;

    /**
     * Creates a filter value representing a key value identifying a value contained in an event to evaluate.
     *
     * @param key
     *            the key value identifying a value contained in an event to evaluate.
     */
    public FilterValue(String key) {
        this.key = key;
        this.exp = null;
        this.id = null;
    }

    /**
     * Creates a filter value representing an expression to be used.
     *
     * @param exp
     *            the contained expression.
     */
    public FilterValue(Tree exp) {
        this.key = null;
        this.exp = exp;
        this.id = null;
    }

    /**
     * Creates a filter value representing a key value identifying a value contained in a world state (given by an ID) to
     * evaluate.
     *
     * @param id
     *            identifying the world state to be considered (world state of a specific device).
     * @param key
     *            the key value identifying a value contained in the world state to evaluate.
     */
    public FilterValue(String id, String key) {
        this.key = key;
        this.exp = null;
        this.id = id;
    }

    /**
     * Gets the key identifying a value to evaluate.
     *
     * @return the key identifying a value to evaluate.
     */
    public String getKey() {
        return key;
    }

    /**
     * Gets the contained expression.
     *
     * @return the expression.
     */
    public Tree getExp() {
        return exp;
    }

    /**
     * Gets the identifier of the world state the key refers to.
     *
     * @return the identifier of the world state the key refers to.
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the value retrieved. It is retrieved from the event if no id is set and from the world state of the id if it
     * is.
     *
     * @param eventData
     *            the data to be considered.
     * @param worldstate
     *            the world states keyed by id; may be null.
     * @return either (i) the expression value or (ii) the current event or world state value identified via the id and
     *         select via the key.
     */
    public Tree getValue(PropertySource eventData, Map<String, Map<String, Tree>> worldstate) {
        if (exp != null) {
            return exp;
        } else if (id != null) {
            if(worldstate == null) {
                return null;
            }

            Map<String, Tree> data = worldstate.get(id);
            if (data == null) {
                return null;
            } else {
                return data.get(key);
            }
        } else {
            // no id --> take the event itself as origin!
            return eventData.getProperty(key);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof FilterValue)) {
            return false;
        }

        FilterValue o = (FilterValue) obj;

        if (o.exp == null) {
            // o is a key value
            if (exp != null) {
                return false;
            } else {
                if (o.key != null) {
                    return o.key.equals(key) && (o.id == null ? id == null : o.id.equals(id));
                } else {
                    return false;
                }
            }
        } else {
            return o.exp.equals(exp);
        }
    }

    @Override
    public String toString() {
        if (exp != null) {
            return exp.toString();
        } else {
            String result = "$" + key;
            if (id != null) {
                result += "@" + id;
            }
            return result;
        }
    }

    @Override
    public int hashCode() {
        if(exp != null) {
            return exp.hashCode();
        } else {
            return key.hashCode();
        }
    }
}
