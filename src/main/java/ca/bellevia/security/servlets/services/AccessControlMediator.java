package ca.bellevia.security.servlets.services;

/**
 * The mediator that AccessControl.setMediator hands to the service so it can call back through it.
 */
public interface AccessControlMediator {
}
