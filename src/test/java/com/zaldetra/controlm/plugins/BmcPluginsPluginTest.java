/*
 * Checks that BmcPlugins.share resolves with the url it was given and logs that url at info level
 * under the tag Echo. It also checks that a call with no url still resolves, without a value.
 */
package com.zaldetra.controlm.plugins;

import static com.zaldetra.selfservice.mobile.WebAppExample.send;
import static com.zaldetra.selfservice.mobile.WebAppExample.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.zaldetra.selfservice.mobile.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BmcPluginsPluginTest {

    @Test
    public void shareEchoesTheUrlAndLogsIt() throws Exception {
        MainActivity app = start(null);
        JSObject result = send(app, "BmcPlugins.share {\"url\": \"https://host/a\"}");
        assertEquals("https://host/a", result.getString("value"));
        ShadowLog.LogItem logged = ShadowLog.getLogsForTag("Echo").get(0);
        assertEquals(Log.INFO, logged.type);
        assertEquals("https://host/a", logged.msg);

        // The call must still resolve, because send would return null and has would throw
        // otherwise.
        assertFalse(send(app, "BmcPlugins.share {}").has("value"));
    }
}
