package com.elvalio.itelmobiledialer.util;

/**
 * The video bitrate levels the "video_bitrate" preference picks by index; index 2 is the default.
 */
public final class BitrateLevels {
	/**
	 * Stored preference values are indices into this array, so its order must not change.
	 */
	public static final String[] levels = { "High", "Medium", "Normal", "Low" };
}
