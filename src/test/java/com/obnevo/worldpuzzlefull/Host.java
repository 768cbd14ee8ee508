/*
 * Stands in for Android around Game under Robolectric: the constructor builds and resumes Game,
 * and each input helper ends by idling the main looper, which runs due work and then follow() to
 * mirror activity switches. Touches and keys go to whichever activity is in front, so the settings
 * screen receives them while it shows. Level coordinates become screen pixels through
 * FieldLayout's offset and pixels per unit. screen() renders the UI tree, level sprites, saved
 * progress and sound state as text for assertions and for Play, and clears the record of sounds
 * played.
 */
package com.obnevo.worldpuzzlefull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListAdapter;

import com.angle.AngleObject;
import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.obnevo.worldpuzzlefull.levels.BaseLevel;
import com.obnevo.worldpuzzlefull.levels.Sprite;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.security.Security;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

/**
 * Does the host's part, as Android would: starts Game, hands it touches and keys, starts the
 * activities it asks for and brings it back when they finish. Run inside a Robolectric test.
 */
public class Host {
	public final ActivityController<Game> game;
	/** The last intent Game asked for that no activity of the game answers. */
	public Intent asked;
	/** The activity Game started, while it shows. */
	public ActivityController<? extends Activity> other;

	public Host() {
		// A phone brings the "BC" security provider and a media player that plays any track.
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
		// Every media source reports a 60 000 ms duration with no preparation delay, so music can
		// prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		game = Robolectric.buildActivity(Game.class).setup();
		// Half a second lets Game's start-up posts run before anything reads the screen.
		idle(500);
	}

	public void idle(long millis) {
		// idleFor advances the paused looper's clock and runs everything due by then, so
		// animations and delayed posts move only while an idle runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		// follow() runs after each idle, because a start request or a finishing activity only
		// shows up once Game's code has run.
		follow();
	}

	/** Starts what Game asked to start; brings Game back when that has finished. */
	private void follow() {
		Intent intent = shadowOf(game.get()).getNextStartedActivity();
		// An intent naming a component is built as a real activity here; one without a component,
		// such as a market link, is only recorded in asked.
		if (intent != null && intent.getComponent() != null) {
			// Pause, build the other activity, then stop Game: the order Android uses when another
			// activity takes the screen.
			game.pause();
			other = Robolectric.buildActivity(classOf(intent), intent).setup();
			game.stop();
		} else if (intent != null) {
			asked = intent;
			System.out.println("asked Android for: " + intent.getAction() + " " + intent.getData());
		}
		// When the other activity finishes, Game is restarted and resumed before the other is
		// stopped and destroyed; clearing other sends front() back to Game, and 100 ms lets Game's
		// return work run.
		if (other != null && other.get().isFinishing()) {
			other.pause();
			game.restart().resume();
			other.stop().destroy();
			other = null;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			// The component's class must load from the class path; otherwise an
			// IllegalStateException fails the test.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public Activity front() {
		return other != null ? other.get() : game.get();
	}

	/**
	 * Time of the last ACTION_DOWN, reused by the MOVE and UP events of the same gesture, as
	 * Android does.
	 */
	private long downTime;

	/** One touch event at screen pixels x, y, with no time passing. */
	public void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			downTime = now;
		// Obtained events come from a pool, so each is recycled once dispatched.
		MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
		front().dispatchTouchEvent(event);
		event.recycle();
	}

	/** A tap at screen pixels x, y, then 0.4 s for what it starts. */
	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// Down and up are 50 ms apart; the 400 ms after up covers what the tap starts.
		idle(50);
		touch(MotionEvent.ACTION_UP, x, y);
		idle(400);
	}

	public void drag(float x1, float y1, float x2, float y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		// Five moves 30 ms apart at fifths of the way: dragging x from 100 to 200 moves through
		// 120, 140, 160, 180 and 200.
		for (int i = 1; i <= 5; i++) {
			idle(30);
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
		}
		idle(30);
		touch(MotionEvent.ACTION_UP, x2, y2);
		idle(400);
	}

	public float screenX(float levelX) {
		// With the field at x 100 and 80 px per unit, level x 1.5 maps to 100 + 1.5 * 80 = 220;
		// screenY uses the same scale for rows.
		return Game.mPuzzleUI.mField.x + levelX * Game.mPuzzleUI.mField.mPixelsPerRow;
	}

	public float screenY(float levelY) {
		return Game.mPuzzleUI.mField.y + levelY * Game.mPuzzleUI.mField.mPixelsPerRow;
	}

	/** A tap at a point of the level, in its units. */
	public void ltap(float x, float y) {
		tap(screenX(x), screenY(y));
	}

	public void ldrag(float x1, float y1, float x2, float y2) {
		drag(screenX(x1), screenY(y1), screenX(x2), screenY(y2));
	}

	/** Presses and releases a key, by the name after KEYCODE_ (BACK, MENU, VOLUME_UP...). */
	public void key(String name) {
		// The name is looked up as a KEYCODE_ constant, so "BACK" gives KEYCODE_BACK.
		int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
		// With another activity in front, BACK calls its onBackPressed directly instead of
		// dispatching key events, so the next follow() can see it finishing and bring Game back.
		if (other != null && code == KeyEvent.KEYCODE_BACK) {
			other.get().onBackPressed();
		} else {
			front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		idle(100);
	}

	/** Clicks the preference with this key on the settings screen, as its row would. */
	public void pref(String key) {
		// Valid only while the settings screen is in front, since other is cast to
		// PreferenceActivity.
		PreferenceActivity settings = (PreferenceActivity) other.get();
		ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
		// Rows are searched by key, and each match is clicked with its row position, as a tap on
		// the list row would do.
		for (int i = 0; i < rows.getCount(); i++)
			if (key.equals(((Preference) rows.getItem(i)).getKey()))
				settings.getPreferenceScreen().onItemClick(null, null, i, 0);
		idle(100);
	}

	/** Picks entry n of the list dialog that shows. */
	public void item(int n) {
		// Entries count from 0 in the order the dialog lists them.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(n);
		idle(100);
	}

	/** Presses yes (or ok) or no on the dialog that shows. */
	public void button(String which) {
		// Any word but "no" presses the positive button, so "yes" and "ok" act alike.
		ShadowAlertDialog.getLatestAlertDialog()
				.getButton("no".equals(which) ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
	}

	/** The level shown is marked solved and the Next button has slid in. */
	public boolean won() {
		FieldLayout field = Game.mPuzzleUI.mField;
		// A level counts as solved when Game's private preferences hold 1 under the first three
		// numbers of its level_info row joined by commas, such as "0,19,0" for index 0; Next at y
		// 0 means it has slid fully in.
		int[] info = field.level_info[field.mCurrentLevelId];
		return game.get().getPreferences(Context.MODE_PRIVATE).getInt(info[0] + "," + info[1] + "," + info[2], 0) == 1
				&& Game.mPuzzleUI.btnNext.y == 0;
	}

	/** Presses Start on the start prompt, then loads the level at this index of the level list. */
	public BaseLevel open(int index) {
		// (400, 225) is the Start button of the start prompt; loadLevel then jumps straight to the
		// index.
		tap(400, 225);
		Game.mPuzzleUI.mField.loadLevel(index);
		idle(100);
		return level();
	}

	public static BaseLevel level() {
		return Game.mPuzzleUI.mField.mActualLevel;
	}

	public long lastVibration() {
		// Length in ms of the last vibration on the shadow vibrator; it stays 0 while nothing has
		// vibrated.
		return shadowOf((Vibrator) game.get().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	/** Runs one command of Play's input. */
	public void run(String command) {
		// Trimming and splitting on runs of whitespace turns a blank command into one empty word,
		// which the "" case skips.
		String[] w = command.trim().split("\\s+");
		switch (w[0]) {
		case "tap": tap(f(w[1]), f(w[2])); break;
		case "drag": drag(f(w[1]), f(w[2]), f(w[3]), f(w[4])); break;
		case "ltap": ltap(f(w[1]), f(w[2])); break;
		case "ldrag": ldrag(f(w[1]), f(w[2]), f(w[3]), f(w[4])); break;
		case "key": key(w[1]); break;
		// Seconds become milliseconds: "wait 1.5" idles 1500 ms.
		case "wait": idle((long) (f(w[1]) * 1000)); break;
		case "pref": pref(w[1]); break;
		case "item": item(Integer.parseInt(w[1])); break;
		case "button": button(w[1]); break;
		case "show": System.out.print(screen()); break;
		case "": break;
		// An unknown command throws, ending Play's run.
		default: throw new IllegalArgumentException("unknown command: " + command);
		}
	}

	private static float f(String s) {
		return Float.parseFloat(s);
	}

	/** What the screen holds, as text. */
	public String screen() {
		StringBuilder s = new StringBuilder();
		// Once Game is finishing, nothing else is reported.
		if (game.get().isFinishing())
			return s.append("the game has ended\n").toString();
		s.append("screen ").append(AngleSurfaceView.roWidth).append('x').append(AngleSurfaceView.roHeight).append('\n');
		// With the settings screen in front only its rows and dialog are listed; otherwise the
		// puzzle screen's children are walked recursively.
		if (other != null)
			settings(s, (PreferenceActivity) other.get());
		else
			for (AngleObject o : Game.mPuzzleUI.mChilds)
				object(s, o, "  ");
		// The start prompt is appended only while it shows and Game is in front.
		if (other == null && ToolWait.mInstance.isVisible())
			object(s, ToolWait.mInstance, "  ");
		FieldLayout field = Game.mPuzzleUI.mField;
		BaseLevel level = field.mActualLevel;
		if (other == null && level != null) {
			s.append(String.format("level: index %d, number %d, type %d, %s; field at (%.0f, %.0f), %.1f px per unit\n",
					field.mCurrentLevelId, level.mNumber, level.mType, level.getClass().getSimpleName(), field.x, field.y,
					field.mPixelsPerRow));
			for (Sprite sp : level.mSpriteCache)
				if (sp != null)
					s.append("    ").append(sprite(sp)).append('\n');
		}
		// A TreeMap sorts the keys, so solved marks print in a stable order; keys holding a comma
		// are the solved marks, and current_level is shown separately.
		Map<String, ?> prefs = new TreeMap<String, Object>(game.get().getPreferences(Context.MODE_PRIVATE).getAll());
		s.append("solved:");
		for (String key : prefs.keySet())
			if (key.contains(","))
				s.append(' ').append(key);
		s.append("\ncurrent_level: ").append(prefs.get("current_level")).append('\n');
		s.append("music: ").append(FieldLayout.mMusic != null && FieldLayout.mMusic.isPlaying() ? "playing" : "off");
		for (String sound : new String[] { "ouch", "evilaff" })
			if (played(sound))
				s.append(", played ").append(sound);
		// Clearing the played record makes played() report only sounds since this call, so each
		// screen() starts a fresh window.
		shadowOf(FieldLayout.mSoundPool).clearPlayed();
		return s.append('\n').toString();
	}

	/** Whether the raw sound of this name was played since the last screen(). */
	public boolean played(String sound) {
		// The raw resource id is found by name in the app's package, then checked against the
		// shadow SoundPool's record of played resources.
		int id = game.get().getResources().getIdentifier(sound, "raw", game.get().getPackageName());
		return shadowOf(FieldLayout.mSoundPool).wasResourcePlayed(id);
	}

	private static void object(StringBuilder s, AngleObject o, String indent) {
		// Levels are skipped here; screen() lists them through their sprites instead.
		if (o instanceof BaseLevel)
			return;
		s.append(indent).append(o.getClass().getSimpleName());
		if (o instanceof ScreenObject) {
			ScreenObject so = (ScreenObject) o;
			if (!so.isVisible())
				s.append(" hidden");
			s.append(String.format(" at (%.0f, %.0f) size %.0fx%.0f", so.x, so.y, so.getWidth(), so.getHeight()));
		}
		if (o instanceof SButton)
			s.append(" id ").append(((SButton) o).id);
		// Walks from the object's class up to, but not including, AngleObject, printing every
		// non-null AngleString field with newlines shown as \n, so each object stays on one line.
		for (Class<?> c = o.getClass(); c != AngleObject.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getType() == AngleString.class) {
					// Private fields must be opened before reflection can read them.
					f.setAccessible(true);
					try {
						AngleString text = (AngleString) f.get(o);
						if (text != null)
							s.append(" \"").append(text.mString.replace("\n", "\\n")).append('"');
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
		s.append('\n');
		for (AngleObject child : o.mChilds)
			object(s, child, indent + "  ");
	}

	private static String sprite(Sprite sp) {
		StringBuilder s = new StringBuilder(sp.getClass().getSimpleName()).append(' ').append(sp.name)
				.append(String.format(" id %d frame %d at (%.2f, %.2f) size %.2fx%.2f", sp.id, sp.frame, sp.x, sp.y,
						sp.w * sp.scale, sp.h * sp.scale));
		// Appends every int field of Sprite's subclasses by name, so puzzle state such as color or
		// solve shows beside position and size.
		for (Class<?> c = sp.getClass(); c != Sprite.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getType() == int.class) {
					f.setAccessible(true);
					try {
						s.append(' ').append(f.getName()).append(' ').append(f.getInt(sp));
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
		return s.toString();
	}

	private static void settings(StringBuilder s, PreferenceActivity settings) {
		s.append("settings screen:\n");
		ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			Preference p = (Preference) rows.getItem(i);
			s.append("  ").append(p.getKey()).append(" \"").append(p.getTitle()).append('"');
			// Checkbox rows show on or off, and disabled rows, such as the level list before any
			// level is solved, are marked.
			if (p instanceof android.preference.CheckBoxPreference)
				s.append(((android.preference.CheckBoxPreference) p).isChecked() ? " on" : " off");
			if (!p.isEnabled())
				s.append(" disabled");
			s.append('\n');
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			ShadowAlertDialog d = shadowOf(dialog);
			s.append("  dialog: \"").append(d.getTitle()).append("\" \"").append(d.getMessage()).append('"');
			// Items are read only for a list dialog; a plain message dialog has no list view.
			CharSequence[] items = dialog.getListView() == null ? null : d.getItems();
			for (int i = 0; items != null && i < items.length; i++)
				s.append(" [").append(i).append("] ").append(items[i]);
			s.append('\n');
		}
	}
}
