/*
 * Example observable class, typed on MyEvent and marked for property observation, whose two
 * getters return fixed values.
 */
package de.milaro.core.base.event2.example;

import de.milaro.core.base.annotation.event2.PropertyObservable;
import de.milaro.core.base.event.AbstractObservable;

@PropertyObservable
public class MyClass extends AbstractObservable<MyEvent> {
    public int getFoo() {
        return 42;
    }

    public boolean isBar() {
        return false;
    }
}
