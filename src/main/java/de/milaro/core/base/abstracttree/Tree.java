package de.milaro.core.base.abstracttree;

import de.milaro.core.base.abstracttree.writer.SimpleTreeWriter;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.cache.GClassLoaderCache;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.exception.NotUnifiableException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.SerializerHelper;
import de.milaro.core.base.util.Toolbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * abstract tree
 */
@TypeName("tree")
public abstract class Tree {

    /**
     * Any tree that is not a variable and not LEAF is cast to InnerNode by unify and buildFunc;
     * getAsSymbol casts LEAF trees to LeafNode.
     */
    static public enum Type {
        LEAF, INNER
    }

    /**
     * Returns a Tree from the given Object
     *
     * @param o
     * @return
     */
    public static Tree fromObject(Object o) {
        // Defaults: explicit types included, a fresh id map per call, and the class loader of
        // Tree.
        return fromObject(o, true, new IdentityHashMap<Object, String>(), Tree.class.getClassLoader());
    }

    /**
     * Returns a Tree from the given Object
     *
     * @param o
     * @param explicit - true if explicit types should be included
     * @return
     */
    public static Tree fromObject(Object o, boolean explicit) {
        // Like fromObject(o), but the caller chooses whether explicit types are written.
        return fromObject(o, explicit, new IdentityHashMap<Object, String>(), Tree.class.getClassLoader());
    }

    /**
     * Returns a Tree from the given Object
     *
     * @param object
     * @param explicit  - true if explicit types should be included
     * @param idMap
     * @param classLoader
     * @return
     */
    public static Tree fromObject(Object object, boolean explicit, Map<Object, String> idMap, ClassLoader classLoader) {

        // All fromObject overloads end here; the id map and class loader go unchanged to the
        // serializer.
        return SerializerHelper.serializeObject(object, explicit, idMap, classLoader);
    }

    /**
     * Returns a normalized substitution where no result in the rhs contains a variable in
     * the lhs of the substitution.
     *
     * @param sub
     * @return
     */
    public static Map<Tree, Tree> normalizeSubstitution(Map<Tree, Tree> sub) {

        // Each value is substituted once with the whole map, and the keys are kept. With {X ->
        // f(Y), Y -> a} the result is {X -> f(a), Y -> a}.
        Map<Tree, Tree> ret = new HashMap<Tree, Tree>();
        for (Map.Entry<Tree, Tree> e : sub.entrySet()) {
            ret.put(e.getKey(), e.getValue().substitute(sub));
        }
        return ret;
    }

    /**
     * The result has the same size and order as trees.
     */
    public static List<Tree> substitute(Map<Tree, Tree> subs, boolean dataCopy, List<Tree> trees) {
        List<Tree> result = new ArrayList<Tree>(trees.size());
        for (Tree tree : trees) {
            result.add(tree.substitute(subs, dataCopy));
        }
        return result;
    }

    /**
     * Compute the most general unifier of all trees in the collection.
     *
     * @param trees
     * @return
     * @throws NotUnifiableException
     */
    public static Map<Tree, Tree> unify(Tree... trees) throws NotUnifiableException {
        // Work stack of groups whose members must all become equal. Groups are taken from the end,
        // so subterm groups pushed last are solved first.
        List<Set<Tree>> toUnify = new ArrayList<Set<Tree>>();
        // Equal trees collapse in the set. With no trees at all, the loop does nothing and the
        // result is empty.
        toUnify.add(new HashSet<Tree>(Arrays.asList(trees)));

        // Collects every binding made; values may still mention bound variables until
        // normalizeSubstitution at the end.
        Map<Tree, Tree> sub = new HashMap<Tree, Tree>();

        while (!toUnify.isEmpty()) {
            Set<Tree> curUnify = toUnify.get(toUnify.size() - 1);
            toUnify.remove(toUnify.size() - 1);
            // remove WILDCARD from unification
            curUnify.remove(LeafNode.WILDCARD);
            Set<Tree> vars = new HashSet<Tree>();
            Set<Tree> atoms = new HashSet<Tree>();
            Set<Tree> funcs = new HashSet<Tree>();
            for (Tree t : curUnify) {
                if (t.isVariable()) {
                    vars.add(t); // variables
                } else if (t.getType() == Tree.Type.LEAF) {
                    atoms.add(t); // constant leaves
                } else {
                    funcs.add(t); // inner nodes
                }
            }

            // The set already merged equal constants, so two atoms here are always different
            // constants.
            if (atoms.size() > 1) {
                Object[] tmp = atoms.toArray();
                throw new NotUnifiableException("constant atoms " + tmp[0] + " and " + tmp[1] + " differ");
            }

            // A constant leaf can never equal an inner node.
            if (!atoms.isEmpty() && !funcs.isEmpty()) {
                throw new NotUnifiableException("atom " + atoms.iterator().next() + " incompatible with non-atom "
                        + funcs.iterator().next());
            }

            if (vars.size() >= 1) { // are there variables?
                // The representative is whichever variable the HashSet yields first. Every other
                // variable of the group is bound to it.
                Tree var = vars.iterator().next(); // use any variable to substitute with anything else
                Map<Tree, Tree> varSub = new HashMap<Tree, Tree>();
                for (Tree v : vars) {
                    if (v != var) {
                        // Occurs check between variables before aliasing v to var.
                        if (var.contains(v)) {
                            throw new NotUnifiableException("occurs check: variable " + v + " is contained in variable "
                                    + var);
                        }
                        varSub.put(v, var);
                    }
                }
                if (!varSub.isEmpty()) {
                    // substitute all toUnify variables by one equivalent variable
                    substituteTreeSet(varSub, funcs);
                    // Pending groups are rewritten too, so later groups see only the
                    // representative and not the aliased variables.
                    for (Set<Tree> ts : toUnify) {
                        substituteTreeSet(varSub, ts);
                    }
                    // add mapping for new equivalent variable
                    sub.putAll(varSub);
                }

                // Value for the representative: the single atom, else a tree merged from the inner
                // nodes. A group of only variables gets no value beyond the aliasing.
                Tree tree = null;
                if (atoms.size() > 0) {
                    tree = atoms.iterator().next();
                } else if (funcs.size() > 0) {
                    tree = buildFunc(funcs);
                }

                if (tree != null) {
                    // check for occurs check, to make sure no term is substituted with itself
                    if (tree.contains(var)) {
                        throw new NotUnifiableException("occurs check: variable " + var + " is contained in tree "
                                + tree);
                    }


                    // Binding var to tree is applied to funcs before their children are pushed
                    // below, so those children already carry it.
                    Map<Tree, Tree> atomSub = new HashMap<Tree, Tree>();
                    atomSub.put(var, tree);

                    // apply substitution on all toUnify trees
                    substituteTreeSet(atomSub, funcs);
                    for (Set<Tree> ts : toUnify) {
                        substituteTreeSet(atomSub, ts);
                    }
                    // add substitution to result
                    sub.putAll(atomSub);
                }
            }

            // All inner nodes of a group need the same number of children. Children at each
            // position then form a new group: f(X, b) and f(a, Y) push {X, a} and {b, Y}.
            if (funcs.size() > 0) {
                int arity = ((InnerNode) funcs.iterator().next()).getNumberOfSubTrees();
                for (Tree t : funcs) {
                    if (((InnerNode) t).getNumberOfSubTrees() != arity) {
                        throw new NotUnifiableException("tree " + t + " has different arity than "
                                + funcs.iterator().next());
                    }
                }
                // group all tree items in each function to be used
                // for further unify
                for (int i = 0; i < arity; i++) {
                    Set<Tree> subUnify = new HashSet<Tree>();
                    for (Tree t : funcs) {
                        subUnify.add(((InnerNode) t).getSubTree(i));
                    }
                    toUnify.add(subUnify);
                }
            }
        }

        // Resolves values that still contain variables bound later in the loop.
        return normalizeSubstitution(sub);
    }

    /**
     * construct a new tree from a set of trees: Throws exception if trees have different arity
     *
     * @param trees
     * @return
     * @throws NotUnifiableException
     */
    private static Tree buildFunc(Set<Tree> trees) throws NotUnifiableException {
        // Works on a copy, so the caller's set is left as it was.
        Set<Tree> ts = new HashSet<Tree>();
        ts.addAll(trees);
        // in case there are trees with WILDCARD inside
        // try to fetch a tree which does NOT contain a WILDCARD inside
        ts.remove(LeafNode.WILDCARD);
        // The first tree, in set order, without a wildcard anywhere is returned unchanged. Merging
        // below runs only when every tree holds a wildcard.
        for (Tree t : ts) {
            if (!t.contains(LeafNode.WILDCARD)) {
                return t;
            }
        }
        // Only wildcards were given. A fresh copy is returned, not the shared WILDCARD constant.
        if (ts.isEmpty()) {
            return LeafNode.WILDCARD.copy(true);
        }
        // Trees holding a wildcard below their root are treated as inner nodes here.
        int arity = ((InnerNode) ts.iterator().next()).getNumberOfSubTrees();
        for (Tree t : ts) {
            if (((InnerNode) t).getNumberOfSubTrees() != arity) {
                throw new NotUnifiableException("tree " + t + " has different arity than " + ts.iterator().next());
            }
        }
        // Merges position by position: f(?, b) and f(a, ?) give a node with children a and b.
        InnerNode ret = new InnerNode();
        for (int i = 0; i < arity; i++) {
            Set<Tree> subBuildFunc = new HashSet<Tree>();
            for (Tree t : ts) {
                subBuildFunc.add(((InnerNode) t).getSubTree(i));
            }
            ret.add(buildFunc(subBuildFunc));
        }
        return ret;
    }

    /**
     * Transfer from a byte representation to a string representation
     * Escape all non-printable characters in the form \ddd (3 digits to let the following number continue with numbers)
     *
     * @param b
     * @return
     */
    private static String byteArrayToString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            // Masking maps the signed byte to 0..255, so byte -1 escapes as \255 and not as a
            // negative number.
            int bi = b[i] & 0xff;
            // Doubling keeps a literal backslash from being read as the start of an escape.
            if (bi == '\\') {
                sb.append("\\\\");
            } else if (bi > 0x1f && bi < 0x7f) {
                // unescaped/normal character
                sb.append((char) bi);
            } else {
                // put in escaped mode
                sb.append('\\');
                // Always three digits: 10 becomes \010 and 200 becomes \200. With a fixed width, a
                // digit right after the escape cannot be read as part of it.
                sb.append((char) (bi / 100 + '0'));
                sb.append((char) (bi % 100 / 10 + '0'));
                sb.append((char) (bi % 10 + '0'));
            }
        }
        return sb.toString();
    }

    /**
     * substitute all of the set elements, and alter the set.
     *
     * @param sub
     * @param trees
     */
    private static void substituteTreeSet(Map<Tree, Tree> sub, Set<Tree> trees) {
        // Rebuilt into a new set because substitution changes hash codes. Trees that become equal
        // merge, so the set may shrink.
        Set<Tree> newTrees = new HashSet<Tree>();
        for (Tree t : trees) {
            newTrees.add(t.substitute(sub, false));
        }
        trees.clear();
        trees.addAll(newTrees);
    }

    /**
     * Must agree with equals(Tree, false), since trees serve as HashSet members and map keys
     * during unification.
     */
    @Override
    public abstract int hashCode();

    @Override
    public boolean equals(Object o) {
        // null and non-Tree objects are never equal to a tree.
        if (!(o instanceof Tree)) {
            return false;
        }
        // Full equality; wildcards get no special meaning here.
        return this.equals((Tree) o, false);
    }

    /**
     * Tests whether *this contains other.
     *
     * @param other Tree which may or may not be part of *this.
     * @return true if other is part of *this
     */
    public abstract boolean contains(Tree other);

    /**
     * @return true if this contains any variable
     */
    public abstract boolean containsVariable();

    /**
     * Copies this tree
     *
     * @return an independant, deep (or shallow) copy of the tree. The new object must not be identical to the original
     *         object (e.g. !=).
     */
    public abstract Tree copy(boolean deep);

    /**
     * Writes with SimpleTreeWriter and decodes the bytes as UTF-8.
     */
    public String toString() {
        return toString(new SimpleTreeWriter());
    }

    public String toString(TreeWriter abstractTreeWriter) {
        return toString(abstractTreeWriter, false);
    }

    /**
     * With escaping on, every byte outside 0x20..0x7e becomes a three-digit escape, so one
     * multi-byte UTF-8 character gives several escapes.
     */
    public String toString(TreeWriter abstractTreeWriter, boolean escapeNonPrintableCharacters) {
        byte[] buf = abstractTreeWriter.writeAbstractTree(this);
        if (escapeNonPrintableCharacters) {
            return byteArrayToString(buf);
        }
        return Toolbox.toUTF8String(buf);
    }

    /**
     * Implementation of (full) equality or pattern matching with ? as wildcard.
     *
     * @param other        object to which * should be compared
     * @param matchPattern if true, then the other tree is interpreted as pattern i.e., contains wildcards.
     */
    protected abstract boolean equals(Tree other, boolean matchPattern);

    public abstract Type getType();

    /**
     * Returns the tree transformed to the given type.
     * This function should be used for instantiable classes, templates
     * might type flaw or throw an exception
     *
     * @param <T>  The type to which the tree should be transformed
     * @param type the class into that the result should be transformed
     * @return a transformed result on success; otherwise an exception is thrown
     * @throws DeserializableException thrown when deserializing is not possible
     */
    public <T> T getAs(Class<T> type) throws DeserializableException {
        // All getAs overloads end in getAs(GClass, ClassLoader, Map). Where no id map is given, a
        // fresh one is made per call.
        return getAs(GClass.fromType(type, null));
    }

    /**
     * Returns the tree transformed to the given type.
     * This function should be used for none-instantiable classes, like generic
     * classes or interfaces. For instantiable class types, the simple
     * getAs(Class) should be used.
     * 
     * @param type the type into that the result should be transformed
     * @return a transformed result on success; otherwise an exception is thrown
     * @throws DeserializableException thrown when deserializing is not possible
     */
    public <T> T getAs(GClass type) throws DeserializableException {
        return getAs(type, new HashMap<String, Object>());
    }

    /**
     * Returns the tree transformed to the given type.
     * This function should be used for instantiable classes, template
     * classes not. Retrieves the class loader from the cache.
     *
     * @param type     the class into that the result should be transformed
     * @param idmap    A map for id identification.
     * @return a transformed result on success; otherwise an exception is thrown
     * @throws DeserializableException thrown when deserializing is not possible
     */
    public <T> T getAs(Class<?> type, Map<String, Object> idmap) throws DeserializableException {
        return getAs(GClass.fromType(type, null), idmap);
    }

    /**
     * Returns the tree transformed to the given type.
     * This function should be used for none-instantiable classes, like generic
     * classes or interfaces. For instantiable class types, the simple
     * getAs(Class) should be used.
     * Retrieves the class loader from the cache.
     *
     * @param type     the type into that the result should be transformed
     * @param idmap    A map for id identification.
     * @return a transformed result on success; otherwise an exception is thrown
     * @throws DeserializableException thrown when deserializing is not possible
     */
    public <T> T getAs(GClass type, Map<String, Object> idmap) throws DeserializableException {
        // The class loader comes from GClassLoaderCache for this type and is not chosen by the
        // caller.
        return getAs(type, GClassLoaderCache.getCommonClassLoader(type), idmap);
    }

    /**
     * This function should be used for instantiable classes, template
     * classes not.
     *
     * @param type        the class into that the result should be transformed
     * @param classLoader the class loader to use
     * @return a transformed result on success; otherwise an exception is thrown
     * @throws DeserializableException thrown when deserializing is not possible
     */
    public <T> T getAs(Class<T> type, ClassLoader classLoader) throws DeserializableException {
        return getAs(GClass.fromType(type, null), classLoader);
    }

    /**
     * This function should be used for none-instantiable classes, like generic
     * classes or interfaces. For instantiable class types, the simple getAs
     * should be used.
     *
     * @param type        the class into that the result should be transformed
     * @param classLoader the class loader to use
     * @return a transformed result on success; otherwise an exception is thrown
     * @throws DeserializableException thrown when deserializing is not possible
     */
    public <T> T getAs(GClass type, ClassLoader classLoader) throws DeserializableException {
        return getAs(type, classLoader, new HashMap<String, Object>());
    }

    /**
     * This function should be used for instantiable classes, template
     * classes not.
     *
     * @param type        the class into that the result should be transformed
     * @param classLoader the class loader to use
     * @param idmap       A map for id identification.
     * @return a transformed result on success; otherwise an exception is thrown
     * @throws DeserializableException thrown when deserializing is not possible
     */
    public <T> T getAs(Class<?> type, ClassLoader classLoader, Map<String, Object> idmap) throws DeserializableException {
        return getAs(GClass.fromType(type, null), classLoader, idmap);
    }

    /**
     * This function should be used for none-instantiable classes, like generic
     * classes or interfaces. For instantiable class types, the simple getAs
     * should be used.
     *
     * @param type        the class into that the result should be transformed
     * @param classLoader the class loader to use
     * @param idmap       A map for id identification.
     * @return a transformed result on success; otherwise an exception is thrown
     * @throws DeserializableException thrown when deserializing is not possible
     */
    public <T> T getAs(GClass type, ClassLoader classLoader, Map<String, Object> idmap) throws
            DeserializableException {
        try {
            // The cast to T is unchecked. A wrong T usually fails at the caller's assignment,
            // outside this try, and only a ClassCastException inside deserializeObject is wrapped
            // here.
            return (T) SerializerHelper.deserializeObject(this, type, classLoader, idmap);
        } catch (ClassCastException e) {
            throw new DeserializableException(this, e);
        }
    }

    /**
     * Test whether a tree can be casted to class type
     * 
     * If value is null, then we can only say
     * whether it can be casted relative to provided allowNull value.
     * 
     * @param type input class
     * @param allowNull flag to allow null in validation for returning NULL.
     * @return true, if tree can be casted to class type
     */
    public boolean isClass(Class<?> type, boolean allowNull) {
        return isClass(GClass.fromType(type, null), allowNull);
    }

    
    /**
     * Test whether a tree can be casted to class type, null is allowed
     * 
     * @param type input class
     * @return true, if tree can be casted to class type
     */
    public boolean isClass(Class<?> type) {
        return isClass(GClass.fromType(type, null), true);
    }

    /**
     * Test whether a tree can be casted to class type, null is allowed
     * 
     * @param type input class
     *
     * @return true, if tree can be casted to class type
     */
    public boolean isClass(GClass type) {
        return isClass(type, true);
    }

    /**
     * Test whether a tree can be casted to class type
     * 
     * If value is null, then we can only say
     * whether it can be casted relative to provided allowNull value.
     * 
     * @param type input class
     * @param allowNull flag to allow null in validation for returning NULL.
     * @return true, if tree can be casted to class type
     */
    public boolean isClass(GClass type, boolean allowNull) {
        try {
            // Runs a full deserialization just to answer the test. A null result counts as a match
            // only when allowNull is set.
            Object object = getAs(type);
            return object != null || allowNull;
        } catch (DeserializableException e) {
            return false;
        }
    }

    /**
     * @return True, if this tree is variable.
     */
    public abstract boolean isVariable();

    /**
     * Checks whether "this" Tree represents a certain pattern.
     *
     * @param pattern
     * @return
     */
    public boolean matchPattern(Tree pattern) {
        // The argument is the pattern, so wildcards count only on its side.
        return equals(pattern, true);
    }

    /**
     * Recursively replaces each variable
     * by the value it is mapped to in the given map.
     *
     * @param subs map of variables to their replacements
     * @return
     */
    public Tree substitute(Map<Tree, Tree> subs) {
        // Uses dataCopy = true.
        return substitute(subs, true);
    }

    /**
     * Recursively replaces each variable
     * by the value it is mapped to in the given map.
     *
     * @param subs     map of variables to the resulting replacement, this mapping is used for each occurrence
     *                 of the variable.
     * @param dataCopy
     *
     * @return
     */
    public abstract Tree substitute(Map<Tree, Tree> subs, boolean dataCopy);

    // casting api

    /**
     * Shortcut wrapper for getAs(Boolean.class).booleanValue()
     *
     * @return a boolean value
     * @throws DeserializableException thrown when deserializing is not possible
     */
    public boolean getAsBoolean() throws DeserializableException {
        // Auto-unboxing: a tree that deserializes to null throws NullPointerException here, not
        // DeserializableException.
        return getAs(Boolean.class);
    }

    public boolean isBoolean() {
        // allowNull is false, so a tree that yields null is not reported as a Boolean.
        return isClass(Boolean.class, false);
    }

    /**
     * Shortcut wrapper for getAs(Byte.class).byteValue()
     *
     * @return a byte value
     * @throws DeserializableException thrown when deserializing is not possible
     */
    public byte getAsByte() throws DeserializableException {
        return getAs(Byte.class).byteValue();
    }

    public boolean isByte() {
        return isClass(Byte.class, false);
    }

    /**
     * Shortcut wrapper for getAs(Short.class).shortValue()
     *
     * @return a short value
     * @throws DeserializableException thrown when deserializing is not possible
     */
    public short getAsShort() throws DeserializableException {
        return getAs(Short.class);
    }

    public boolean isShort() {
        return isClass(Short.class, false);
    }

    /**
     * Shortcut wrapper for getAs(Integer.class).intValue()
     *
     * @return a int value
     * @throws DeserializableException thrown when deserializing is not possible
     */
    public int getAsInt() throws DeserializableException {
        return getAs(Integer.class);
    }

    public boolean isInt() {
        return isClass(Integer.class, false);
    }

    /**
     * Shortcut wrapper for getAs(Long.class).longValue()
     *
     * @return a long value
     * @throws DeserializableException thrown when deserializing is not possible
     */
    public long getAsLong() throws DeserializableException {
        return getAs(Long.class);
    }

    public boolean isLong() {
        return isClass(Long.class, false);
    }

    /**
     * Shortcut wrapper for getAs(Float.class).floatValue()
     *
     * @return a float value
     * @throws DeserializableException thrown when deserializing is not possible
     */
    public float getAsFloat() throws DeserializableException {
        return getAs(Float.class);
    }

    public boolean isFloat() {
        return isClass(Float.class, false);
    }

    /**
     * Shortcut wrapper for getAs(Double.class).doubleValue()
     *
     * @return a double value
     * @throws DeserializableException thrown when deserializing is not possible
     */
    public double getAsDouble() throws DeserializableException {
        return getAs(Double.class);
    }

    public boolean isDouble() {
        return isClass(Double.class, false);
    }

    /**
     * Shortcut wrapper for getAs(Character.class).charValue()
     *
     * @return a char value
     * @throws DeserializableException thrown when deserializing is not possible
     */
    public char getAsChar() throws DeserializableException {
        return getAs(Character.class);
    }

    public boolean isChar() {
        return isClass(Character.class, false);
    }

    /**
     * Returns the tree as String.
     *
     * @return a string
     * @throws DeserializableException thrown when deserializing is not possible
     */
    public String getAsString() throws DeserializableException {
        return getAs(String.class);
    }

    /**
     * Test for supporting the string casting api.
     *
     * @return true, the tree can be casted to string
     */
    public boolean isString() {
        // Unlike the numeric checks, this one accepts a tree that yields null.
        return isClass(String.class);
    }


    /**
     * Is like a getAs() String, but only for atoms of type token.
     * ONLY USE THIS FUNCTION if you completely know what you are doing.
     * Or better: ONLY USE THIS FUNCTION NEVER (except for testing)....
     *
     * @return a symbol string.
     * @throws DeserializableException Doesn't work for all non-atoms, and atoms with a different type than Token.
     */
    public String getAsSymbol() throws DeserializableException {
        // The cast to LeafNode is reached only for LEAF trees, thanks to the short-circuit.
        if (getType() != Tree.Type.LEAF || ((LeafNode) this).getEncoding() != LeafNode.Encoding.Token) {
            throw new DeserializableException(this, "Tree is no Token atom");
        }
        return ((LeafNode) this).getUTF8Data();
    }

    /**
     * Is like isString(), but only for atoms of type token.
     * ONLY USE THIS FUNCTION if you completely know what you are doing.
     * Or better: ONLY USE THIS FUNCTION NEVER (except for testing)....
     *
     * @return true if the atom is a token type of atom.
     */
    public boolean isSymbol() {
        // Same check as getAsSymbol, with the exception turned into false.
        try {
            getAsSymbol();
        } catch (DeserializableException e) {
            return false;
        }
        return true;
    }

}
