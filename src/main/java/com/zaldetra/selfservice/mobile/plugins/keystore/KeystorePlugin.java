/*
 * Bridges Capacitor calls to the keystore wrapper: get resolves with value, the stored string or
 * null, and set resolves with result, true only when the value was stored. The wrapper is created
 * in load because it needs the plugin's context, and it exists before either method runs.
 */
package com.zaldetra.selfservice.mobile.plugins.keystore;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Keystore")
public class KeystorePlugin extends Plugin {

    private Keystore implementation;

    @Override
    public void load(){
        implementation = new Keystore(getContext());
    }
    
    @PluginMethod
    public void get(PluginCall call) {
      String key = call.getString("key");
      JSObject ret = new JSObject();
      ret.put("value", implementation.get(key));
      call.resolve(ret);
    }

    @PluginMethod
    public void set(PluginCall call) {
      String key = call.getString("key");
      String value = call.getString("value");
      JSObject ret = new JSObject();
      ret.put("result", implementation.set(key, value));
      call.resolve(ret);
    }
}
