package de.seldelia.maven.plugins.extendedObject.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a field that takes part in the generated equals and hashCode.
 */
@Target(ElementType.FIELD)
public @interface Equals {
}
