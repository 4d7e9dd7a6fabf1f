package com.sellevo.stubs;

public final class SyncServer {
	static void register() {
	}
}
