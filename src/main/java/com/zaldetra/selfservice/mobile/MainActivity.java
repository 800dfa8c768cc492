/*
 * Hosts the web app in Capacitor's bridge activity with the keystore and BMC plug-ins. The
 * plug-ins are registered before super.onCreate, which builds the bridge from them.
 */
package com.zaldetra.selfservice.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.zaldetra.controlm.plugins.BmcPluginsPlugin;
import com.zaldetra.selfservice.mobile.plugins.keystore.KeystorePlugin;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(KeystorePlugin.class);
        registerPlugin(BmcPluginsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
