/*
 * Stand-in for the Flutter engine's method call: the method name and its arguments, usually a map
 * from argument names to values.
 */
package invocation;

import java.util.Map;

public final class MethodInvocation {
    public final String method;
    public final Object arguments;

    public MethodInvocation(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The value stored under key when the arguments are a map, otherwise null.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }
}
