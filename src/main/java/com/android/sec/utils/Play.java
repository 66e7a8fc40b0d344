/*
 * Requests a Play Integrity token with a fresh random nonce and replies to a Flutter method
 * channel call with the token or the error message.
 */
package com.android.sec.utils;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import io.flutter.Log;
import io.flutter.plugin.common.MethodChannel;

import java.security.SecureRandom;

public class Play {
	private Context context;
	public Play(Context context) {
		this.context = context;
	}

	// Random 50-character alphanumeric nonce for the integrity request.
	private String generateNonce() {
		SecureRandom random = new SecureRandom();
		String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		String nonce = "";
		// Each of the 50 steps picks an index in 0..61, since nextDouble is below 1 and
		// floor(d*62) never reaches 62; for example 0.5 gives index 31, which is 'f'.
		for (int i = 0; i < 50; i++) {
			nonce = nonce + characters.charAt((int) Math.floor(random.nextDouble() * characters.length()));
		}
		return nonce;
	}

	public void apic(MethodChannel.Result result) {
		IntegrityManager manager = IntegrityManagerFactory.create(context);
		// Google Cloud project number
		Task<IntegrityTokenResponse> task = manager.requestIntegrityToken(IntegrityTokenRequest.builder().setNonce(generateNonce()).setCloudProjectNumber(0L).build());
		// The listeners run once the task completes; the success listener answers the channel call
		// with the token string.
		task.addOnSuccessListener(response -> {
			Log.d("APIC", "integrity token received");
			result.success(response.token());
		});
		// On failure the same result is answered with code APIC_FAILED and the exception's
		// message, with no details object.
		task.addOnFailureListener(e -> {
			result.error("APIC_FAILED", e.getMessage(), null);
		});
	}
}
