/*
 * One-method Java interface, so Kotlin callers can pass a lambda.
 */
package ui;

/** Told whether the framework handled a key event. */
public interface KeyEventCallback {
    void onKeyEventHandled(boolean handled);
}
