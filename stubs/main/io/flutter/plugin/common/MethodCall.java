// Stands in for the Flutter embedding's MethodCall (the Flutter engine is a host program, not rebuilt here).
package io.flutter.plugin.common;

public final class MethodCall {
    public final String method;

    /**
     * Keeps no call arguments, unlike Flutter's MethodCall, whose constructor also takes the
     * arguments object.
     */
    public MethodCall(String method) {
        this.method = method;
    }
}
