package com.zallador.event.routing.basic.configuration;

import com.zallador.event.routing.configuration.ValidationMessage;

import java.util.Collection;

/**
 * Exception class for all Event Routing configuration exceptions.
 */
public class EventRoutingConfigurationException extends Exception
{
    private static final long serialVersionUID = 333323256834948752L;
    /**
     * Set only by the validation constructor; it stays null when this exception wraps another
     * exception or carries just a message.
     */
    private Collection<ValidationMessage> errors;

    /**
     * Creates a new instance of this class.
     *
     * @param e     Exception to be wrapped.
     */
    public EventRoutingConfigurationException(Exception e)
    {
        super(e);
    }

    /**
     * Creates a new instance of this class.
     *
     * @param errors list of validation errors.
     */
    public EventRoutingConfigurationException(Collection<ValidationMessage> errors)
    {
        this.errors = errors;
    }

    /**
     * Returns validation errors in case if this exception was thrown as a result of failed validation.
     *
     * @return collection of validation errors.
     */
    public Collection<ValidationMessage> getErrors()
    {
        // Returns null unless this exception was built from a collection of validation errors.
        return this.errors;
    }

    public EventRoutingConfigurationException(String message) {
        super(message);
    }
}
