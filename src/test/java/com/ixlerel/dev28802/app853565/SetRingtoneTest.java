/*
 * Sets a track as ringtone, notification or alarm sound through each screen's context-item
 * handler, and checks the outcome against a fake media provider registered for MediaStore. select
 * builds a menu item whose group names the sound type and whose id is the track index, hands it to
 * onContextItemSelected, then drains the started IntentServices, recording each started class in
 * started. Success tests check that the type's default uri names a provider row whose file lies in
 * that type's public folder, carries the type flag and holds the track's bytes. Refusal tests
 * check the toast and that SetRingtoneService never started.
 */
package com.ixlerel.dev28802.app853565;

import static com.ixlerel.dev28802.app853565.TestHost.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Context menu "Ringtone / Notification sound / Alarm sound" through the real screens and SetRingtoneService.
 * A small fake media provider stands in for the device's MediaStore.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
	private Application app;
	private MediaProvider media;
	private ServiceController<AudioService> audio;
	private HttpServer server;
	/**
	 * The SetRingtoneService RINGTONE_SET and ERROR broadcasts, in arrival order. Tests read only
	 * the last one.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Class names of every service the app started, in order, filled by drain whether or not the
	 * service was run.
	 */
	private final List<String> started = new ArrayList<>();

	/** The device's MediaStore: keeps the inserted rows and answers an audio type for them. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Inserted values in insert order. insert returns the position plus one as the row id.
		 */
		final List<ContentValues> rows = new ArrayList<>();
		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
		/**
		 * Every uri is reported as audio, whatever row it names.
		 */
		@Override public String getType(Uri uri) { return "audio/x-wav"; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// the screens bind AudioService: hand them the real one
		audio = TestHost.bindAudioService();
		// Registers the fake provider under the plain MediaStore authority.
		media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// RingtoneManager asks the type of the uri with the user id in its authority ("0@media").
		ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, media);
		// Storage is mounted by default. One refusal test switches it to MEDIA_REMOVED after its
		// screen has opened.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Records the two SetRingtoneService actions into broadcasts.
		TestHost.record(broadcasts, "", SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
	}

	@After
	public void tearDown() {
		// Destroys the AudioService bound in setup.
		audio.destroy();
		if (server != null) server.stop(0);
	}

	// ---- jobs: each entry ends with the track as the default of its type ----

	@Test
	public void ringtoneFromAssetOnScreen1() throws Exception {
		grantBoth();
		Activity a = open(Audioplayer_1596049120_222cee85e4.class);
		int index = indexOf(a, "asset");
		AudioItem item = playlist(a).getItem(index);
		// Group 1 is ringtone. The expected bytes are the asset under audio/ that the item's uri
		// names.
		select(a, 1, index);
		assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE, readAsset("audio/" + item.uri));
	}

	@Test
	public void notificationFromRemoteFileOnScreen2() throws Exception {
		server = TestHost.serveWww();
		grantBoth();
		Activity a = open(Audioplayer_1596053635_88bb8fad1f.class);
		// Group 2 is notification. The expected bytes are the served tone3.wav.
		select(a, 2, indexOf(a, "file"));
		assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, TestHost.www("/audio/tone3.wav"));
	}

	@Test
	public void alarmFromAssetOnScreen3() throws Exception {
		server = TestHost.serveWww();
		grantBoth();
		Activity a = open(Audioplayer_1596053650_5f32262b07.class);
		int index = indexOf(a, "asset");
		AudioItem item = playlist(a).getItem(index);
		select(a, 3, index);
		assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM, readAsset("audio/" + item.uri));
	}

	@Test
	public void remoteFileThatCannotBeFetchedBroadcastsError() {
		server = TestHost.serveWww();
		// the audio files are gone from the server
		server.createContext("/audio/", exchange -> {
			// A length of -1 sends the 404 with no response body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		grantBoth();
		Activity a = open(Audioplayer_1596049120_222cee85e4.class);
		select(a, 1, indexOf(a, "file"));
		// The failure comes back as the last broadcast, and no row is inserted into the media
		// provider.
		assertEquals(SetRingtoneService.ERROR, broadcasts.get(broadcasts.size() - 1).getAction());
		assertTrue(media.rows.isEmpty());
	}

	// ---- refusals: a toast and no service ----

	@Test
	public void liveStreamIsRefusedOnScreen1() {
		grantBoth();
		Activity a = open(Audioplayer_1596049120_222cee85e4.class);
		select(a, 2, indexOf(a, "stream"));
		// The message names the sound type that was asked for, here the notification sound.
		assertRefused(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.notification_sound)));
	}

	@Test
	public void missingExternalStorageIsRefusedOnScreen2() {
		server = TestHost.serveWww();
		grantBoth();
		Activity a = open(Audioplayer_1596053635_88bb8fad1f.class);
		// Storage is removed only after the screen has loaded its playlist, so only the selection
		// meets the missing storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(a, 3, indexOf(a, "asset"));
		assertRefused(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.alarm_sound)));
	}

	@Test
	public void ringtoneWithoutTelephonyIsRefusedOnScreen3() {
		server = TestHost.serveWww();
		grantBoth();
		Activity a = open(Audioplayer_1596053650_5f32262b07.class);
		// PHONE_TYPE_NONE makes the device look like it has no telephony, which is the condition
		// for refusing a ringtone.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(a, 1, indexOf(a, "asset"));
		assertRefused(a.getString(R.string.unable_to_set_ringtone_on_wifi));
	}

	@Test
	public void deniedStoragePermissionStartsNothing() {
		// Write settings are allowed but storage is not granted, so the selection has to ask for
		// WRITE_EXTERNAL_STORAGE.
		setWriteSettings(AppOpsManager.MODE_ALLOWED);
		Activity a = open(Audioplayer_1596049120_222cee85e4.class);
		select(a, 1, indexOf(a, "asset"));
		ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		// The request is denied by feeding the result back to the screen with the same code and
		// permissions.
		a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		drain();
		assertFalse(started.contains(SetRingtoneService.class.getName()));
	}

	// ---- the write-settings round trip ----

	@Test
	public void grantedWriteSettingsGoesOnToStoragePermission() {
		server = TestHost.serveWww();
		setWriteSettings(AppOpsManager.MODE_ERRORED);
		Activity a = open(Audioplayer_1596053650_5f32262b07.class);
		select(a, 2, indexOf(a, "asset"));
		// While write settings are refused, no storage request is made yet, and a dialog is shown
		// instead.
		assertNull(shadowOf(a).getLastRequestedPermission());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The mode changes before the result arrives, as if the user had allowed it in settings.
		// The result then leads on to the storage request.
		setWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		assertEquals(2, request.requestCode);
	}

	// ---- helpers ----

	private void assertDefault(int type, String folder, String flag, byte[] content) throws Exception {
		// Checks in order that the service started, that its last broadcast was RINGTONE_SET, and
		// that the type's default uri names a row with the right folder, flag and bytes.
		assertTrue(started.contains(SetRingtoneService.class.getName()));
		assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(broadcasts.size() - 1).getAction());
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		assertNotNull(uri);
		// Ids count from 1, so id - 1 is the list index. For example, the first insert has id 1
		// and sits at index 0.
		ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
		File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
		assertTrue(row.getAsBoolean(flag));
		assertArrayEquals(content, Files.readAllBytes(file.toPath()));
	}

	private void assertRefused(String toast) {
		// Draining first lets posted toasts and any started service settle before checking.
		drain();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertFalse(started.contains(SetRingtoneService.class.getName()));
	}

	private void grantBoth() {
		setWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private void setWriteSettings(int mode) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	private Activity open(Class<? extends Activity> screen) {
		Activity a = Robolectric.buildActivity(screen).setup().get();
		// Up to ten drains give a playlist loaded through started services time to arrive. The
		// assertion then fails for a screen that never sets it.
		for (int i = 0; i < 10 && playlist(a) == null; i++) {
			drain();
		}
		assertNotNull(playlist(a));
		return a;
	}

	private static Playlist playlist(Activity a) {
		// Reads the screen's private playlist field by reflection. It is null until the list has
		// been loaded.
		return ReflectionHelpers.getField(a, "playlist");
	}

	/** Index of the first track of the kind: asset, file (remote) or stream. */
	private static int indexOf(Activity a, String kind) {
		Playlist p = playlist(a);
		for (int i = 0; i < p.size(); i++) {
			AudioItem item = p.getItem(i);
			// Any kind other than asset or file matches the first live stream.
			if (kind.equals("asset") ? item.isAsset() : kind.equals("file") ? item.isRemoteFile() : item.type.isLiveStream()) {
				return i;
			}
		}
		throw new AssertionError("no " + kind + " track");
	}

	/** The context menu entry: group 1 ringtone, 2 notification, 3 alarm; item id = track index. */
	private void select(Activity a, int group, int index) {
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		// Called directly in place of a long press, then drained so any started service runs.
		a.onContextItemSelected(item);
		drain();
	}

	/** Runs the IntentServices the app started (playlist managers, SetRingtoneService) until none is left. */
	private void drain() {
		// At most 20 rounds. A round that ran no IntentService ends the loop, since only a run
		// service can start new ones.
		for (int round = 0; round < 20; round++) {
			idle();
			Intent next;
			boolean ran = false;
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				started.add(next.getComponent().getClassName());
				// Services that are not IntentServices are recorded but never run here.
				if (IntentService.class.isAssignableFrom(TestHost.serviceClass(next))) {
					TestHost.startService(next);
					ran = true;
				}
			}
			if (!ran) break;
		}
		// A last idle runs the work posted by the final services, such as toasts.
		idle();
	}

	private byte[] readAsset(String path) throws Exception {
		try (InputStream in = app.getAssets().open(path)) {
			return in.readAllBytes();
		}
	}
}
