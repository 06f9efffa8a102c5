/*
 * Runtime-retained type annotation listing an array of classes, readable through reflection on the
 * annotated type.
 */
package de.milaro.core.base.annotation.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface ImplClasses {
    Class<?>[] value();
}
