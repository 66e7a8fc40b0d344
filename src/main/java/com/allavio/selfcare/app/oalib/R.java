package com.allavio.selfcare.app.oalib;

public final class R {
	private R() {}
}
