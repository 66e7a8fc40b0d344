/*
 * Loads a native library when the class is first used and exposes a native string generator that
 * takes a Context, plus a reader for a raw text resource found by name at runtime.
 */
package com.allavio.selfcare.app.oalib;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OALib {
  static {
    System.loadLibrary("oalib");
  }

  public native String generate(Context context);

  // Reads the raw "policy" resource as trimmed text, or null if missing or unreadable.
  public String load(Context context) {
    // getIdentifier yields 0 when this package has no raw resource called policy, which becomes
    // null below.
    int policy = context.getResources().getIdentifier("policy", "raw", context.getPackageName());

    if (policy == 0) return null;

    StringBuilder keyBuilder = new StringBuilder();

    try (InputStream stream = context.getResources().openRawResource(policy)) {

      try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {

        String line;

        while ((line = reader.readLine()) != null) {

          // The newline keeps line breaks; trim then drops the trailing one.
          keyBuilder.append(line).append("\n");

        }

        return keyBuilder.toString().trim();
      }

    } catch (Exception e) {
      // Any read failure is logged and falls through to return null.
      e.printStackTrace();
    }

    return null;
  }
}
