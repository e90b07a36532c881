/*
 * Stand-in declaration of a Flutter engine key-event internal that TunnelTask names; nothing in
 * this app dispatches key events.
 */
package ui;

public class KeyDispatcher {
    public void dispatch(boolean handled, int source, int keyCode, long eventTime) {
    }
}
