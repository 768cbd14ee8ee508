/*
 * Fills a settings list with the completed levels and, when one is picked, records it for the game
 * to load. init parses each DBUtil level string into three numbers and keeps those marked done in
 * the activity preferences. Choosing one stores its first number under force_load, closes the
 * settings screen and rebuilds the list.
 */
package com.obnevo.worldpuzzlefull;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;

public class LevelsListPreference extends ListPreference {


	public LevelsListPreference(Context context){
		super(context);
		init();
	}
	
	public LevelsListPreference(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}
	
	private void init(){
		if (Game.Instance != null){
			SharedPreferences settings = Game.Instance.getPreferences(Activity.MODE_PRIVATE);
			ArrayList<String> labels = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			String[] levels = DBUtil.getLevels();
			int[][] level_info = new int[levels.length][3];
			int idx = 0;
			
			for (String l: levels){
				String[] s = l.split(",");
				// Each string needs at least three comma-separated integers; for example "12,3,0"
				// gives {12,3,0}.
				level_info[idx++] = new int[]{Integer.parseInt(s[0]),Integer.parseInt(s[1]),Integer.parseInt(s[2])};
			}
			
			try {
				for (int i=0; i < level_info.length; i++){
					int[] linf = level_info[i];
					// The done flag's key is the same three numbers joined again, here "12,3,0"; a
					// missing key reads as 0, which means not done.
					int level_done = settings.getInt(linf[0] + "," + linf[1] + "," + linf[2], 0);
					if (level_done == 1){
						// For {12,3,0} the label is element 3 of level_names plus " (1)", and the
						// value is "12".
						labels.add(Game.r.getStringArray(R.array.level_names)[linf[1]] +" ("+ (linf[2]+1) +")");
						values.add(""+linf[0]);
					}
				}
			}
			catch(Resources.NotFoundException e){

			}
			
			if (labels.size() > 0) {
				CharSequence[] entries = new CharSequence[labels.size()];
				CharSequence[] entryValues = new CharSequence[values.size()];
				for (int i = 0; i < labels.size(); i++) {
					entries[i] = labels.get(i);
					entryValues[i] = values.get(i);
				}
				setEntries(entries);
				setEntryValues(entryValues);
				setEnabled(true);
			}
			else{
				// With no completed level the preference is disabled rather than showing an empty
				// list.
				setEnabled(false);
			}
		}
	}
	
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return 0;
	}
	

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		if(Game.Instance!=null)
		{
			if(positiveResult && getValue()!=null)
			{
				SharedPreferences settings = Game.Instance.getPreferences(Activity.MODE_PRIVATE);
				SharedPreferences.Editor edit = settings.edit();
				edit.putInt("force_load", Integer.parseInt(getValue()));
				edit.commit();
				SettingsActivity.Instance.finish();
				init();
			}
		}		
	}
	
	private void updatePreference(int newVal)
	{
	}
}
