package de.milaro.core.base.event2.example;

import de.milaro.core.base.annotation.event2.EventClass;
import de.milaro.core.base.event2.AbstractEvent;

@EventClass
public class MyEvent extends AbstractEvent<MyEnum> {

    public MyEvent() {
        super(new MyEnum[0]);
    }

    public int getFoo() {
        return 42;
    }

    public boolean isBar() {
        return false;
    }
}
