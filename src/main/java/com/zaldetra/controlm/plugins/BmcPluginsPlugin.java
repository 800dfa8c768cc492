/*
 * Exposes a share method to the Capacitor bridge that reads url from the call and resolves with it
 * as value, after passing it through a logging echo.
 */
package com.zaldetra.controlm.plugins;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BmcPlugins")
public class BmcPluginsPlugin extends Plugin {

    private BmcPlugins implementation = new BmcPlugins();

    @PluginMethod
    public void share(PluginCall call) {
        String url = call.getString("url");
        JSObject ret = new JSObject();
        // A call without url resolves with value null, since getString gives null for a missing
        // key.
        ret.put("value", implementation.echo(url));
        call.resolve(ret);
    }
}
