/*
 * Serves as the game's shared storage and network helper. It covers a private SQLite database with
 * a parameters table of named values, text assets that are read once and cached, copying of level
 * files and zip archives to external storage, encrypted save files, and HTTP requests to one
 * server endpoint. Most network helpers go through postLocation, which appends key=value pairs to
 * a base URL, posts it, and retries once against a backup host when an exception is thrown. The
 * instance methods need the constructor to have opened the database first. The static members read
 * Game.Instance, so it must already be set.
 */
package com.obnevo.worldpuzzlefull;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ParseException;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.obnevo.worldpuzzlefull.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DBUtil {
	/**
	 * Opened once in the constructor and used by every parameter method; close() releases it.
	 */
	SQLiteDatabase myDB;
	private Context mContext;
	protected static String mDbPath;
	/**
	 * This is a path under the external storage root, and it is shared by copyBins, cleanBin,
	 * downloadFile, processZip and saveProperties.
	 */
	public static String mBinPath = "/Android/data/com.example.myworldpuzzlefull/levels/";
	public static String mBasePath = "/Android/data/com.example.myworldpuzzlefull/";
	/**
	 * The base URL ends with '?', so postLocation can append "key=value&" pairs to it directly.
	 */
	public static String mDownloadURL = "http://www.puzzle-server.example/wpuzzle.aspx?";
	/**
	 * Appended to every report that postError builds; it is assigned outside this class.
	 */
	public static String mLastErrInfo = "";
	/**
	 * A running total of the characters received by postLocation and the bytes received by the
	 * download helpers. traffic() formats it.
	 */
	public static long totalDownloaded = 0;
	/**
	 * Set by checkUpdates from the parameters row named version. It stays 0 when that row or the
	 * table is missing.
	 */
	public int dbVersion;

	/**
	 * Each map holds one initialised Cipher per key string, so the costly getInstance/init step
	 * runs only on the first call with that key.
	 */
	static HashMap<String, Cipher> htEncryptKeys = new HashMap<String, Cipher>();
	static HashMap<String, Cipher> htDecryptKeys = new HashMap<String, Cipher>();

	/**
	 * open must run before checkUpdates, because checkUpdates queries myDB straight away.
	 */
	public DBUtil(Context cnt) {
		mContext = cnt;
		myDB = open("wpuzzle.db");
		checkUpdates();
	}

	private static String levels[] = null;

	/**
	 * Reads levels.txt once and keeps only its non-empty lines, one array element per line. For
	 * example "a\n\nb" gives ["a","b"]. A file with no non-empty lines gives [""]. On IOException
	 * it returns null and leaves the cache null, so the next call tries again.
	 */
	public static String[] getLevels() {
		try {
			if (levels == null) {
				AssetManager am = Game.Instance.getAssets();
				BufferedReader br = new BufferedReader(new InputStreamReader(am.open("levels.txt")));
				String ret = "";
				while (true) {
					String word = br.readLine();
					if (word == null)
						break;
					if (word.length() > 0)
						ret += word + "\n";
				}
				br.close();
				levels = ret.split("\n");
			}
			return levels;
		} catch (IOException e) {
			System.err.println("Failed to open asset txt file");
			e.printStackTrace();
			return null;
		}
	}

	static String mSudokuCache[] = null;

	/**
	 * Loads sudoku.txt in full on the first call, decoded with the platform default charset, and
	 * splits it on '\n'. Line num (counting from 0) is one puzzle. An index at or past the number
	 * of lines gives null.
	 */
	public static String readSudoku(int num) {
		try {
			if (mSudokuCache == null) {
				InputStream is = Game.Instance.getAssets().open("sudoku.txt");
				ByteArrayOutputStream x = new ByteArrayOutputStream();
				byte[] bytes = new byte[2048];
				while (true) {
					int numRead = is.read(bytes);
					if (numRead < 0)
						break;
					x.write(bytes, 0, numRead);
				}
				is.close();
				mSudokuCache = x.toString().split("\n");
				return (mSudokuCache == null || num >= mSudokuCache.length) ? null : mSudokuCache[num];
			} else
				return (num >= mSudokuCache.length) ? null : mSudokuCache[num];
		} catch (IOException e) {
			System.err.println("Failed to open sudoku asset txt file");
			e.printStackTrace();
			return null;
		}
	}

	static String mQGameCache[] = null;

	public static String[] readQgame(int num) {
		try {
			if (mQGameCache == null) {
				InputStream is = Game.Instance.getAssets().open("qgame.txt");
				ByteArrayOutputStream x = new ByteArrayOutputStream();
				byte[] bytes = new byte[2048];
				while (true) {
					int numRead = is.read(bytes);
					if (numRead < 0)
						break;
					x.write(bytes, 0, numRead);
				}
				is.close();
				mQGameCache = x.toString().split("\n");
				if (mQGameCache == null)
					return null;
				return (num >= mQGameCache.length / 2) ? null
						: new String[] { mQGameCache[num * 2], mQGameCache[num * 2 + 1] };
			} else
				return (num >= mQGameCache.length / 2) ? null
						: new String[] { mQGameCache[num * 2], mQGameCache[num * 2 + 1] };
		} catch (IOException e) {
			System.err.println("Failed to open qgame asset txt file");
			e.printStackTrace();
			return null;
		}
	}

	public void close() {
		myDB.close();
	}

	/**
	 * Creates the database file if it is missing, in private mode so only this app can open it.
	 */
	protected synchronized SQLiteDatabase open(String DATABASE_NAME) {
		SQLiteDatabase mDb = mContext.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		if (mDb != null && mDb.isOpen()) {
		}
		return mDb;
	}

	/**
	 * For every subfolder of assets/levels, copies each file to mBinPath/levelId/file on external
	 * storage. A file is rewritten when the target is missing, is at most 10000 bytes, or differs
	 * in length from what the asset stream reports as available. So an 8000-byte target is always
	 * recopied, while a matching 20000-byte one is skipped.
	 */
	public static void copyBins(Context cnt) throws IOException {

		File dir = new File(Environment.getExternalStorageDirectory() + File.separator + mBinPath);
		if (dir == null) {
			return;
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		AssetManager ass = cnt.getAssets();
		String levels[] = ass.list("levels");
		for (String levelId : levels) {
			String levels_data[] = ass.list("levels/" + levelId);
			for (String file : levels_data) {
				File dir1 = new File(Environment.getExternalStorageDirectory() + File.separator + mBinPath + levelId);
				if (!dir1.exists()) {
					dir1.mkdirs();
				}
				File fTarget = new File(Environment.getExternalStorageDirectory() + mBinPath + levelId + File.separator
						+ file);
				boolean exist = fTarget.exists();

				// The asset is opened before the check so its available() size can take part in
				// the comparison. It is closed whether or not a copy happened.
				InputStream myInput = ass.open("levels/" + levelId + File.separator + file);

				if (!exist || fTarget.length() <= 10000 || myInput.available() != fTarget.length()) {
					OutputStream myOutput = new FileOutputStream(fTarget);
					byte[] buffer = new byte[1024];
					int length;
					while ((length = myInput.read(buffer)) > 0) {
						myOutput.write(buffer, 0, length);
					}
					myOutput.flush();
					myOutput.close();
				}
				myInput.close();
			}
		}
	}

	/**
	 * Copies an asset byte for byte to fullPath and overwrites any existing file there.
	 */
	private void copyDataBase(String name, String fullPath) throws IOException {
		// Open your local db as the input stream
		InputStream myInput = mContext.getAssets().open(name);
		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(fullPath);
		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	/**
	 * Streams the file in 1 KB chunks. An existing output file is truncated and replaced.
	 */
	public static void fileCopy(String in, String out) throws IOException {
		InputStream myInput = new FileInputStream(in);
		// Open the output file
		OutputStream myOutput = new FileOutputStream(out);
		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	/**
	 * Reverses the four bytes of an int, so 0x11223344 becomes 0x44332211. The first term needs no
	 * mask because the sign-extended bits of the cast byte shift out past bit 31.
	 */
	private static int flipInt(int i) {
		return ((byte) (i)) << 24 | (((byte) (i >>> 8)) & 0xff) << 16 | (((byte) (i >>> 16)) & 0xff) << 8
				| (((byte) (i >>> 24)) & 0xff);
	}

	/**
	 * Deletes the entries directly inside the levels folder. File.delete fails on a non-empty
	 * directory, so level subfolders that still hold files stay in place.
	 */
	public void cleanBin() {
		File[] files = (new File(Environment.getExternalStorageDirectory() + File.separator + mBinPath))
				.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return true;
					}
				});
		if (files != null)
			for (File f : files) {
				f.delete();
			}
	}

	/**
	 * Looks in sqlite_master for a parameters table. If the table exists, dbVersion is read from
	 * its version row, and a version row with value 0 is inserted when there is none. If the table
	 * is absent, nothing is created and dbVersion stays 0.
	 */
	public void checkUpdates() {
		dbVersion = 0;
		Cursor c = myDB.rawQuery(
				"SELECT name FROM sqlite_master WHERE type='table' AND name='parameters';", null);
		if (c != null && c.moveToNext()) {
			Cursor nc = myDB.rawQuery("select value_int from parameters where name like 'version'", null);
			if (nc != null && nc.moveToNext())
				dbVersion = nc.getInt(0);
			else
				myDB.execSQL("insert into parameters (`name`,`value_int`) values ('version',0)");
			nc.close();
			c.close();
		}
		else if(c!=null)
			c.close();
		if (dbVersion == 0) {
		}
	}

	/**
	 * Matches with LIKE, so '%' or '_' in pp act as wildcards and ASCII case is ignored. Returns
	 * value_string of the first matching row, or null when no row matches.
	 */
	public String getParameter(String pp) {
		String ret = null;
		Cursor nc = myDB.rawQuery("select value_string from parameters where name like ?", new String[] { pp });
		if (nc != null && nc.moveToNext())
			ret = nc.getString(0);
		nc.close();
		return ret;
	}

	/**
	 * Always inserts without checking for an existing row with the same name. A repeated name
	 * therefore adds another row, and getParameter returns whichever of those rows the query
	 * yields first.
	 */
	public void insertParameter(String pp, String val) {
		myDB.execSQL("insert into  parameters (`name`,`value_string`) values(?,?)", new Object[] { pp, val });
	}

	/**
	 * Updates every row whose name matches pp when at least one exists, and otherwise inserts a
	 * new row. This keeps one row per name as long as names are only written through this method.
	 */
	public void setParameter(String pp, String val) {
		Cursor c = myDB.rawQuery("select value_string from parameters where name like ?", new String[] { pp });
		if (c != null && c.moveToNext())
			myDB.execSQL("update parameters set value_string = ? where name like ?", new Object[] { val, pp });
		else
			myDB.execSQL("insert into  parameters (`name`,`value_string`) values(?,?)", new Object[] { pp, val });
		if (c != null)
			c.close();
	}

	/**
	 * A read-only mount counts as usable only when write access is not required.
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	public static void postError(Exception e) {
		postError(e, null);
	}

	/**
	 * Builds a report of lines ending in CRLF: device model, device ID and version name, then
	 * mLastErrInfo, the optional message, the current level seed when the UI chain is non-null,
	 * and finally the exception message and stack frames. The report is Base64-encoded and sent as
	 * e=m, t=<encoded>. The network call runs on the calling thread.
	 */
	public static void postError(Exception e, String message) {
		String err = Build.MODEL + " , " + Game.DeviceID() + " , " + Game.mVersionName
				+ "\r\n";
		err += mLastErrInfo + "\r\n";
		if (message != null) {
			err += message + "\r\n";
		}
		if (Game.mPuzzleUI != null && Game.mPuzzleUI.mField!=null && Game.mPuzzleUI.mField.mActualLevel != null)
			err += Game.mPuzzleUI.mField.mActualLevel.mSeed + "\r\n";
		if (e != null) {
			err += e.getMessage() + "\r\n";
			StackTraceElement[] stack = e.getStackTrace();
			err += e.getMessage() + "\r\n";
			for (StackTraceElement s : stack) {
				err += s + "\r\n";
			}
		}
		
		postLocation(new String[] { "e", "t" }, new String[] { "m", Base64.encode(err.getBytes()) });
	}

	/**
	 * Compares the lower-cased text with two fixed words, and on a match nothing is sent.
	 * Otherwise '#' in the text becomes a space so that '#' can separate the fields. For example
	 * text "a#b" with id 5 is sent as "a b#5#<device id>".
	 */
	public static void postAbuse(String text, int id) {
		if ("хуй".equals(text.toLowerCase()) || "пизда".equals(text.toLowerCase())) {
			Game.Instance.runOnUiThread(new Runnable() {
				public void run() {

				}
			});
		} else
			postLocation(new String[] { "a", "t" }, new String[] { "m",
					Base64.encode((text.replace('#', ' ') + "#" + id + "#" + Game.DeviceID()).getBytes()) });
	}

	/**
	 * Serialises the map on a background thread as "key#value^" per entry, with '^' removed from
	 * values so it stays a clean separator. For example {3:"ab^c"} gives "3#abc^". The map is read
	 * on that thread, so callers should not change it after the call. Send failures are ignored.
	 */
	public static void postWrong(final HashMap<Integer, String> send) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				String tpost = "";
				Object keys[] = send.keySet().toArray();
				for (int i = 0; i < keys.length; i++)
					tpost += keys[i] + "#" + send.get(keys[i]).replace("^", "") + "^";
				try {
					DBUtil.postLocation(new String[] { "a", "t" }, new String[] { "w", Base64.encode(tpost.getBytes()) });
				} catch (Exception err) {

				}
			}
		});
		t.start();		
	}
	
	/**
	 * Asks the server for its version (g=v) on a background thread. The UI-thread runnable is
	 * posted only for a non-empty reply that differs from Game.mVersion as a string, so the
	 * offline reply "" and a failure reply of null never trigger it.
	 */
	public static void checkVersion() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String version = postLocation(new String[] { "g" }, new String[] { "v" });
					if (version != null && version.length() > 0 && !(""+Game.mVersion).equals(version)) {
						Game.Instance.runOnUiThread(new Runnable() {
							public void run() {

							}
						});
					}
				} catch (Exception err) {

				}
			}
		});
		t.start();
	}

	/**
	 * Reports an ad view with t=i on the calling thread. The server reply is ignored.
	 */
	public static void adWebShow(int i) {
		postLocation(new String[] { "e", "v", "g", "t" }, new String[] { "s", "" + Game.mVersion, "0", "" + i });
	}
	
	/**
	 * Defaults to 2 and keeps that value when the reply is null, empty or not an integer.
	 */
	public static int getAdType() {
		int i = 2;
		String ad = postLocation(new String[] { "e", "v", "g" }, new String[] { "a", "" + Game.mVersion, "0" });
		if (ad != null) {
			try {
				if (ad.length() > 0) {
					i = Integer.parseInt(ad);
				}
			} catch (Exception err) {

			}
		}
		return i;
	}

	/**
	 * Passes the primary URL explicitly, so the backup retry in postLocation still applies.
	 * Returns the trimmed reply, or the fixed list "8,7,2,3" when there is no reply.
	 */
	public static String getAdTypeString() {
		String ad = postLocation(new String[] { "e", "v", "g", "l" }, new String[] { "a", "" + Game.mVersion, "80", Game.lang },
				"http://www.puzzle-server.example/wpuzzle.aspx?");
		if (ad != null) {
			try {
				if (ad.length() > 0) {
					return ad.trim();
				}
			} catch (Exception err) {

			}
		}
		return "8,7,2,3";
	}

	/**
	 * Same request shape as getAdTypeString but with e=i. An empty string stands for no info.
	 */
	public static String getInfoString() {
		String ad = postLocation(new String[] { "e", "v", "g", "l" }, new String[] { "i", "" + Game.mVersion, "80", Game.lang },
				"http://www.puzzle-server.example/wpuzzle.aspx?");
		if (ad != null) {
			try {
				if (ad.length() > 0) {
					return ad.trim();
				}
			} catch (Exception err) {

			}
		}
		return "";
	}
	
	/**
	 * Keeps only preference entries whose key contains a comma or equals current_level, and joins
	 * them as "key=value|". For example {"3,1":1, current_level:4, sound:true} gives
	 * "3,1=1|current_level=4|", in map order. The result is encrypted with the default key and
	 * written to wpuzzle.sve at the storage root. Returns "" on success and null on failure,
	 * showing a dialog either way.
	 */
	public static String saveState() {
		final SharedPreferences p = Game.Instance.getPreferences(Context.MODE_PRIVATE);
		Map map = p.getAll();
		String saveKey = "";
		for (Object key : map.keySet()) {
			if (!(key.toString().contains(",") || key.toString().equals("current_level")))
				continue;
			saveKey += key + "=" + map.get(key) + "|";
		}
		File directory = new File(Environment.getExternalStorageDirectory().toString());
		if (!directory.exists()) {
			SettingsActivity.Instance.showOldDialog(101, Game.r.getString(R.string.info),
					Game.r.getString(R.string.save_error));
			return null;
		} else {
			try {
				String store = Environment.getExternalStorageDirectory() + File.separator + "wpuzzle.sve";
				FileOutputStream f = new FileOutputStream(store);
				// If encrypt returns null, getBytes throws here, and the catch below reports it as
				// a save error.
				byte[] tosave = encrypt(saveKey).getBytes();
				f.write(tosave);
				f.close();
			} catch (Exception e) {
				SettingsActivity.Instance.showOldDialog(101, Game.r.getString(R.string.info),
						Game.r.getString(R.string.save_error) + "\r\n" + e.getMessage());
				return null;
			}
		}
		SettingsActivity.Instance.showOldDialog(101, Game.r.getString(R.string.info),
				Game.r.getString(R.string.save_done));
		return "";
	}

	/**
	 * Reads the whole file, then decrypts it. Any exception, including a missing file, leaves save
	 * null. Content of 2 characters or fewer counts as a failure, and the error dialog shows the
	 * device ID. Always returns "".
	 */
	public static String loadState() {
		String save = null;
		try {
			String store = Environment.getExternalStorageDirectory() + File.separator + "wpuzzle.sve";
			File file = new File(store);
			FileInputStream f = new FileInputStream(store);
			byte[] toRead = new byte[(int) file.length()];
			f.read(toRead);
			f.close();
			save = new String(toRead);
			save = decrypt(save);
		} catch (Exception e) {
		}

		if (save != null && save.length() > 2) {
			SharedPreferences p = Game.Instance.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor e = p.edit();
			// split drops the trailing empty piece, so "3,1=1|current_level=4|" yields exactly two
			// pairs.
			String[] pairs = save.split("\\|");
			for (String s : pairs) {
				String keyval[] = s.split("=");
				// current_level is restored as saved. Every other key is set to 1, and only when
				// it is absent, so progress already on the device is never overwritten.
				if (keyval[0].equals("current_level"))
					e.putInt(keyval[0], Integer.parseInt(keyval[1]));
				else {
					if (!p.contains(keyval[0]))
						e.putInt(keyval[0], 1);
				}
			}
			e.commit();
			SettingsActivity.Instance.showOldDialog(101, Game.r.getString(R.string.info),
					Game.r.getString(R.string.load_done));
		} else {
			SettingsActivity.Instance.showOldDialog(101, Game.r.getString(R.string.info),
					Game.r.getString(R.string.load_error) + ".  (" + Game.DeviceID() + ")");
		}
		return "";
	}

	/**
	 * Returns the raw reply, or null when it is empty or missing, including when offline.
	 */
	public static String getUseWebView() {
		String ad = postLocation(new String[] { "e", "v", "g" }, new String[] { "w", "" + Game.mVersion, "0" });
		if (ad != null) {
			try {
				if (ad.length() > 0) {
					return ad;
				}
			} catch (Exception err) {

			}
		}
		return null;

	}

	public static String postLocation(String[] keys, String[] vals) {
		return postLocation(keys, vals, mDownloadURL);
	}

	/**
	 * Returns "" when offline and null on failure, which lets callers tell the two apart. Only
	 * pairs with a non-empty value are appended, each UTF-8 URL-encoded. For example keys {e,v}
	 * with values {a,""} add just "e=a&". vals must be at least as long as keys. Connect and read
	 * timeouts are 20 s each.
	 */
	public static String postLocation(String[] keys, String[] vals, String url) {
		try {
			if (!Game.Instance.isOnline()) {
				return "";
			}
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams params = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(params, 20000);
			HttpConnectionParams.setSoTimeout(params, 20000);
			for (int i = 0; i < keys.length; i++)
				if (vals[i] != null && vals[i].length() > 0)
					url += keys[i] + "=" + URLEncoder.encode(vals[i], "utf-8") + "&";
			HttpPost httppost = new HttpPost(url);
			HttpResponse response = httpclient.execute(httppost);
			String s = getResponseBody(response.getEntity());
			// The body is read before the status check so that a non-200 reply can be logged in
			// full.
			if (response.getStatusLine().getStatusCode() != 200) {
				Log.e(Game.TAG, s);
				return null;
			}
			totalDownloaded += s.length();
			HttpConnectionParams.setConnectionTimeout(params, 0);
			HttpConnectionParams.setSoTimeout(params, 0);
			return s;
		} catch (Exception e) {
			// Retry once against the backup server
			if (url.startsWith("http://www.puzzle-server.example/wpuzzle.aspx?")) {
				return postLocation(keys, vals, "http://www.puzzle-backup.example/wpuzzle.aspx?");
			}
			Log.e(Game.TAG, "Can`t connect to scanwords server: ");
			return null;
		}
	}

	/**
	 * Decodes the entity as text using the charset from Content-Type, or ISO-8859-1 when none is
	 * given. An unknown length is reported as -1, so it passes the size check. The reader is
	 * closed even if reading fails.
	 */
	public static String getResponseBody(final HttpEntity entity) throws IOException, ParseException {
		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}
		InputStream instream = entity.getContent();
		if (instream == null) {
			return "";
		}
		if (entity.getContentLength() > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
		}
		String charset = getContentCharSet(entity);
		if (charset == null) {
			charset = "ISO-8859-1";
		}
		Reader reader = new InputStreamReader(instream, charset);
		StringBuilder buffer = new StringBuilder();
		try {
			char[] tmp = new char[1024];
			int l;
			while ((l = reader.read(tmp)) != -1) {
				buffer.append(tmp, 0, l);
			}
		} finally {
			reader.close();
		}
		return buffer.toString();
	}

	/**
	 * Takes the charset parameter of the first Content-Type element. For example "text/html;
	 * charset=utf-8" gives "utf-8". Returns null when there is none.
	 */
	public static String getContentCharSet(final HttpEntity entity) throws ParseException {

		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}

		String charset = null;
		if (entity.getContentType() != null) {
			HeaderElement values[] = entity.getContentType().getElements();
			if (values.length > 0) {
				NameValuePair param = values[0].getParameterByName("charset");
				if (param != null) {
					charset = param.getValue();
				}
			}
		}
		return charset;
	}

	/**
	 * Performs a GET with a 10 s connect timeout, collects every byte, and decodes the result as
	 * windows-1251. Returns null when offline or on any exception.
	 */
	public static String downloadFileString(String url) {
		try {
			if (!Game.Instance.isOnline())
				return null;
			URL u = new URL(url);
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setConnectTimeout(10000);
			c.setRequestMethod("GET");
			c.setDoInput(true);
			c.connect();

			StringBuffer sb = new StringBuffer();
			InputStream in = c.getInputStream();
			byte[] buffer = new byte[1024];
			int len1 = 0;
			int done = 0;
			ByteArrayOutputStream full = new ByteArrayOutputStream();
			while ((len1 = in.read(buffer)) > 0) {
				full.write(buffer, 0, len1);
				done += len1;
			}
			totalDownloaded += done;
			in.close();
			return new String(full.toByteArray(), "windows-1251");

		} catch (Exception e) {
			Log.e(Game.TAG, e.getMessage(), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Saves the body to mBinPath/destination, replacing any existing file. The parent folder must
	 * already exist. Returns true only if at least one byte arrived.
	 */
	public static boolean downloadFile(String url, String destination) {

		try {
			if (!Game.Instance.isOnline())
				return false;
			String s = Environment.getExternalStorageDirectory() + File.separator + mBinPath + destination;
			URL u = new URL(url);
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setConnectTimeout(10000);
			c.setRequestMethod("GET");
			c.setDoInput(true);
			c.connect();
			FileOutputStream f = new FileOutputStream(s);

			InputStream in = c.getInputStream();
			byte[] buffer = new byte[1024];
			int len1 = 0;
			int done = 0;
			int total = c.getContentLength();
			while ((len1 = in.read(buffer)) > 0) {
				f.write(buffer, 0, len1);
				done += len1;
			}
			totalDownloaded += done;
			in.close();
			f.close();
			return done > 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Extracts an archive that sits in the levels folder into that same folder. The first pass
	 * only counts entries, and the file is then reopened because a ZipInputStream cannot rewind.
	 * Any failure returns false and leaves the files extracted so far in place.
	 */
	public static boolean processZip(String file) {

		try {

			String _zipFile = Environment.getExternalStorageDirectory() + File.separator + mBinPath + file;
			String _location = Environment.getExternalStorageDirectory() + File.separator + mBinPath; 

			FileInputStream fin = new FileInputStream(_zipFile);
			BufferedInputStream bin = new BufferedInputStream(fin);
			ZipInputStream zin = new ZipInputStream(bin);
			ZipEntry ze = null;
			int totalFiles = 0;
			while ((ze = zin.getNextEntry()) != null) {
				totalFiles++;
			}
			zin.close();
			fin = new FileInputStream(_zipFile);
			zin = new ZipInputStream(fin);
			ze = null;
			byte[] buffer = new byte[2048];
			int entryNum = 0;
			while ((ze = zin.getNextEntry()) != null) {
				Log.v("Decompress", "Unzipping " + ze.getName());

				// For directory entries, _entryFile is called only for its path check, and an
				// entry that resolves outside the target folder makes the whole extraction fail.
				if (ze.isDirectory()) {
					_entryFile(_location, ze.getName());
					_dirChecker(_location, ze.getName());
				} else {
					// The parent directory must already exist, for example from an earlier
					// directory entry, or FileOutputStream throws and the method returns false.
					FileOutputStream fout = new FileOutputStream(_entryFile(_location, ze.getName()));
					BufferedOutputStream bout = new BufferedOutputStream(fout);
					int n = 0;
					int count = 0;
					while ((n = zin.read(buffer, 0, 2048)) != -1) {
						bout.write(buffer, 0, n);
						count += n;
					}
					entryNum++;
					zin.closeEntry();
					bout.close();
				}

			}
			zin.close();
		} catch (Exception e) {
			Log.e("Decompress", "unzip", e);
			return false;
		}
		return true;
	}

	/**
	 * Same extraction as processZip, but in a single pass into mBasePath. Closing the zip stream
	 * also closes the caller's input.
	 */
	public static boolean unzipAsset(InputStream input) {

		try {

			String _location = Environment.getExternalStorageDirectory() + File.separator + mBasePath;

			BufferedInputStream bin = new BufferedInputStream(input);
			ZipInputStream zin = new ZipInputStream(bin);
			ZipEntry ze = null;
			byte[] buffer = new byte[2048];
			while ((ze = zin.getNextEntry()) != null) {
				Log.v("Decompress", "Unzipping " + ze.getName());

				if (ze.isDirectory()) {
					_entryFile(_location, ze.getName());
					_dirChecker(_location, ze.getName());
				} else {
					FileOutputStream fout = new FileOutputStream(_entryFile(_location, ze.getName()));
					BufferedOutputStream bout = new BufferedOutputStream(fout);
					int n = 0;
					int count = 0;
					while ((n = zin.read(buffer, 0, 2048)) != -1) {
						bout.write(buffer, 0, n);
						count += n;
					}
					zin.closeEntry();
					bout.close();
				}

			}
			zin.close();
		} catch (Exception e) {
			Log.e("Decompress", "unzip", e);
			return false;
		}
		return true;
	}

	public static String encrypt(String src) {
		return encrypt(src, "ENCRYPTION_KEY_PLACEHOLDER_32CHR");
	}

	/**
	 * Uses AES/CBC with Game.IV through the BC provider. The key string's windows-1251 bytes must
	 * be 16, 24 or 32 long. doFinal returns the cached cipher to its initialised state, so it can
	 * be reused, and equal inputs always give equal Base64 output. Returns null on any failure.
	 */
	public static String encrypt(String src, String key) {
		try {
			Cipher c = htEncryptKeys.get(key);
			if (c == null) {

				c = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
				SecretKeySpec d_keySpec = new SecretKeySpec(key.getBytes("windows-1251"), "AES/CBC/PKCS5Padding");
				c.init(Cipher.ENCRYPT_MODE, d_keySpec, new IvParameterSpec(Game.IV));
				htEncryptKeys.put(key, c);
			}

			byte[] encrypted = c.doFinal(src.getBytes());
			return Base64.encode(encrypted);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String decrypt(String src) {
		return decrypt(src, "ENCRYPTION_KEY_PLACEHOLDER_32CHR");
	}

	/**
	 * Reverses encrypt: Base64-decodes the input, then decrypts it with a cached cipher. Bad
	 * Base64, a wrong key or bad padding all give null.
	 */
	public static String decrypt(String src, String key) {
		try {

			Cipher c = htDecryptKeys.get(key);
			if (c == null) {
				c = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
				SecretKeySpec d_keySpec = new SecretKeySpec(key.getBytes("windows-1251"), "AES/CBC/PKCS5Padding");
				c.init(Cipher.DECRYPT_MODE, d_keySpec, new IvParameterSpec(Game.IV));
				htDecryptKeys.put(key, c);
			}

			byte[] decrypted = c.doFinal(Base64.decode(src));
			return new String(decrypted);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Ends every element with ';', so {"a","b"} is encoded from "a;b;".
	 */
	public static String getKey64(String[] data) {
		String src = "";
		for (String s : data)
			src += s + ";";
		return Base64.encode(src.getBytes());

	}

	/**
	 * Same joining as getKey64, but the result is encrypted with the default key, so it can be
	 * null if encryption fails.
	 */
	public static String getKey(String[] data) {
		String src = "";
		for (String s : data)
			src += s + ";";
		return encrypt(src);

	}

	/**
	 * Elements are joined through their toString, with null written as "null".
	 */
	public static String getKey(Object[] data) {
		String src = "";
		for (Object s : data)
			src += s + ";";
		return encrypt(src);
	}

	/**
	 * The two parts are concatenated directly, so dirName must end with a separator.
	 */
	public static void _dirChecker(String dirName, String dir) {
		File f = new File(dirName + dir);

		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}

	/**
	 * Compares canonical paths so that names containing ".." cannot leave location. For example
	 * "../x" resolves above base and throws. location must end with a separator, because the name
	 * is appended to it directly.
	 */
	private static File _entryFile(String location, String name) throws IOException {
		String base = new File(location).getCanonicalPath();
		File f = new File(location + name);
		String target = f.getCanonicalPath();
		if (!target.equals(base) && !target.startsWith(base + File.separator))
			throw new IOException("Zip entry outside target folder: " + name);
		return f;
	}

	/**
	 * Uses decimal units with truncating division and strict thresholds. 1500000 gives "1 MB",
	 * while exactly 1000 stays "1000 bytes".
	 */
	public static String traffic() {
		String formatted;
		if (totalDownloaded > 1000000000) {
			formatted = Long.toString(totalDownloaded / 1000000000) + " GB";
		} else if (totalDownloaded > 1000000) {
			formatted = Long.toString(totalDownloaded / 1000000) + " MB";
		} else if (totalDownloaded > 1000) {
			formatted = Long.toString(totalDownloaded / 1000) + " KB";
		} else {
			formatted = Long.toString(totalDownloaded) + " bytes";
		}
		return formatted;
	}

	/**
	 * Accepts a comma as the decimal mark, so "3,5" gives 3.5. Unparseable text gives 0.
	 */
	public static double parseDouble(String s) {
		try {
			return Double.parseDouble(s.replace(",", "."));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Writes p as XML to mBinPath/id/seed.properties, creating the folder if needed. Returns false
	 * if the folder cannot be created or the write fails.
	 */
	public static boolean saveProperties(Properties p, int id, int seed) {
		StringBuilder builder = new StringBuilder();
		builder.append(Environment.getExternalStorageDirectory()).append(File.separator).append(DBUtil.mBinPath)
				.append(File.separator).append(id);
		File directory = new File(builder.toString());
		boolean exists = directory.exists();
		if (!exists)
			exists = directory.mkdirs();

		if (exists) {
			File fProp = new File(directory.getAbsolutePath() + File.separator + seed + ".properties");
			try {
				FileOutputStream out = new FileOutputStream(fProp);
				p.storeToXML(out, "Level:" + id);
				out.close();
				return true;
			} catch (IOException e) {
			}
		}

		return false;
	}

	/**
	 * Fetches the level's properties XML with e=level. A null reply throws inside the try, and the
	 * offline "" fails to parse, so both give false.
	 */
	public static boolean loadPropertiesUrl(Properties p, int id, int seed) {

		try {
			String prop = postLocation(new String[] { "e", "lvl", "seed" }, new String[] { "level", id + "", seed + "" });
			p.loadFromXML(new ByteArrayInputStream(prop.getBytes("UTF-8")));
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * Loads levels/id/seed.properties from assets. Each failure is reported through postError, a
	 * network call on the calling thread, before returning false. p is not cleared first, and a
	 * set that is still empty afterwards counts as a failure.
	 */
	public static boolean loadProperties(Properties p, int id, int seed) {
		InputStream reader = null;
		String path = "levels/" + id + "/" + seed + ".properties";

		String err = "";
		try {
			AssetManager assets = Game.Instance.getAssets();
			reader = assets.open(path);
		} catch (IOException e) {
			err += e.getMessage();
		}

		if (reader == null) {
			postError(null, "Error load property: " + path + " , " + err );
			return false;
		} else
			try {
				p.loadFromXML(reader);
			} catch (Exception e) {
				postError(e, "Error load property: " + path + " , " + e.getMessage());
				return false;
			}
		if (p.keySet().size() == 0) {
			postError(null, "Error load property, zero count: " + path);
			return false;
		}
		return true;
	}
}
