// Stand-in for Capacitor's runtime: the base of every plug-in, created and loaded by the Bridge.
package com.getcapacitor;

import android.content.Context;

public class Plugin {

    protected Bridge bridge;

    public void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public void load() {
    }

    public Context getContext() {
        return bridge.getContext();
    }
}
