package de.milaro.core.datahandling.serialization;

import de.milaro.core.base.annotation.TypeName;

/**
 * Placeholder type registered under the type name "pipeline".
 */
@TypeName("pipeline")
public class PipelineDummy {

}
