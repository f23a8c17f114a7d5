/*
 * Checked exception that the presentation model throws when pausing, resuming or loading a slide's
 * resources fails, optionally wrapping a cause.
 */
package org.selreria.svp.appmodel;

public class AppModelException extends Exception {
    
    public AppModelException(Throwable cause) {
        super(cause);
    }
    
    public AppModelException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public AppModelException(String message) {
        super(message);
    }
    
    public AppModelException() {
        super();
    }
}
