/*
 * A single-method callback that receives one event as a plain Object.
 */
package app.observer;

public interface EventCallback {
    void invoke(Object event);
}
