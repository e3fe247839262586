/*
 * Checked exception for VAST failures, such as VastLoader's wrapper depth limit.
 */
package app.vast;

public class VastException extends Exception {

    public VastException(String message){
        super(message);
    }
    public VastException(String message, Throwable e){
        super(message, e);
    }
}
