/*
 * Holds one immutable validation result made of a severity, a message and optional details. The
 * constructor is private, so instances come only from Factory.create. toString joins the parts as
 * "severity: message (details)" and drops the bracketed part when details are null or empty.
 */
package com.zallador.event.routing.configuration;

/**
 * A message of a validation: its severity, the message and its details.
 */
public class ValidationMessage {

    private final Severity severity;
    private final String message;
    private final String details;

    private ValidationMessage(final Severity severity, final String message, final String details) {
        this.severity = severity;
        this.message = message;
        this.details = details;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public String toString() {
        // With message "Moved", details "" give "<severity>: Moved", while details "x" give
        // "<severity>: Moved (x)".
        return severity + ": " + message + (details == null || details.isEmpty() ? "" : " (" + details + ")");
    }

    /**
     * Creates validation messages.
     */
    public static final class Factory {

        private Factory() {
        }

        public static ValidationMessage create(final Severity severity, final String message, final String details) {
            return new ValidationMessage(severity, message, details);
        }
    }
}
