package com.syvitra.fkdt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.InflaterInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import com.syvitra.fkdt.pk.PkManager;
import com.syvitra.fkdt.qq.QqManager;
import com.syvitra.fkdt.question.QuestionsDbManager;
import com.syvitra.fkdt.question.SqliteDbManager;
import com.syvitra.fkdt.question.XqmDatabase;
import com.syvitra.fkdt.tools.AccountManager;
import com.syvitra.fkdt.tools.MusicManager;
import com.syvitra.fkdt.tools.XqmProperties;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of a start under Robolectric: what a device gives the app without its asking
 * (media info for every sound, the permissions granted at install), and a look at the screen.
 */
public final class Host {

	private Host() {
	}

	public static void setUp() {
		// The reset comes first, so the shadows set up below are not followed by singletons from
		// an earlier test.
		newProcess();
		// Gives every MediaPlayer data source a duration of 1000 ms and no preparation delay.
		// ShadowMediaPlayer rejects data sources it has no media info for.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Application app = RuntimeEnvironment.getApplication();
		// Granted up front, as an install grants it, so the app's permission check passes without
		// a prompt.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	/**
	 * A new process, as a device starts one for each launch: the app's singletons start empty
	 * again (Robolectric keeps static fields across tests), the old database connection closed.
	 */
	public static void newProcess() {
		// Closed before the instance is dropped; afterwards nothing could reach the open
		// connection.
		SqliteDbManager.getInstance().closeAll();
		Class<?>[] singletons = { XqmDatabase.class, SqliteDbManager.class, QuestionsDbManager.class,
				XqmProperties.class, MusicManager.class, AccountManager.class, QqManager.class, PkManager.class };
		for (Class<?> c : singletons) {
			for (Field f : c.getDeclaredFields()) {
				// Only a static field of the class's own type, the instance holder, is nulled.
				// Other statics such as constants are kept.
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
					// The holders are private.
					f.setAccessible(true);
					try {
						f.set(null, null);
					} catch (IllegalAccessException e) {
						// Turns a reflection failure into a test failure rather than a half-reset
						// process.
						throw new AssertionError(e);
					}
				}
			}
		}
	}

	/** The question bank and first-run flag as Splash's first run leaves them. */
	public static void installBank() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		File db = app.getDatabasePath(XqmDatabase.DEFAULT_DATABASE);
		db.getParentFile().mkdirs();
		// The asset is read as one zlib-compressed stream (InflaterInputStream), not as a zip
		// archive with entries.
		try (InputStream in = new InflaterInputStream(app.getAssets().open("xqmdb.zip"))) {
			// Replaces any copy left by an earlier test.
			Files.copy(in, db.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// commit() writes synchronously, so the flag is stored before the app reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_time", false).commit();
	}

	/** Runs the main looper until the activity has started another one, or the time is up. */
	public static Intent waitForStart(Activity activity, long timeoutMs) throws InterruptedException {
		// Uses the wall clock: background threads need real time to do their work.
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			// Runs what background threads have posted to the main thread so far.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			// Gives background threads real time before the next check.
			Thread.sleep(20);
		}
		// Null means nothing was started within timeoutMs.
		return null;
	}

	/** Writes a PNG of the activity's window to target/screens/NAME.png. */
	public static File screenshot(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		// The window must already be laid out; createBitmap throws on a width or height of 0.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory.
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
