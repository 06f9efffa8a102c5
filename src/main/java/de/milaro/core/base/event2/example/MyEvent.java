/*
 * Example event typed on MyEnum whose getters return the same fixed values as MyClass.
 */
package de.milaro.core.base.event2.example;

import de.milaro.core.base.annotation.event2.EventClass;
import de.milaro.core.base.event2.AbstractEvent;

import java.util.EnumSet;

@EventClass
public class MyEvent extends AbstractEvent<MyEnum> {

    public MyEvent() {
        // Starts with an empty set of MyEnum constants.
        super(EnumSet.noneOf(MyEnum.class));
    }

    public int getFoo() {
        return 42;
    }

    public boolean isBar() {
        return false;
    }
}
