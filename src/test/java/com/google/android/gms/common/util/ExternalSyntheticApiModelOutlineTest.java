/*
 * Calls every overload of zzb$$ExternalSyntheticApiModelOutline0 once and judges each only through
 * the platform objects it is given or returns, read back with the platform's own getters. The
 * overloads that take a boolean are called with both values, so one that ignored its argument
 * could not pass.
 */
package com.google.android.gms.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.autofill.AutofillId;
import android.view.contentcapture.ViewNode;

import com.allavio.selfcare.app.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExternalSyntheticApiModelOutlineTest {
    @Test
    public void eachOutlineForwardsItsPlatformCall() {
        // Material views check the theme of their context, so the application is wrapped with the
        // app's theme first.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

        assertTrue(zzb$$ExternalSyntheticApiModelOutline0.m().getProviders().isEmpty());
        ClassLoader parent = getClass().getClassLoader();
        // assertSame checks identity: the parent of the returned loader must be the very loader
        // passed in, while the path names no file.
        assertSame(parent, zzb$$ExternalSyntheticApiModelOutline0.m("/nonexistent.jar", parent).getParent());

        TextInputLayout input = new TextInputLayout(context);
        AutofillId id = zzb$$ExternalSyntheticApiModelOutline0.m(input);
        assertNotNull(id);
        assertEquals(input.getAutofillId(), id);
        // A standalone structure is built from a fresh AutofillId so its node can be read back
        // after the calls that take it.
        ViewNode.ViewStructureImpl structure = new ViewNode.ViewStructureImpl(new AutofillId(7), 0, 0);
        zzb$$ExternalSyntheticApiModelOutline0.m(input, structure, 0);
        assertEquals(input.getAccessibilityClassName(), structure.getNode().getClassName());
        // Nothing is asserted after this call, so it only has to complete without throwing.
        zzb$$ExternalSyntheticApiModelOutline0.m$1(input, structure, 0);

        AppBarLayout bar = new AppBarLayout(context);
        zzb$$ExternalSyntheticApiModelOutline0.m(bar, true);
        assertTrue(bar.isKeyboardNavigationCluster());
        zzb$$ExternalSyntheticApiModelOutline0.m(bar, false);
        assertFalse(bar.isKeyboardNavigationCluster());

        BottomNavigationItemView item = new BottomNavigationItemView(context);
        zzb$$ExternalSyntheticApiModelOutline0.m(item, false);
        assertFalse(item.getDefaultFocusHighlightEnabled());
        zzb$$ExternalSyntheticApiModelOutline0.m(item, true);
        assertTrue(item.getDefaultFocusHighlightEnabled());
    }
}
