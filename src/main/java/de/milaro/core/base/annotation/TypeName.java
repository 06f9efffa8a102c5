package de.milaro.core.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * annotation class for annotation to classes. the annotation contain's the name of this class
 * 
 * 
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface TypeName {

    /**
     * value (which is set) of annotation
     * 
     * @return value (which is set) of annotation
     */
    String value();

}
