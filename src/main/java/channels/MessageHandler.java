/*
 * One-method callback; the message arrives as an untyped Object.
 */
package channels;

/** Receives one message, such as the reply to a key event sent to the framework. */
public interface MessageHandler {
    void onMessage(Object message);
}
