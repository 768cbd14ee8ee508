/*
 * A preference screen built from the preferences resource that also handles three action entries:
 * RESET asks for confirmation in dialog 100, while SAVE and LOAD call DBUtil. Confirming the reset
 * removes the stored entry for each level DBUtil lists. It then sets force_load and current_level
 * to 0 and closes the activity. A force_load of 0 is what Settings.initSettingsListener reads to
 * load level 0. Dialog 101 shows the title and message set by showOldDialog.
 */
package com.obnevo.worldpuzzlefull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import java.io.File;

public class SettingsActivity extends PreferenceActivity {

	private String dialogTitle;
	private String dialogMessage;
	public static SettingsActivity Instance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Static handle used by the reset dialog's listener to finish this activity.
		Instance = this;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
		if ("RESET".equals(preference.getKey()))
			showDialog(100);
		else if ("SAVE".equals(preference.getKey()))
			DBUtil.saveState();
		else if ("LOAD".equals(preference.getKey()))
			DBUtil.loadState();
		return super.onPreferenceTreeClick(screen, preference);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Resources r = this.getResources();
		switch(id) {
		case 100:
			dialog = new AlertDialog.Builder(SettingsActivity.this)
	        .setTitle(Game.r.getString(R.string.warning))
	        .setMessage(Game.r.getString(R.string.reset_text_info))
	        .setPositiveButton(r.getString(R.string.yes), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {

	        SharedPreferences p = Game.Instance.getPreferences(MODE_PRIVATE);
	        String[] levels = DBUtil.getLevels();
	        int[][] level_info = new int[levels.length][3];
	        int i = 0;
	        for(String level:levels)
	        {
	        	// Each listed level is a comma-separated string of three integers; the removed key
	        	// is rebuilt from the parsed numbers, so an entry "02,5,1" removes key "2,5,1".
	        	String[] li = level.split(",");
	        	level_info[i++] = new int[]{Integer.parseInt(li[0]),Integer.parseInt(li[1]),Integer.parseInt(li[2])}; 
	        }
	        SharedPreferences.Editor e = p.edit();
	        for(int[] linf: level_info)
	        {
	        	e.remove(linf[0]+","+linf[1]+","+linf[2]);
	        }
	        e.putInt("force_load", 0);
	        e.putInt("current_level", 0);
	        e.commit();
	        SettingsActivity.Instance.finish();

	         }
        	 }).setNegativeButton(r.getString(R.string.no), new DialogInterface.OnClickListener() {
        		 public void onClick(DialogInterface dialog, int whichButton) {
        		 }
        	 }).create();
			break;
		case 101:
			dialog = new AlertDialog.Builder(SettingsActivity.this)
			.setTitle(dialogTitle).setMessage(dialogMessage)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
		break;
		}
		return dialog;
	}
	
	protected void showOldDialog(int id, String title, String message)
	{
		// Removing the dialog first makes onCreateDialog run again, since a dialog already created
		// is otherwise reused with its old title and message.
		this.removeDialog(id);
		dialogTitle = title;
		dialogMessage = message;
		this.showDialog(id);
	}
	
	void DeleteRecursive(File fileOrDirectory) {
	    // Children are deleted before the directory itself, because a non-empty directory cannot
	    // be deleted.
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            DeleteRecursive(child);

	    fileOrDirectory.delete();
	}
}
