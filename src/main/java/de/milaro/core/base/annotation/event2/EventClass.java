/*
 * Runtime-retained marker annotation for types, with no values; reflection can detect it.
 */
package de.milaro.core.base.annotation.event2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface EventClass {
}
