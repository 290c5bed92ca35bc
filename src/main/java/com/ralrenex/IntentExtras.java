/*
 * Holds the string keys under which intent extras are stored and read, kept as static fields so
 * the code that sets an extra and the code that reads it use the same key.
 */
package com.ralrenex;

public class IntentExtras {
	/**
	 * Provide mockupId with intent.putExtra(IntentExtras.mockupIdKey, 1);
	 */
	public static String mockupIdKey = "mockup_id";
	public static String threadIdKey = "thread_id";
	public static String extraVersionIdKey = "extra_version_id";
	public static String extraMockupIdKey = "extra_mockup_id";
	public static String extraMockupKey = "extra_mockup";
	public static String KEY_ORIENTATION_MOCKUP = "extra_orientation_mockup";
}
