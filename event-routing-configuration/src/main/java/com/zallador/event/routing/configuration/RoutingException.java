package com.zallador.event.routing.configuration;

/**
 * <p>Thrown when a routing configuration operation fails.</p>
 */
public class RoutingException extends Exception {

    public RoutingException(final String string) {
        super(string);
    }

    /**
     * Keeps e as the cause. The message becomes e.toString() when e is not null.
     */
    public RoutingException(final Exception e) {
        super(e);
    }
}
