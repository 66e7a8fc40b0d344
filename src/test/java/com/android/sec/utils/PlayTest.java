/*
 * Checks that Play.apic answers its result once, with an APIC_FAILED error whose message begins
 * with -2, when Play Integrity cannot run.
 */
package com.android.sec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allavio.selfcare.app.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    @Test
    public void apicAnswersOnceWithTheIntegrityFailure() {
        // This host has no Play Store: Play Integrity fails the request at once.
        Engine.Reply reply = new Engine.Reply();
        new Play(RuntimeEnvironment.getApplication()).apic(reply);
        // The count is read after the main looper drains, so an answer delivered through it is
        // counted.
        Engine.idle();
        assertEquals(1, reply.answers);
        assertTrue(reply.toString(), reply.toString().startsWith("error: APIC_FAILED: -2"));
    }
}
