/*
 * Static helpers pack a screen name and optional parameters into an explicit Intent for this
 * IntentService and start it. The analytics action carries SCREEN_NAME plus at most one of the
 * param_s, param_i and param_l extras in most overloads. The analytics_screen and analytics_event
 * actions instead carry the screen, action, category and tag extras. onHandleIntent ignores every
 * request, so each call only starts the service and queues an intent that is then dropped.
 */
package com.ralmerel.pdqute.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class AnalyticsService extends IntentService {

	private static final String ACTION_SEND_ANALYTICS = "analytics";
	private static final String ACTION_SEND_ANALYTICS_SCREEN = "analytics_screen";
	private static final String ACTION_SEND_ANALYTICS_EVENT = "analytics_event";

	private static final String EXTRA_PARAM_SCREENNAME = "param_scr";
	private static final String EXTRA_PARAM_ACTION = "param_act";
	private static final String EXTRA_PARAM_CATEGORY = "param_cat";
	private static final String EXTRA_PARAM_TAG = "param_tag";

	private static final String SCREEN_NAME = "screen_name";
	private static final String EXTRA_PARAM_S = "param_s";
	private static final String EXTRA_PARAM_I = "param_i";
	private static final String EXTRA_PARAM_L = "param_l";

	/**
	 * Naming this class in the Intent means only this service receives it. IntentService handles
	 * queued intents one at a time on its own worker thread.
	 */
	public static void sendAnalytics(Context context, String screenName) {
		Intent intent = new Intent(context, AnalyticsService.class);
		intent.setAction(ACTION_SEND_ANALYTICS);
		intent.putExtra(SCREEN_NAME, screenName);
		context.startService(intent);
	}

	public static void sendAnalytics(Context context, String screenName, String param1_s) {
		Intent intent = new Intent(context, AnalyticsService.class);
		intent.setAction(ACTION_SEND_ANALYTICS);
		intent.putExtra(SCREEN_NAME, screenName);
		intent.putExtra(EXTRA_PARAM_S, param1_s);
		context.startService(intent);
	}

	public static void sendAnalytics(Context context, String screenName, Integer param1_i) {
		Intent intent = new Intent(context, AnalyticsService.class);
		intent.setAction(ACTION_SEND_ANALYTICS);
		intent.putExtra(SCREEN_NAME, screenName);
		intent.putExtra(EXTRA_PARAM_I, param1_i);
		context.startService(intent);
	}

	public static void sendAnalytics(Context context, String screenName, String param1_s, String param2_l) {
		Intent intent = new Intent(context, AnalyticsService.class);
		intent.setAction(ACTION_SEND_ANALYTICS);
		intent.putExtra(SCREEN_NAME, param1_s);
		intent.putExtra(EXTRA_PARAM_S, "Article Detail Loaded");
		intent.putExtra(EXTRA_PARAM_L, param2_l);
		context.startService(intent);
	}

	/**
	 * The screen and event helpers use a different set of extra keys from the analytics action, so
	 * a handler would have to choose which keys to read by checking the action.
	 */
	public static void sendAnalyticsScreen(Context context, String screen, String actionName, String category) {
		Intent intent = new Intent(context, AnalyticsService.class);
		intent.setAction(ACTION_SEND_ANALYTICS_SCREEN);
		intent.putExtra(EXTRA_PARAM_SCREENNAME, screen);
		intent.putExtra(EXTRA_PARAM_ACTION, screen);
		intent.putExtra(EXTRA_PARAM_CATEGORY, actionName);
		intent.putExtra(EXTRA_PARAM_TAG, category);
		context.startService(intent);
	}

	public static void sendAnalyticsEvent(Context context, String screen, String actionName) {
		Intent intent = new Intent(context, AnalyticsService.class);
		intent.setAction(ACTION_SEND_ANALYTICS_EVENT);
		intent.putExtra(EXTRA_PARAM_SCREENNAME, screen);
		intent.putExtra(EXTRA_PARAM_ACTION, screen);
		intent.putExtra(EXTRA_PARAM_CATEGORY, actionName);
		intent.putExtra(EXTRA_PARAM_TAG, "");
		context.startService(intent);
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public AnalyticsService() {
		super("AnalyticsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// analytics reporting is disabled; requests are ignored
	}

	private void handleSendAnalytycs(String screenName, String param1_s, String param2_tag, Integer param2_i) {
	}
}
