/*
 * Stand-in declaration of a Flutter engine key-event internal that TunnelTask names.
 */
package ui;

public class KeyEventTarget {
    public int source;
    public int keyCode;
}
