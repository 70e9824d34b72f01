package com.ralvedor.fantasyvengeancedonate;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
