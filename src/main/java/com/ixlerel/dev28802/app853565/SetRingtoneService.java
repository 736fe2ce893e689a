/*
 * Handles one request at a time on the IntentService worker thread. copyTrack streams the track
 * into the public sound folder chosen by the type. onHandleIntent then registers the copy in
 * MediaStore, flagged for that type only, and points the system default for the type at the new
 * row. The result is sent as a local broadcast whose action is the result name; it starts as ERROR
 * and changes only after a successful insert.
 */
package com.ixlerel.dev28802.app853565;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (asset or remote file) into the public Ringtones, Notifications or Alarms folder,
 * adds it to MediaStore and makes it the default sound of the given RingtoneManager type.
 * Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.ixlerel.dev28802.app853565.SetRingtoneService.";
	public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing type extra falls back to the phone ringtone, which also decides the folder in
		// copyTrack.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String result = ERROR;
		try {
			File file = copyTrack(item, folder, type);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			// An empty or missing title falls back to the copied file's name, e.g. bell.mp3.
			values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			// A row left from an earlier copy of the same file would block the insert.
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
			Uri uri = getContentResolver().insert(table, values);
			// A null row from insert leaves the result at ERROR and the system default unchanged.
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = RINGTONE_SET;
			}
		} catch (IOException | RuntimeException e) {
			Log.w("SetRingtoneService", "Unable to set " + item.uri, e);
		}
		Intent broadcast = new Intent(result);
		// Every category on an intent must appear in a receiver's filter, so receivers of these
		// results need the default category listed.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Copies the asset folder/uri, or the remote file at uri, into the public folder of the type.
	 */
	private File copyTrack(AudioItem item, String folder, int type) throws IOException {
		String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(dirName);
		dir.mkdirs();
		File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
		// Asset names are resolved under the given folder when one is set, e.g. folder sounds and
		// uri bell.mp3 open sounds/bell.mp3.
		InputStream in = item.isAsset()
				? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
				: new URL(item.uri).openStream();
		// The nested finally blocks close the output before the input, and still close the input
		// when the output file cannot be opened.
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file;
	}
}
