package com.zaldetra.selfservice.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.RestrictionsManager;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import devicekeystore.AndroidKeyStoreProvider;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Acts as the web page: starts MainActivity, then sends each line of the file named by -Dcalls,
 * "Plugin.method {json options}", through the activity's bridge and prints the result.
 * -Dendpoint=X sets the managed "endpoint" restriction.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppExample {

    /** Starts the app on a device with the Android keystore and the given managed endpoint (or none). */
    public static MainActivity start(String endpoint) {
        Security.addProvider(new AndroidKeyStoreProvider());
        Bundle restrictions = new Bundle();
        if (endpoint != null) {
            restrictions.putString("endpoint", endpoint);
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(RestrictionsManager.class))
                .setApplicationRestrictions(restrictions);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends one "Plugin.method {json options}" line and returns what the plug-in resolved. */
    public static JSObject send(MainActivity app, String line) throws JSONException {
        String[] parts = line.trim().split(" ", 2);
        int dot = parts[0].indexOf('.');
        PluginCall call = new PluginCall(new JSObject(parts.length > 1 ? parts[1] : "{}"));
        app.getBridge().callPluginMethod(parts[0].substring(0, dot), parts[0].substring(dot + 1), call);
        return call.getResult();
    }

    @Test
    public void run() throws Exception {
        MainActivity app = start(System.getProperty("endpoint"));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "src/test/resources/calls.txt")))) {
            if (!line.isBlank()) {
                System.out.println(line + " -> " + send(app, line));
            }
        }
    }
}
