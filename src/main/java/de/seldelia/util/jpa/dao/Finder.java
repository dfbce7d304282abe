package de.seldelia.util.jpa.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an abstract finder of a DAO. It runs the named query given here, with the method's
 * arguments bound to the query's positional parameters in their order.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Finder {
	/** Name of the named query */
	String value();
}
