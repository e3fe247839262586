// Stands in for the Flutter embedding's BinaryMessenger (the Flutter engine is a host program, not rebuilt here).
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /**
     * What the Dart side does: invokes a method on the channel of that name, whose handler must be
     * set. No handler reads arguments, so they are not passed on.
     */
    void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result);
}
