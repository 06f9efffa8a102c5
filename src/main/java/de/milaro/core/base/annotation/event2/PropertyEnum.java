package de.milaro.core.base.annotation.event2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime marker for types with no members, so only its presence matters.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
/**
 * if an enum is annotated with @PropertyEnum, the class EventFactory will generate members for each
 * gate (and should therefore not be implemented) with the ids of all enum values
 *
 */
public @interface PropertyEnum {
}
