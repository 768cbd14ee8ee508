/*
 * Sets up the activity in order: the shared statics that other classes read, the OpenGL surface,
 * the font and the UI textures, PuzzleUI as the surface's UI, and the splash screen. Only after
 * all of that is the game marked ready. It also offers helpers for the language, a device id
 * derived from ANDROID_ID, vibration gated by Settings.USE_VIBRO and a network check.
 */
package com.obnevo.worldpuzzlefull;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.FrameLayout;

import com.angle.AngleActivity;
import com.angle.AngleFont;
import com.angle.AngleSurfaceView;
import com.angle.AngleTexture;

import java.util.Locale;
import java.util.UUID;

/**
 * The game's activity: one surface with PuzzleUI on it, the main menu shown over the field at
 * start.
 */
public class Game extends AngleActivity {
	public static final String TAG = "WorldPuzzle";
	public static final boolean USE_BLACKBERRY = false;
	/** The initialisation vector of DBUtil's AES. */
	public static final byte[] IV = { 23, 5, 88, 61, 14, 97, 3, 42, 76, 9, 55, 31, 120, 66, 2, 49 };

	public static Game Instance;
	public static Resources r;
	public static PuzzleUI mPuzzleUI;
	public static SplashScreen mSplash;
	public static AngleFont mainFont;
	public static AngleTexture mUITexture;
	public static AngleTexture mUITexture2_1;
	public static boolean Ready;
	public static boolean hasLowres;
	/** Set when the settings screen is opened, so that its choices are read on return. */
	public static boolean mSettingsRun;
	public static int mVersion;
	public static String mVersionName;
	public static String lang;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Instance and r are set first because other classes, such as FieldLayout and the screens
		// that label their buttons, read them through these statics.
		Instance = this;
		r = getResources();
		lang = Locale.getDefault().getLanguage();
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			mVersion = info.versionCode;
			mVersionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		setContentView(R.layout.main);
		mGLSurfaceView = new AngleSurfaceView(this);
		((FrameLayout) findViewById(R.id.AngleArea)).addView(mGLSurfaceView);
		// About, Catalog and Dialog build their texts from Game.mainFont, so the font must exist
		// before any of them is made.
		mainFont = new AngleFont(40);
		mUITexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.ui);
		mUITexture2_1 = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.ui2_1);
		mPuzzleUI = new PuzzleUI(mGLSurfaceView, this);
		setUI(mPuzzleUI);
		mSplash = new SplashScreen(mGLSurfaceView, this);
		Settings.initSettingsListener(this);
		Ready = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Settings are read again only after the settings screen was opened, as mSettingsRun
		// flags.
		if (mSettingsRun) {
			mSettingsRun = false;
			Settings.initSettingsListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		Ready = false;
		mPuzzleUI.destroy();
		super.onDestroy();
	}

	public static boolean isRu() {
		return "ru".equals(lang);
	}

	public static String DeviceID() {
		String id = android.provider.Settings.Secure.getString(Instance.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		// The id, or the text "null" when there is none, is turned into a name-based UUID, and its
		// upper 64 bits are returned as a signed decimal string.
		return "" + UUID.nameUUIDFromBytes(("" + id).getBytes()).getMostSignificantBits();
	}

	public static void vibrate(long milliseconds) {
		if (Settings.USE_VIBRO)
			((Vibrator) Instance.getSystemService(VIBRATOR_SERVICE)).vibrate(milliseconds);
	}

	public boolean isOnline() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, and that counts as offline.
		return info != null && info.isConnected();
	}
}
