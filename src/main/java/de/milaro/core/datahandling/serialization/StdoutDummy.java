package de.milaro.core.datahandling.serialization;

import de.milaro.core.base.annotation.TypeName;

/**
 * Placeholder type registered under the type name "stdout".
 */
@TypeName("stdout")
public class StdoutDummy {

}
