/*
 * Example enum of two constants, marked for property use.
 */
package de.milaro.core.base.event2.example;

import de.milaro.core.base.annotation.event2.PropertyEnum;

@PropertyEnum
public enum MyEnum {
    Foo, Bar
}
