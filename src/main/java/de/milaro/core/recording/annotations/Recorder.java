package de.milaro.core.recording.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so the recorder name can be read by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Recorder {

    /**
     * Gives a unique (in its superclass) name.
     *
     * @return unique id
     */
    String value();

}
