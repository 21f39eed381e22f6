/*
 * Runs the single settings window, a floating self-themed page, and links it to stored
 * preferences. Static getters read GlDrawHelper preferences, with fallbacks when nothing is
 * stored. The page posts text messages that handleMessage parses; a changed value is saved and
 * then passed to the host's SettingsListener. Closing clears the static instance, so the next
 * getInstance builds a fresh window. The scale slider is converted both ways through
 * sliderFromScale and scaleFromSlider.
 */
package com.garsanix.vr_desktop.Applications;

import app.gecko.helpers.GlDrawHelper;

import android.content.Context;

import app.vr.VrOverlay;
import app.browser.delegates.ComponentProvider;
import app.httpserver.ResourceRequestHandler;

import com.garsanix.GeckoView.MyGeckoView;

public class SettingsApplication extends SelfThemedApplication {
	public static final String settingsPage = ResourceRequestHandler.assetUrl("apps/settings/index.html");
	public static SettingsApplication instance;
	public VrOverlay hostContext;

	public static boolean isStereo() {
		return GlDrawHelper.getBooleanPref("Settings_Stereo", false);
	}
	public static float getIPD() {
		return GlDrawHelper.prefs.getFloat("Settings_IPD", 0f);
	}
	public static float getScale() {
		return GlDrawHelper.prefs.getFloat("Settings_Scale", 0f);
	}
	public static boolean isVrLookingAround() {
		return GlDrawHelper.getBooleanPref("Settings_VR_LookingAround", true);
	}
	public static boolean isDesktopLookingAround() {
		return GlDrawHelper.getBooleanPref("Settings_DESKTOP_LookingAround", false);
	}
	public static int getRemoteCursorPort() {
		// Falls back to port 12024 when nothing is stored.
		return GlDrawHelper.prefs.getInt("Settings_Remote_Cursor_TCP_Port", 12024);
	}

	/**
	 * Reuses the live window until closing clears instance.
	 */
	public static SettingsApplication getInstance(VrOverlay context) {
		if(instance == null) {
			instance = new SettingsApplication(context);
		}
		return instance;
	}

	public SettingsApplication(VrOverlay context) {
		hostContext = context;

		// The launch size follows the global display density; for example, density 2 gives a
		// 1000x600 window.
		float scale = 1.0f * MyGeckoView.getGlobalDisplayDensity();
		LaunchParams params = new LaunchParams(settingsPage, context);
		params.width = (int) (500 * scale);
		params.height = (int) (300 * scale);
		params.floating = true;
		params.themeName = "settingsTheme";
		// Anchors start off, and with hideOnClose false, close releases the window instead of
		// hiding it.
		params.visible = false;
		params.hideOnClose = false;

		initialize(params);
		framedWindow.interactive = false;

		windowListener = new FramedWindowApplication.WindowListener() {
			@Override
			public boolean canClose(ComponentProvider application) {
				// Clearing instance here and returning false makes close() release the window, so
				// getInstance later builds a new one.
				instance = null;
				return false;
			}

			@Override
			public void onClosed(ComponentProvider application) {
				instance = null;
			}
		};

		MyGeckoView settingsView = framedWindow.geckoView;
		// Routes the page's messages to handleMessage, together with the view captured here.
		MyGeckoView.MessageListener settingsListener = (message) -> {
			return handleMessage(settingsView, message);
		};
		settingsView.messageListeners.add(settingsListener);
	}

	public boolean handleMessage(MyGeckoView settingsView, String message) {
		SettingsListener l = hostContext.settings;

		// When the page starts, the stored values are pushed into it; Scale is sent as a slider
		// position computed from the current global density, not from the stored Settings_Scale.
		if (message.startsWith("Settings started")) {
			settingsView.evaluateJs("updateSetting('VR: " + isStereo() + "')");
			settingsView.evaluateJs("updateSetting('IPD: " + getIPD() + "')");
			settingsView.evaluateJs("updateSetting('Scale: " + sliderFromScale(MyGeckoView.getGlobalDisplayDensity()) + "')");
			settingsView.evaluateJs("updateSetting('VRLookingAround: " + isVrLookingAround() + "')");
			settingsView.evaluateJs("updateSetting('DesktopLookingAround: " + isDesktopLookingAround() + "')");
			settingsView.evaluateJs("updateSetting('Show settings')");
		} else if (message.startsWith("VR: ")) {
			int idx = message.indexOf(":");
			// The value starts two characters after the colon. parseBoolean returns false for
			// anything except "true" in any letter case. The value is saved and the listener
			// called only when it differs from the stored one.
			boolean stereo = Boolean.parseBoolean(message.substring(idx + 2));
			if (isStereo() != stereo) {
				GlDrawHelper.saveBoolean("Settings_Stereo", stereo);
				if (l != null) l.onStereoChanged(stereo);
			}
		} else if (message.startsWith("IPD: ")) {
			int idx = message.indexOf(":");
			// A malformed number makes Float.parseFloat throw NumberFormatException out of
			// handleMessage.
			float ipd = Float.parseFloat(message.substring(idx + 2));
			if (getIPD() != ipd) {
				GlDrawHelper.saveFloat("Settings_IPD", ipd);
				if (l != null) l.onIpdChanged(ipd);
			}
		} else if (message.startsWith("VRLookingAround: ")) {
			int idx = message.indexOf(":");
			boolean lookAround = Boolean.parseBoolean(message.substring(idx + 2));
			if (isVrLookingAround() != lookAround) {
				GlDrawHelper.saveBoolean("Settings_VR_LookingAround", lookAround);
				if (l != null) l.onVrLookingAroundChanged(lookAround);
			}
		} else if (message.startsWith("DesktopLookingAround: ")) {
			int idx = message.indexOf(":");
			boolean lookAround = Boolean.parseBoolean(message.substring(idx + 2));
			if (isDesktopLookingAround() != lookAround) {
				GlDrawHelper.saveBoolean("Settings_DESKTOP_LookingAround", lookAround);
				if (l != null) l.onDesktopLookingAroundChanged(lookAround);
			}
		} else if (message.startsWith("Scale: ")) {
			int idx = message.indexOf(":");
			float sliderScale = Float.parseFloat(message.substring(idx + 2));
			// The slider position is turned into a scale before it is compared with the stored
			// Settings_Scale.
			float scale = scaleFromSlider(hostContext.activity, sliderScale);
			if (getScale() != scale) {
				GlDrawHelper.saveFloat("Settings_Scale", scale);
				if (l != null) l.onDensityChanged(scale);
			}
		} else
			return false;
		return true;
	}

	/**
	 * Reverses scaleFromSlider; for example, density 2 gives a range of 0.7 to 1.4, so a scale of
	 * 1.05 maps to 0.5.
	 */
	public final float sliderFromScale(float scale) {
		float displayScale = hostContext.activity.getResources().getDisplayMetrics().density;
		float minScale = 0.7f;
		float maxScale = minScale * displayScale;
		// Without the clamp, density 1 would make the range zero and the division fail; with it,
		// the range becomes 0.7 to 1.0.
		if (maxScale < 1.0f) {
			maxScale = 1.0f;
		}
		return (scale - minScale) / (maxScale - minScale);
	}

	public static float scaleFromSlider(Context context, float slider) {
		float displayScale = context.getResources().getDisplayMetrics().density;
		float minScale = 0.7f;
		float maxScale = minScale * displayScale;
		if (maxScale < 1.0f) {
			maxScale = 1.0f;
		}
		// For example, density 2 and slider 0.5 give 0.7 + 0.5 × 0.7 = 1.05.
		return minScale + (slider * (maxScale - minScale));

	}

	/**
	 * Receives each setting change after it is saved; the host exposes it as hostContext.settings,
	 * which handleMessage allows to be null.
	 */
	public interface SettingsListener {
		void onDensityChanged(float density);
		void onIpdChanged(float ipd);
		void onStereoChanged(boolean stereo);
		void onVrLookingAroundChanged(boolean vrLookingAround);
		void onDesktopLookingAroundChanged(boolean desktopLookingAround);
	}
}
