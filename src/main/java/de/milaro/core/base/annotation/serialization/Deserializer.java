/*
 * Marker annotation for types with source retention; the compiler drops it, so reflection never
 * sees it.
 */
package de.milaro.core.base.annotation.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ ElementType.TYPE })
public @interface Deserializer {
}
