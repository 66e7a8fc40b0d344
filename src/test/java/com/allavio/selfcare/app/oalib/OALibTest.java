/*
 * Checks OALib's two routes to the policy text. load() must give text with a known first line and
 * last words, so no surrounding whitespace survives, and generate() must give exactly what load()
 * does.
 */
package com.allavio.selfcare.app.oalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OALibTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loadGivesThePolicyTrimmed() {
        String policy = new OALib().load(app);
        // The policy is the assertion message, so a failure prints the text that came back.
        assertTrue(policy, policy.startsWith("Selfcare app policy\nVault data"));
        assertTrue(policy, policy.endsWith("reported to the app."));
    }

    @Test
    public void generateGivesThePolicyThroughTheNativeLibrary() {
        OALib lib = new OALib();
        assertEquals(lib.load(app), lib.generate(app));
    }
}
