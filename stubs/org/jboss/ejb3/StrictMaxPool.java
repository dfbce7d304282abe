package org.jboss.ejb3;

/**
 * Stand-in for the strict maximum size pool of the JBoss AS 4.2 EJB3 container, which no registry
 * serves. It is only named by @PoolClass on TaskManagementFacadeBean and does no pooling.
 */
public class StrictMaxPool implements Pool {
}
