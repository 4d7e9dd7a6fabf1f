package com.sellevo.stubs;

public final class CarrierSites {
	static void register() {
	}
}
