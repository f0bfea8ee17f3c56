package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service's client, which can't be had here: it records nothing and
 * sends nothing, so the screens that report their resume and pause run as they are.
 */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
