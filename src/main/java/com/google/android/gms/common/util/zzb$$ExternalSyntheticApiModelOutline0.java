/*
 * Static one-line wrappers around Android platform calls: creating a resources loader or a
 * delegate-last class loader, reading a text field's autofill id, filling autofill view
 * structures, and setting keyboard-cluster and focus-highlight flags. Each forwards its arguments
 * unchanged and keeps no state, so calls can come in any order.
 */
package com.google.android.gms.common.util;

import android.content.res.loader.ResourcesLoader;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.textfield.TextInputLayout;

import dalvik.system.DelegateLastClassLoader;

public final class zzb$$ExternalSyntheticApiModelOutline0 {
    public static ResourcesLoader m() {
        return new ResourcesLoader();
    }

    public static AutofillId m(TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }

    /**
     * The returned loader searches dexPath before delegating to classLoader, the reverse of the
     * usual parent-first lookup.
     */
    public static DelegateLastClassLoader m(String dexPath, ClassLoader classLoader) {
        return new DelegateLastClassLoader(dexPath, classLoader);
    }

    /**
     * Empty body, so calling this has no effect.
     */
    public static void m_3() {
    }

    public static void m(AppBarLayout appBarLayout, boolean isCluster) {
        appBarLayout.setKeyboardNavigationCluster(isCluster);
    }

    public static void m(NavigationBarItemView navigationBarItemView, boolean useDefaultFocusHighlight) {
        navigationBarItemView.setDefaultFocusHighlightEnabled(useDefaultFocusHighlight);
    }

    public static void m(TextInputLayout textInputLayout, ViewStructure viewStructure, int flags) {
        textInputLayout.onProvideAutofillStructure(viewStructure, flags);
    }

    public static void m$1() {
    }

    /**
     * Unlike the three-argument m above, this fills the virtual autofill structure rather than the
     * regular one.
     */
    public static void m$1(TextInputLayout textInputLayout, ViewStructure viewStructure, int flags) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, flags);
    }
}
