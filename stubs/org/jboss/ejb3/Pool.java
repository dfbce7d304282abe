package org.jboss.ejb3;

/**
 * Stand-in for the bean instance pool type of the JBoss AS 4.2 EJB3 container, which no registry
 * serves. It only lets @PoolClass name a pool class; OpenEJB, the container used here, ignores
 * that annotation and pools the beans itself.
 */
public interface Pool {
}
