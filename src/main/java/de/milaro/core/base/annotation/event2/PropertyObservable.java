package de.milaro.core.base.annotation.event2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
/**
 * for an enum E annotated with @PropertyEnum, this annotation can be applied on any type T. it will
 * result in PropertyObservables with the same name that can be used to observe/handle literals of E
 * in type T objects. Only instances built by EventFactory will generate the necessary properties
 * (these instances can be called "auto-annotated instances", which should be implemented as such
 * classes)
 *
 * 
 */
public @interface PropertyObservable {
}
