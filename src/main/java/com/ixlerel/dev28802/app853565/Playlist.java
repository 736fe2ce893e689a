package com.ixlerel.dev28802.app853565;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks. The items keep the order of the screen's arrays (list rows and
 * indexes follow it); the play order is a separate permutation that shuffle() reorders.
 */
public class Playlist {
	private static final String TAG = "Playlist";

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum CreationMode { AUTOMATIC }

	public enum AdvanceReason { MANUAL }

	public String id;
	public String name;
	public String assetFolder;
	public String defaultArtist;
	public String defaultAlbum;
	public String defaultGenre;
	public String coverArt;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** Play order: item indexes, reordered by shuffle(). */
	private Integer[] order = new Integer[0];
	private int currentIndex = -1;

	private void setItems(List<AudioItem> newItems) {
		items.clear();
		items.addAll(newItems);
		order = new Integer[items.size()];
		for (int i = 0; i < order.length; i++) order[i] = i;
	}

	/** Side-effect free: whether debug logging is on for this class. */
	public static boolean isDebugEnabled() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	/** True when an entry of the arrays is a remote playlist, which the manager must expand. */
	public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
		for (String type : context.getResources().getStringArray(trackTypesRes)) {
			if (AudioItem.TrackType.fromString(type) == AudioItem.TrackType.PLAYLIST) return true;
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	/** Same tracks in the same list order; the shuffle order does not count. */
	public boolean isSamePlaylist(Playlist other) {
		if (other == null || other.size() != size()) return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) return false;
		}
		return true;
	}

	public boolean hasSameOrder(Playlist other) {
		return isSamePlaylist(other) && Arrays.equals(order, other.order);
	}

	public boolean contentEquals(Object other) {
		if (this == other) return true;
		if (!(other instanceof Playlist)) return false;
		Playlist p = (Playlist) other;
		return hasSameOrder(p) && currentIndex == p.currentIndex
				&& (id == null ? p.id == null : id.equals(p.id));
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	/** Index of this very item object, -1 if absent. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item) return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) return i;
		}
		return -1;
	}

	public void shuffle() {
		Collections.shuffle(Arrays.asList(order));
	}

	/** Position of the current item in the play order (the list order unless shuffling). */
	private int playPosition() {
		if (shuffleMode != ShuffleMode.SHUFFLE) return currentIndex;
		return Arrays.asList(order).indexOf(currentIndex);
	}

	private AudioItem moveTo(int position) {
		if (position < 0 || position >= items.size()) return null;
		currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
		return getCurrentItem();
	}

	/** Moves to the next track of the play order; null (and no move) at the end unless repeating all. */
	public AudioItem next(AdvanceReason reason) {
		int position = playPosition() + 1;
		if (position >= items.size() && repeatMode == RepeatMode.ALL_TRACKS) position = 0;
		return moveTo(position);
	}

	/** Moves to the previous track of the play order; null (and no move) at the start unless repeating all. */
	public AudioItem previous() {
		int position = playPosition() - 1;
		if (position < 0 && repeatMode == RepeatMode.ALL_TRACKS) position = items.size() - 1;
		return moveTo(position);
	}

	/**
	 * Builds a playlist from a screen's four arrays. On the manager's worker thread, expand() also
	 * replaces each remote playlist entry by the tracks it lists.
	 */
	public static class PlaylistExpander {
		public String path;
		public String ownerClassName;
		public CreationMode creationMode = CreationMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String defaultArtist;
		public String defaultAlbum;
		public String defaultGenre;
		public String coverArt;

		private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title|length)([1-9][0-9]*)=(.*)");

		private final String id;
		private final String name;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistLoader.PlaylistLoaderState state = PlaylistLoader.PlaylistLoaderState.PENDING;

		/** Used by the screens; build() then takes id and name from path. */
		public PlaylistExpander(Context context) {
			this(null, null);
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds the arrays' entries as they are, without fetching anything. */
		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources r = context.getResources();
			String[] files = r.getStringArray(filesRes);
			String[] titles = r.getStringArray(titlesRes);
			String[] descriptions = r.getStringArray(descriptionsRes);
			String[] types = r.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromString(types[i])));
			}
			return this;
		}

		/**
		 * Adds the entries, fetching each one of type playlist over HTTP and adding the tracks it
		 * lists instead. Stops between entries once cancelled; a playlist that cannot be fetched
		 * fails the expansion (build() then gives null).
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (!start()) return this;
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
				if (type != AudioItem.TrackType.PLAYLIST) {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					continue;
				}
				try {
					items.addAll(fetchPlaylist(files[i], descriptions[i]));
				} catch (IOException e) {
					Log.w(TAG, "Cannot expand " + files[i], e);
					finish(PlaylistLoader.PlaylistLoaderState.FAILED);
					return this;
				}
			}
			finish(PlaylistLoader.PlaylistLoaderState.FINISHED);
			return this;
		}

		/**
		 * Reads an M3U or PLS file. Both formats give a length of -1 to an entry without an end,
		 * so such an entry (#EXTINF:-1 or LengthN=-1) becomes a live stream and any other one a
		 * remote file. Titles come from #EXTINF / TitleN, else from the URL's file name.
		 */
		private static List<AudioItem> fetchPlaylist(String url, String description) throws IOException {
			URL base = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			List<String> lines = new ArrayList<String>();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					line = line.trim();
					if (line.length() > 0) lines.add(line);
				}
			} finally {
				connection.disconnect();
			}
			List<AudioItem> result = new ArrayList<AudioItem>();
			boolean pls = !lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]");
			if (pls) {
				// FileN=, TitleN=, LengthN= may come in any order
				List<String[]> entries = new ArrayList<String[]>();
				for (String line : lines) {
					Matcher m = PLS_LINE.matcher(line);
					if (!m.matches()) continue;
					int n = Integer.parseInt(m.group(2));
					while (entries.size() < n) entries.add(new String[3]);
					entries.get(n - 1)["ftl".indexOf(Character.toLowerCase(m.group(1).charAt(0)))] = m.group(3).trim();
				}
				for (String[] entry : entries) {
					if (entry[0] != null) result.add(track(base, entry[0], entry[1], "-1".equals(entry[2]), description));
				}
			} else {
				String title = null;
				boolean live = false;
				for (String line : lines) {
					if (line.toUpperCase(java.util.Locale.US).startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						String length = comma < 0 ? line.substring(8) : line.substring(8, comma);
						live = length.trim().startsWith("-1");
						title = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (!line.startsWith("#")) {
						result.add(track(base, line, title, live, description));
						title = null;
						live = false;
					}
				}
			}
			return result;
		}

		private static AudioItem track(URL base, String location, String title, boolean live, String description) throws IOException {
			String uri = new URL(base, location).toString();
			if (title == null || title.length() == 0) {
				String file = new URL(uri).getPath();
				title = file.substring(file.lastIndexOf('/') + 1);
			}
			return new AudioItem(uri, title, description, live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE);
		}

		/** May be called on the main thread; gives null when expanding failed. */
		public Playlist build() {
			if (state == PlaylistLoader.PlaylistLoaderState.FAILED) return null;
			Playlist playlist = new Playlist();
			playlist.id = id != null ? id : path;
			playlist.name = name != null ? name : path;
			playlist.assetFolder = "audio";
			playlist.defaultArtist = defaultArtist;
			playlist.defaultAlbum = defaultAlbum;
			playlist.defaultGenre = defaultGenre;
			playlist.coverArt = coverArt;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.setItems(items);
			if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
			return playlist;
		}

		private synchronized boolean start() {
			if (state != PlaylistLoader.PlaylistLoaderState.PENDING) return false;
			state = PlaylistLoader.PlaylistLoaderState.RUNNING;
			return true;
		}

		private synchronized void finish(PlaylistLoader.PlaylistLoaderState end) {
			if (state == PlaylistLoader.PlaylistLoaderState.RUNNING) state = end;
		}

		public synchronized void cancel() {
			if (isPending() || isRunning()) state = PlaylistLoader.PlaylistLoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.PlaylistLoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.PlaylistLoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.PlaylistLoaderState.CANCELLED;
		}
	}

	/**
	 * Writes a playlist to a file of the app's files folder and reads it back: readHeader first
	 * (it sets lastModified), then readPlaylist. The file holds a header (a tag and version) and
	 * the body, written with DataOutputStream.
	 */
	public static class PlaylistLoader {
		public enum PlaylistLoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		private static final String FILE_TAG = "PLAYLIST";
		private static final int VERSION = 1;

		public volatile PlaylistLoaderState state = PlaylistLoaderState.PENDING;
		public long lastModified;

		private final Playlist playlist;
		private DataInputStream in;

		/** For reading. */
		public PlaylistLoader() {
			this(null);
		}

		/** For writing. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file and its header; throws FileNotFoundException when there is no file. */
		public void readHeader(Context context, String fileName) throws IOException {
			File file = context.getFileStreamPath(fileName);
			if (!file.exists()) throw new FileNotFoundException(file.getPath());
			if (!begin()) return;
			lastModified = file.lastModified();
			byte[] data = new byte[(int) file.length()];
			InputStream stream = new FileInputStream(file);
			try {
				new DataInputStream(stream).readFully(data);
			} finally {
				stream.close();
			}
			in = new DataInputStream(new ByteArrayInputStream(data));
			try {
				if (!FILE_TAG.equals(in.readUTF()) || in.readInt() != VERSION) state = PlaylistLoaderState.FAILED;
			} catch (IOException e) {
				state = PlaylistLoaderState.FAILED;
			}
		}

		/** Reads the body after readHeader. */
		public Playlist readPlaylist(Context context) throws IOException {
			Playlist p = new Playlist();
			try {
				p.id = readString(in);
				p.name = readString(in);
				p.assetFolder = readString(in);
				p.defaultArtist = readString(in);
				p.defaultAlbum = readString(in);
				p.defaultGenre = readString(in);
				p.coverArt = readString(in);
				p.shuffleMode = ShuffleMode.valueOf(in.readUTF());
				p.repeatMode = RepeatMode.valueOf(in.readUTF());
				List<AudioItem> items = new ArrayList<AudioItem>();
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					AudioItem item = new AudioItem(readString(in), readString(in), readString(in),
							AudioItem.TrackType.valueOf(in.readUTF()));
					item.artist = readString(in);
					item.album = readString(in);
					item.year = readString(in);
					items.add(item);
				}
				p.setItems(items);
				for (int i = 0; i < count; i++) p.order[i] = in.readInt();
				p.currentIndex = in.readInt();
			} catch (IOException e) {
				state = PlaylistLoaderState.FAILED;
				throw e;
			} catch (IllegalArgumentException e) {
				state = PlaylistLoaderState.FAILED;
				throw new IOException(e);
			}
			end();
			return p;
		}

		public void save(Context context, String fileName) throws IOException {
			if (!begin()) throw new IOException("Saving cancelled");
			Playlist p = playlist;
			DataOutputStream out = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
			try {
				out.writeUTF(FILE_TAG);
				out.writeInt(VERSION);
				writeString(out, p.id);
				writeString(out, p.name);
				writeString(out, p.assetFolder);
				writeString(out, p.defaultArtist);
				writeString(out, p.defaultAlbum);
				writeString(out, p.defaultGenre);
				writeString(out, p.coverArt);
				out.writeUTF(p.shuffleMode.name());
				out.writeUTF(p.repeatMode.name());
				out.writeInt(p.items.size());
				for (AudioItem item : p.items) {
					writeString(out, item.uri);
					writeString(out, item.title);
					writeString(out, item.description);
					out.writeUTF(item.type.name());
					writeString(out, item.artist);
					writeString(out, item.album);
					writeString(out, item.year);
				}
				for (Integer i : p.order) out.writeInt(i);
				out.writeInt(p.currentIndex);
			} catch (IOException e) {
				state = PlaylistLoaderState.FAILED;
				throw e;
			} finally {
				out.close();
			}
			end();
		}

		private static void writeString(DataOutputStream out, String s) throws IOException {
			out.writeBoolean(s != null);
			if (s != null) out.writeUTF(s);
		}

		private static String readString(DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}

		private synchronized boolean begin() {
			if (state == PlaylistLoaderState.CANCELLED) return false;
			state = PlaylistLoaderState.RUNNING;
			return true;
		}

		private synchronized void end() {
			if (state == PlaylistLoaderState.RUNNING) state = PlaylistLoaderState.FINISHED;
		}

		public boolean isPending() {
			return state == PlaylistLoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoaderState.RUNNING;
		}

		/** A load is under way (not yet finished). */
		public boolean isReading() {
			return playlist == null && (isPending() || isRunning());
		}

		/** A save is under way (not yet finished). */
		public boolean isWriting() {
			return playlist != null && (isPending() || isRunning());
		}

		public boolean isCancelled() {
			return state == PlaylistLoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == PlaylistLoaderState.FAILED;
		}
	}
}
