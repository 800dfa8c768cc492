// Stand-in for Capacitor's runtime: one call from the web page, its options and its result.
package com.getcapacitor;

public class PluginCall {

    private final JSObject data;
    private JSObject result;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public void resolve(JSObject result) {
        this.result = result;
    }

    public JSObject getResult() {
        return result;
    }
}
