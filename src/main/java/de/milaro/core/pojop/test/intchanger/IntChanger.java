/*
 * A test POJO whose operations cover ints, doubles, arrays, an enum, maps, lists and a
 * serialisable object, with help annotations on some methods and parameters. Its only mutable
 * state is stdChange, set by a constructor or the setter and read by inc and dec. event() sends a
 * TestEvent through the fireEvent method inherited from AbstractObservable. The two timeout
 * methods only sleep, for a caller that needs calls of known duration.
 */
package de.milaro.core.pojop.test.intchanger;

import de.milaro.core.base.Annotations.MethodTimeoutAnnotation;
import de.milaro.core.base.MethodDescriptor.methodHelp;
import de.milaro.core.base.MethodDescriptor.parameterHelp;
import de.milaro.core.base.ObjectDescriptor.classHelp;
import de.milaro.core.base.event.AbstractObservable;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A test POJO class.
 */
@classHelp(helpText = "int changer")
public class IntChanger extends AbstractObservable<TestEvent> implements ICInterface {
    /**
     * Test Enum.
     */
    public enum TestEnum {
        @SuppressWarnings("javadoc")
        ONE,
            @SuppressWarnings("javadoc")
            TWO,
            @SuppressWarnings("javadoc")
            THREE;
    };

    /**
     * Sleeps for the given number of milliseconds. An interrupt prints its stack trace and the
     * method returns early instead of passing the exception on.
     */
    @Override
    public void timeoutTest1(final long timeout) {
        try {
            Thread.sleep(timeout);
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sleeps a fixed 15000 ms, shorter than both the 30000 ms annotated here and the 20000 ms on
     * the interface declaration.
     */
    @MethodTimeoutAnnotation(timeoutMillis = 30000L)
    @Override
    public void timeoutTest2() {
        try {
            Thread.sleep(15000L);
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Initializes the std change to 1.
     */
    public IntChanger() {
        this(1);
    }

    /**
     * Initializes {@link #stdChange} with the given value.
     * 
     * @param stdChange
     *            a value
     */
    public IntChanger(Integer stdChange) {
        // The Integer argument is unboxed into the int field, so a null argument throws
        // NullPointerException.
        this.stdChange = stdChange;
    }

    /**
     * Offset shared by inc and dec. For example, with stdChange 3, inc(5) gives 8 and dec(5) gives
     * 2.
     */
    private int stdChange;

    /**
     * Increments the given {@code input} variable with {@link #stdChange}.
     * 
     * @param input
     *            input int
     * @return the incremented int
     */
    @methodHelp(helpText = "increments given integer by standard change value")
    public int inc(@parameterHelp(helpText = "integer to increment", paraName = "input") int input) {
        // Overflow wraps silently, so Integer.MAX_VALUE plus a stdChange of 1 gives
        // Integer.MIN_VALUE.
        return input + stdChange;
    }

    @SuppressWarnings("javadoc")
    public TestEnum enumtest(TestEnum e) {
        return e;
    }

    @Override
    public int add(@parameterHelp(helpText = "", paraName = "input") int val,
            @parameterHelp(helpText = "", paraName = "change") int change) {
        return val + change;
    }

    @SuppressWarnings("javadoc")
    public int dec(@parameterHelp(helpText = "", paraName = "input") int input) {
        return input - stdChange;
    }

    @SuppressWarnings("javadoc")
    public int getStdChange() {
        return stdChange;
    }

    @SuppressWarnings("javadoc")
    public void setStdChange(int stdChange) {

        this.stdChange = stdChange;
    }

    /**
     * getTestVal always returns 42 and setTestVal discards its argument, so a value that is set is
     * never read back.
     */
    @SuppressWarnings("javadoc")
    public int getTestVal() {
        return 42;
    }

    @SuppressWarnings("javadoc")
    public void setTestVal(int val) {
    }

    /**
     * Doubles every element in place and returns the same array, so the caller's array is changed.
     * For example, {{1,2},{3}} becomes {{2,4},{6}}. A null row throws NullPointerException.
     */
    @SuppressWarnings("javadoc")
    public int[][] test(int[][] a) {
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < a[i].length; j++) {
                a[i][j] *= 2;
            }
        }
        return a;
    }

    /**
     * Doubles each element of the caller's array in place and returns that same array, so {1,2}
     * becomes {2,4}.
     */
    public int[] test(int[] a) {
        for (int i = 0; i < a.length; i++) {
            a[i] *= 2;
        }
        return a;
    }

    @SuppressWarnings("javadoc")
    public double test2(double a) {
        return 2 * a;
    }

    @SuppressWarnings("javadoc")
    public Object otest(Object o) {
        return o;
    }

    @SuppressWarnings("javadoc")
    public TestObject stest(TestObject o) {
        return o;
    }

    /**
     * Throws InvalidParameterException for true, so the only value this method ever returns is
     * false.
     */
    @Override
    public boolean etest(boolean b) {
        if (b) {
            throw new InvalidParameterException("b is true");
        }
        return b;
    }

    @SuppressWarnings("javadoc")
    public int sub(@parameterHelp(helpText = "", paraName = "input") int input,
            @parameterHelp(helpText = "", paraName = "decrement") int dec) {
        return input - dec;
    }

    /**
     * Every call sends a new TestEvent built with 42 to the registered observers.
     */
    @Override
    public void event() {
        fireEvent(new TestEvent(42));
    }

    /**
     * Builds a fresh HashMap on each call, so callers may change the result freely.
     */
    @SuppressWarnings("javadoc")
    public Map<Integer, String> maptest() {
        final Map<Integer, String> b = new HashMap<Integer, String>();
        b.put(123, "abc");
        b.put(456, "def");
        return b;
    }

    /**
     * Writes the two fixed entries into the caller's map and returns that same map. Any existing
     * values at keys 123 and 456 are replaced, and a map that rejects put throws.
     */
    @Override
    public Map<Integer, String> mt2(Map<Integer, String> m) {
        m.put(123, "abc");
        m.put(456, "def");

        return m;
    }

    @SuppressWarnings("javadoc")
    public ArrayList<Integer> listtest() {
        final ArrayList<Integer> rt = new ArrayList<Integer>();
        rt.add(1);
        rt.add(2);
        rt.add(3);
        return rt;
    }

    /**
     * For each element i, appends 2*i and then 4*i, so {3} gives [6, 12]. The output order follows
     * the set's iteration order, and a null element throws NullPointerException when unboxed.
     */
    @SuppressWarnings("javadoc")
    public ArrayList<Integer> lt2(Set<Integer> l) {
        final ArrayList<Integer> rt = new ArrayList<Integer>();
        for (final int i : l) {
            rt.add(2 * i);
            rt.add(4 * i);
        }
        return rt;
    }
}
