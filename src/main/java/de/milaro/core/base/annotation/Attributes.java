/*
 * Runtime-retained annotation holding an array of strings. It fits types, methods, parameters,
 * packages, constructors, fields and annotation types, and on a class it is also reported for
 * subclasses.
 */
package de.milaro.core.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER, ElementType.PACKAGE,
        ElementType.CONSTRUCTOR, ElementType.FIELD, ElementType.ANNOTATION_TYPE })
@Inherited
public @interface Attributes {

    String[] value();

}
