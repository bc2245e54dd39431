/*
 * Exposes Localytics calls to React Native under the name "RNLocalytics" and forwards host resume
 * and pause to Localytics. Nothing reaches the SDK until setEnabled(true) has integrated it; after
 * that the mEnabled flag stays true and setEnabled only switches opt-out on or off. tagEvent turns
 * the JavaScript event's attribute map into string values before tagging.
 */
package com.solreno.wdt.localytics;

import android.app.Activity;
import android.util.Log;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.localytics.androidx.Localytics;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class RNLocalyticsModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

	private static final String EVENT_NAME = "eventName";
	private static final String ATTRIBUTES = "attributes";

	/**
	 * False until the first setEnabled(true); every SDK call in this class is skipped while it is
	 * false.
	 */
	private boolean mEnabled = false;

	public RNLocalyticsModule(ReactApplicationContext reactContext) {
		super(reactContext);
		reactContext.addLifecycleEventListener(this);
	}

	@Override
	public String getName() {
		// React Native exposes the module to JavaScript under this name.
		return "RNLocalytics";
	}

	@ReactMethod
	public void setCustomDimension(Integer dimension, String value) {
		if (mEnabled) {
			Localytics.setCustomDimension(dimension, value);
		}
	}

	@ReactMethod
	public void setCustomerId(String customerId) {
		if (mEnabled) {
			Localytics.setCustomerId(customerId);
		}
	}

	@ReactMethod
	public void setEnabled(Boolean enabled) {
		// The first true integrates the SDK once. A false before that does nothing at all. After
		// it, false opts out and true opts back in, without integrating again.
		if (enabled && !mEnabled) {
			Localytics.integrate(this.getReactApplicationContext());
			mEnabled = true;
		}
		if (mEnabled) {
			Localytics.setOptedOut(!enabled);
		}
	}

	@ReactMethod
	public void tagEvent(ReadableMap eventMap) {
		if (mEnabled) {
			// The event map must hold an "attributes" map; if it is missing, requireNonNull throws
			// a NullPointerException.
			Map<String, Object> untypedAttributes = Objects.requireNonNull(eventMap.getMap(ATTRIBUTES)).toHashMap();
			Map<String, String> attributes = new HashMap<>();
			for (String untypedKey : untypedAttributes.keySet()) {
				// Each value becomes text through String.valueOf: a JavaScript number 3 arrives as
				// a Double and becomes "3.0", and a null value becomes "null".
				attributes.put(untypedKey, String.valueOf(untypedAttributes.get(untypedKey)));
			}
			Log.d("In Keystone Localytics ", "EVENT_NAME: " + eventMap.getString(EVENT_NAME) + " - params: " + attributes);
			Localytics.tagEvent(eventMap.getString(EVENT_NAME), attributes);
		}
	}

	@Override
	public void onHostResume() {
		Activity activity = this.getReactApplicationContext().getCurrentActivity();
		// Lifecycle calls are skipped before integration or when no activity is current.
		if (activity != null && mEnabled) {
			Localytics.onActivityResume(activity);
		}
	}

	@Override
	public void onHostPause() {
		Activity activity = this.getReactApplicationContext().getCurrentActivity();
		if (activity != null && mEnabled) {
			Localytics.onActivityPause(activity);
		}
	}

	@Override
	public void onHostDestroy() {

	}
}
