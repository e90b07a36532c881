/*
 * Stand-in declaration of a WebView-plugin internal that TunnelTask names.
 */
package web;

public class SessionGate {
}
