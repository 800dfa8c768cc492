/*
 * Drives the Keystore plug-in through the bridge as the web page would, starting each test with
 * start. It checks that values are kept encrypted in shared preferences and that server_preference
 * falls back to the managed endpoint. It also checks that failures show as result false or as no
 * value, and that remove keeps the key pair.
 */
package com.zaldetra.selfservice.mobile.plugins.keystore;

import static com.zaldetra.selfservice.mobile.WebAppExample.send;
import static com.zaldetra.selfservice.mobile.WebAppExample.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.zaldetra.selfservice.mobile.MainActivity;

import java.security.KeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeystorePluginTest {

    /**
     * Both names must match those the plug-in's storage uses, or the tests read another file or
     * alias.
     */
    private static final String PREFERENCE_FILE_KEY = "com.zaldetra.selfservice.mobile.PREFERENCE_FILE_KEY";
    private static final String ALIAS = "com.zaldetra.selfservice.mobile.bmcproperties";

    private static String value(MainActivity app, String key) throws Exception {
        // A result without value gives null, which stands for both a missing key and a failed
        // read.
        return send(app, "Keystore.get {\"key\": \"" + key + "\"}").optString("value", null);
    }

    private static boolean set(MainActivity app, String options) throws Exception {
        // getBoolean throws when result is missing, so every set, even a failed one, must resolve
        // with it.
        return send(app, "Keystore.set " + options).getBoolean("result");
    }

    @Test
    public void setKeepsCiphertextAndGetReadsItBack() throws Exception {
        MainActivity app = start(null);
        assertTrue(set(app, "{\"key\": \"user\", \"value\": \"secret\"}"));
        String stored = app.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE).getString("user", null);
        assertFalse(stored.contains("secret"));
        // The stored text is Base64 of one RSA block: a 2048-bit key gives 2048 / 8 = 256 bytes,
        // whatever the plaintext length.
        assertEquals(256, Base64.decode(stored, Base64.DEFAULT).length);
        assertEquals("secret", value(app, "user"));

        assertFalse(set(app, "{\"key\": \"user\"}"));
        assertEquals(null, value(app, "never"));
    }

    @Test
    public void serverPreferenceFallsBackToTheManagedEndpoint() throws Exception {
        MainActivity app = start("https://managed");
        assertEquals("https://managed", value(app, "SERVER_preference"));
        set(app, "{\"key\": \"server_preference\", \"value\": \"\"}");
        // An empty stored value still falls back; only a non-empty one overrides the endpoint.
        assertEquals("https://managed", value(app, "server_preference"));
        set(app, "{\"key\": \"server_preference\", \"value\": \"https://mine\"}");
        assertEquals("https://mine", value(app, "server_preference"));
    }

    @Test
    public void serverPreferenceWithoutEndpointHasNoValue() throws Exception {
        assertEquals(null, value(start(null), "server_preference"));
    }

    @Test
    public void failedSetOrGetReportsItAndKeepsOtherValues() throws Exception {
        MainActivity app = start(null);
        set(app, "{\"key\": \"before\", \"value\": \"kept\"}");
        // The test expects 246 characters to be too long to encrypt with the key, so nothing is
        // stored under long.
        assertFalse(set(app, "{\"key\": \"long\", \"value\": \"" + "x".repeat(246) + "\"}"));
        assertEquals(null, value(app, "long"));
        // commit writes at once, so the next get meets a stored value that the key cannot decrypt.
        app.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE).edit().putString("broken", "AAAA").commit();
        assertEquals(null, value(app, "broken"));
        assertEquals("kept", value(app, "before"));

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.deleteEntry(ALIAS);
        assertFalse(set(app, "{\"key\": \"after\", \"value\": \"lost\"}"));
    }

    @Test
    public void removeDropsTheValueAndKeepsTheKeyPair() throws Exception {
        MainActivity app = start(null);
        set(app, "{\"key\": \"user\", \"value\": \"secret\"}");
        new PasswordStorageHelper(app).remove("user");
        assertEquals(null, value(app, "user"));
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertTrue(keyStore.containsAlias(ALIAS));
    }
}
