/*
 * Builds one button for each puzzle type found in the level list, labelled with how many of that
 * type's levels are solved out of how many exist. A press closes the list and loads a level of
 * that type through FieldLayout.loadLevel. Solved state is read from preferences under keys
 * "number,type,seed", which FieldLayout.loadNextLevel sets to 1 on a win.
 */
package com.obnevo.worldpuzzlefull;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import com.angle.AngleObject;
import com.angle.AngleSurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * The list of puzzle types: a row for each type in the level list with its solved and total
 * count. A row closes the list and loads that type's first unsolved level.
 */
public class Catalog extends ScreenObject implements IPressButton {

	public Catalog(AngleSurfaceView view, Context context) {
	}

	@Override
	public void added() {
		// Rows from an earlier showing are removed, so each showing rebuilds them with fresh
		// counts.
		for (AngleObject row : mChilds)
			removeObject(row);
		setBounds(0, 0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);
		int[][] levels = Game.mPuzzleUI.mField.level_info;
		SharedPreferences prefs = Game.Instance.getPreferences(Activity.MODE_PRIVATE);
		String[] names = Game.r.getStringArray(R.array.level_names);
		ArrayList<Integer> types = new ArrayList<Integer>();
		for (int[] info : levels)
			if (!types.contains(info[1]))
				types.add(info[1]);
		// The height is split into one slot more than there are types, and row i starts at (i +
		// 0.5) slots; with 3 types and a height of 480, slots are 120 and rows start at 60, 180
		// and 300.
		float rowHeight = AngleSurfaceView.roHeight / (types.size() + 1f);
		for (int i = 0; i < types.size(); i++) {
			int type = types.get(i), solved = 0, total = 0;
			for (int[] info : levels)
				if (info[1] == type) {
					total++;
					solved += prefs.getInt(info[0] + "," + info[1] + "," + info[2], 0);
				}
			SButton row = new SButton(0, type, names[type] + "  " + Game.r.getString(R.string.cat_solved) + " " + solved
					+ " " + Game.r.getString(R.string.cat_total) + " " + total, this, true, 0, 1, Game.mainFont, false);
			row.setPosition(AngleSurfaceView.roWidth / 2f - row.getWidth() / 2, rowHeight * (i + 0.5f));
			addObject(row);
		}
	}

	@Override
	public void itemPressed(int type, SButton button) {
		getParent().removeObject(this);
		FieldLayout field = Game.mPuzzleUI.mField;
		SharedPreferences prefs = Game.Instance.getPreferences(Activity.MODE_PRIVATE);
		// Picks the type's first unsolved level, and falls back to the type's first level when all
		// of them are solved.
		int level = -1;
		for (int i = 0; i < field.level_info.length; i++) {
			int[] info = field.level_info[i];
			if (info[1] != type)
				continue;
			if (level < 0)
				level = i;
			if (prefs.getInt(info[0] + "," + info[1] + "," + info[2], 0) == 0) {
				level = i;
				break;
			}
		}
		field.loadLevel(level);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		return true;
	}

	@Override
	public void draw(GL10 gl) {
		doDraw = false;
		super.draw(gl);
	}
}
