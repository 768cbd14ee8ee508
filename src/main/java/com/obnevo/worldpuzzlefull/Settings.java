/*
 * Static flags loaded from the app's default shared preferences, with vibration, sound and hidden
 * buttons on by default. initSettingsListener reloads them and starts or stops music to match the
 * sound flag. Any exception from that music call is ignored. If a force_load level index was
 * stored, it clears that index and loads the level into the puzzle field.
 */
package com.obnevo.worldpuzzlefull;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
	public static boolean USE_VIBRO;
	public static boolean USE_SOUND;
	public static boolean USE_OLD_ADD;
	public static boolean HIDE_BUTTONS;
	
	
	public static void initSettingsListener(Context c)
	{
		boolean oldUseSound = Settings.USE_SOUND;
		SharedPreferences csp = c.getSharedPreferences(c.getPackageName() + "_preferences",0);
		Settings.USE_VIBRO = csp.getBoolean("USE_VIBRO", true);
		Settings.USE_SOUND = csp.getBoolean("USE_SOUND", true);
		Settings.USE_OLD_ADD = csp.getBoolean("USE_OLD_ADD", false);
		Settings.HIDE_BUTTONS = csp.getBoolean("HIDE_BUTTONS", true);
		try{
			if(!Settings.USE_SOUND)
				Game.mPuzzleUI.mField.stopMusic();
			else
				Game.mPuzzleUI.mField.fastplayRandomMusic();
		}catch (Exception e) {
			
		}
		if(Game.Instance!=null)
		{
			SharedPreferences p = Game.Instance.getPreferences(Context.MODE_PRIVATE);
			int level = p.getInt("force_load", -1);
			// The stored level is honoured only once a level is already loaded; otherwise the
			// request stays stored for a later call.
			if(level>-1)
			if(Game.mPuzzleUI.mField.mActualLevel !=null)
			{
				SharedPreferences.Editor e = p.edit();
				e.putInt("force_load", -1);
				e.commit();
				Game.mPuzzleUI.mField.mCurrentLevelId = level;
				Game.mPuzzleUI.mField.loadLevel(Game.mPuzzleUI.mField.getLevel(level));
			}
		}
	}
}
