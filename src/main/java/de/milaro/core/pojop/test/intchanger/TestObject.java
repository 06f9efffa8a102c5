/*
 * A serialisable test value that holds an int, a string and a reference to a TestObject. serialise
 * writes val and val2 into a two-element Struct, and deserialise rebuilds an object from such a
 * Struct. The reference in me is not written, so it does not survive that round trip. initialize
 * sets val2 to "abc" and points me at this same object.
 */
package de.milaro.core.pojop.test.intchanger;

import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.Struct;
import de.milaro.core.sexpression.serialiser.Deserialisable;
import de.milaro.core.sexpression.serialiser.Deserialisable.DeserialisationMethod;
import de.milaro.core.sexpression.serialiser.Deserialiser;
import de.milaro.core.sexpression.serialiser.Serialisable;

/**
 * Test object.
 */
public class TestObject implements Serialisable, Deserialisable {
    private int val;
    private String val2;
    /**
     * Not part of the serialised form. It is set only through setMe, which initialize also calls.
     */
    private TestObject me;

    @SuppressWarnings("javadoc")
    public TestObject() {
        val = 0;
    }

    @SuppressWarnings("javadoc")
    public TestObject(int val) {
        this.val = val;
    }

    @SuppressWarnings("javadoc")
    public int getVal() {
        return val;
    }

    @SuppressWarnings("javadoc")
    public String getVal2() {
        return val2;
    }

    @Override
    public void initialize() {
        val2 = "abc";
        setMe(this);
    }

    @Override
    public SExpression serialise() {

        // The order matters: val goes at index 0 and val2 at index 1, the positions deserialise
        // reads.
        return new Struct(new SExpression[] { SExpression.fromObject(val), SExpression.fromObject(val2) });
    }

    @DeserialisationMethod
    public static TestObject deserialise(SExpression exp) throws Deserialiser.DeserialisableException {

        // Anything other than a Struct with exactly two sub-expressions is rejected. Fields are
        // assigned directly, so initialize is not called here.
        if ((exp.getType() == SExpression.Type.Struct) && (((Struct) exp).getNumberOfSubExpressions() == 2)) {
            final TestObject to = new TestObject();

            to.val = ((Struct) exp).getSubExpression(0).getAsInt();
            to.val2 = ((Struct) exp).getSubExpression(1).getAsString();

            return to;
        } else {
            throw new Deserialiser.DeserialisableException(exp, "2-element Struct expected");
        }

    }

    @SuppressWarnings("javadoc")
    public void setMe(TestObject me) {
        this.me = me;
    }

    @SuppressWarnings("javadoc")
    public TestObject getMe() {
        return me;
    }

}
