/*
 * Drives the three player screens under Robolectric and checks their shared frame: the toolbar
 * title and list rows, the control bar, the shuffle and repeat buttons and their stored state, the
 * options and row context menus, and auto-play from the launch intent. Each test opens screens
 * through open, which records the controller for teardown, runs the started services with the
 * AudioService bound in setup, and lays the window out so RecyclerView rows exist. After a click
 * or menu action, the tests run the started services again and then read playback state from that
 * same AudioService. preparedMenu, longPress and pick reach the menus as the screen builds them
 * before showing them.
 */
package com.ixlerel.dev28802.app853565;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Issue 5: the screens on their base activity and track list. Each job runs on one screen; the
 * screens share the code paths, so the jobs are spread over them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ScreenFrameTest {

    private Application app;
    private AudioService audioService;
    /**
     * Keyed by service class name. Setup puts the bound AudioService here, so every call to
     * TestHost.runStartedServices gets the instance that audioService points at and that the
     * assertions read.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Started when a test first needs it, either in open or in the test itself, and stopped in
     * teardown when set.
     */
    private HttpServer server;
    /**
     * Every controller opened during the test, including those a test destroys itself, so that
     * teardown can close the ones still alive.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void bindAudioService() {
        app = RuntimeEnvironment.getApplication();
        // Every media source reports a 60000 ms duration and no preparation delay, so the shadow
        // player can prepare and play any track a screen picks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audioService = TestHost.bindAudioService().get();
        services.put(AudioService.class.getName(), audioService);
    }

    @After
    public void closeScreensAndServer() {
        // LocalBroadcastManager outlives the test, so no screen may stay open to receive
        for (ActivityController<?> controller : screens) {
            // Controllers a test already destroyed are skipped, because destroying them again
            // would run their lifecycle twice.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        // stop(0) shuts the server down without waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    @Test
    public void screensOpenWithTitleRowsAndControls() throws Exception {
        // screen 1 builds its list from its arrays, screen 3 has its playlist entry expanded
        Activity s1 = open(Audioplayer_1596049120_222cee85e4.class).get();
        assertEquals("Sample Tones", ((Toolbar) s1.findViewById(R.id.toolbar)).getTitle());
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audioplayer_1596049120_222cee85e4_track_titles)),
                rowTitles(s1));
        assertControls(s1);

        Activity s3 = open(Audioplayer_1596053650_5f32262b07.class).get();
        assertEquals("Mixed Sounds", ((Toolbar) s3.findViewById(R.id.toolbar)).getTitle());
        // rowTitles reads only attached children, so this is the list shown in the 1000dp-tall
        // window after layout.
        assertEquals(Arrays.asList("Low Tone", "Downloaded Tone", "Local Radio", "Evening Chime", "Night Chime"),
                rowTitles(s3));
        assertControls(s3);
    }

    @Test
    public void shuffleAndRepeatButtonsCycleTheModesAndAreStored() throws Exception {
        ActivityController<Audioplayer_1596053635_88bb8fad1f> controller = open(Audioplayer_1596053635_88bb8fad1f.class);
        Activity screen = controller.get();
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        // The colour filter while shuffle is off is kept so that on can be told from off without
        // knowing the tint.
        Object shuffleOff = shuffle.getColorFilter();

        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(shuffleOff, shuffle.getColorFilter());
        // A third click leaves shuffle on, so the reopened screen has to show it on.
        shuffle.performClick();

        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. ALL_TRACKS and OFF
        // share the plain repeat icon, so only the toast tells those two apart.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }
        // After three clicks the cycle is back at OFF, which confirms it has exactly three steps.
        assertEquals(Playlist.RepeatMode.OFF, audioService.getRepeatMode());
        // One more click leaves repeat on the current track for the reopened screen.
        repeat.performClick();

        // shuffle on and repeat one track are what the next start shows
        controller.pause().stop().destroy();
        // A fresh activity of the same class has to restore both modes, so they are kept somewhere
        // beyond the destroyed activity.
        Activity next = open(Audioplayer_1596053635_88bb8fad1f.class).get();
        assertNotEquals(shuffleOff, ((ImageButton) next.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) next.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        Menu menu = preparedMenu(next);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void optionsSubmenusSetTheModesAndShowTheCheckedChoice() throws Exception {
        Activity screen = open(Audioplayer_1596053650_5f32262b07.class).get();
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        Object shuffleOff = shuffle.getColorFilter();
        // Before any change, each submenu checks its off item.
        Menu menu = preparedMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

        // performIdentifierAction picks the item as a tap would, and the order of the two picks
        // does not matter.
        menu.performIdentifierAction(R.id.repeat_mode_single, 0);
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);

        // A single menu choice updates both the service and the indicator buttons.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        // The menu is prepared again because the checked marks are set during preparation.
        menu = preparedMenu(screen);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        menu.performIdentifierAction(R.id.repeat_mode_all, 0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        assertTrue(preparedMenu(screen).findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void optionsMenuSharesStopsAndGoesToTheCurrentTrack() throws Exception {
        Activity screen = open(Audioplayer_1596049120_222cee85e4.class).get();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // With nothing playing, this menu entry only shows a toast and scrolls nothing.
        preparedMenu(screen).performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        // Tapping the first row requests playback, but the service plays only once the started
        // services have run.
        recycler.getChildAt(0).performClick();
        TestHost.runStartedServices(services);
        assertTrue(audioService.isPlaying());
        // A new layout rebinds the row so it shows its playing state.
        layout(screen);
        ImageView state = (ImageView) recycler.getChildAt(0).findViewById(R.id.row_state);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, shadowOf(state.getDrawable()).getCreatedFromResId());
        // The current row shows the play arrow and is also marked activated.
        assertTrue(recycler.getChildAt(0).isActivated());

        Menu menu = preparedMenu(screen);
        menu.performIdentifierAction(R.id.share, 0);
        // getNextStartedActivity removes the intent from the shadow's queue, so the later check
        // sees only the context menu's share.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + audioService.getNowPlayingText(), share.getStringExtra(Intent.EXTRA_TEXT));

        // Stop goes through the started services just as play does.
        menu.performIdentifierAction(R.id.stop, 0);
        TestHost.runStartedServices(services);
        assertTrue(audioService.isStopped());

        // the context menu's Share sends the text of its row
        List<MenuItem> items = longPress(recycler.getChildAt(1));
        pick(items, "Share");
        share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Row 1 of Audioplayer_1596049120_222cee85e4 is High Tone, the same track that
        // AutoPlayTrack 1 plays in the auto-play test.
        assertEquals("Listening to High Tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "w360dp-h300dp")
    public void goToCurrentTrackBringsItsRowIntoView() throws Exception {
        // The 300dp-tall window set on this test shows only part of each list, so the last row can
        // be scrolled out of view.
        for (Class<? extends Activity> screenClass : Arrays.asList(Audioplayer_1596049120_222cee85e4.class,
                Audioplayer_1596053635_88bb8fad1f.class, Audioplayer_1596053650_5f32262b07.class)) {
            ActivityController<? extends Activity> controller = open(screenClass);
            Activity screen = controller.get();
            RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
            LinearLayoutManager rows = (LinearLayoutManager) recycler.getLayoutManager();
            int last = recycler.getAdapter().getItemCount() - 1;
            // The last row is scrolled into view first, so that it has a laid-out view to click.
            rows.scrollToPosition(last);
            layout(screen);
            rows.findViewByPosition(last).performClick();
            TestHost.runStartedServices(services);
            // Back at the top, the assertion confirms that the playing row is now off screen.
            rows.scrollToPosition(0);
            layout(screen);
            assertTrue(rows.findLastVisibleItemPosition() < last);

            // Going to the current track has to scroll until the playing last row is the last
            // visible position.
            preparedMenu(screen).performIdentifierAction(R.id.goto_current_track, 0);
            layout(screen);
            assertEquals(last, rows.findLastVisibleItemPosition());
            // Each screen is destroyed before the next screen class opens, and teardown then skips
            // it as already destroyed.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void rowContextMenuOffersTrackInfoSoundsAndShare() throws Exception {
        Activity screen = open(Audioplayer_1596053635_88bb8fad1f.class).get();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);

        List<MenuItem> items = longPress(recycler.getChildAt(1));
        // The dialog title is the title of the long-pressed row.
        assertEquals("Downloaded Tone", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"),
                titles(items));
        // Each item id is the row index (1 here), which lets a single handler know which track the
        // menu was opened for.
        for (MenuItem item : items) assertEquals(1, item.getItemId());
        ShadowDialog.getLatestDialog().dismiss();

        // without telephony there is no ringtone to set
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Row 3 this time, so every id follows the row and equals 3.
        items = longPress(recycler.getChildAt(3));
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"), titles(items));
        for (MenuItem item : items) assertEquals(3, item.getItemId());
    }

    @Test
    public void autoPlayTrackOfTheLaunchPlaysOnlyAnExistingRow() throws Exception {
        // the adapter has no item past the end of the list, so nothing is played for it
        screens.add(Robolectric.buildActivity(Audioplayer_1596049120_222cee85e4.class,
                new Intent(app, Audioplayer_1596049120_222cee85e4.class).putExtra("AutoPlayTrack", 4)).setup());
        // No track plays for the out-of-range index, so the service remains stopped.
        TestHost.runStartedServices(services);
        assertTrue(audioService.isStopped());

        screens.add(Robolectric.buildActivity(Audioplayer_1596049120_222cee85e4.class,
                new Intent(app, Audioplayer_1596049120_222cee85e4.class).putExtra("AutoPlayTrack", 1)).setup());
        TestHost.runStartedServices(services);
        assertTrue(audioService.isPlaying());
        // Index 1 is an existing row and plays the second title of
        // Audioplayer_1596049120_222cee85e4.
        assertEquals("High Tone", audioService.getCurrentItem().title);
    }

    @Test
    public void autoPlayTrackIsNotPlayedAgainWhenTheScreenIsRecreated() throws Exception {
        // All three screen classes run in this loop, so the server is started once up front
        // instead of through open.
        server = TestHost.serveWww();
        for (Class<? extends Activity> screenClass : Arrays.asList(Audioplayer_1596049120_222cee85e4.class,
                Audioplayer_1596053635_88bb8fad1f.class, Audioplayer_1596053650_5f32262b07.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass,
                    new Intent(app, screenClass).putExtra("AutoPlayTrack", 1)).setup();
            screens.add(controller);
            TestHost.runStartedServices(services);
            // Next moves playback from row 1 to row 2, so a replay of the auto-play track would
            // show up as a move back.
            controller.get().findViewById(R.id.next).performClick();
            TestHost.runStartedServices(services);
            // stopped, so screens 2 and 3 would also play track 1 again once their list is loaded
            preparedMenu(controller.get()).performIdentifierAction(R.id.stop, 0);
            TestHost.runStartedServices(services);
            layout(controller.get());
            // The title of row 2, the row that next moved to.
            String movedTo = rowTitles(controller.get()).get(2);
            assertEquals(movedTo, audioService.getCurrentItem().title);
            // recreate keeps the launch intent with its AutoPlayTrack extra, so the new instance
            // must recognise that the extra was already handled.
            controller.recreate();
            TestHost.runStartedServices(services);
            // The message names the screen class, so a failure shows which of the three screens
            // replayed its track.
            assertEquals(screenClass.getName(), movedTo, audioService.getCurrentItem().title);
            controller.pause().stop().destroy();
        }
    }

    /** Starts a screen as a device would, running the services it starts until none is left. */
    private <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        // Every screen class except Audioplayer_1596049120_222cee85e4 needs the local server. It
        // is started on first need and reused by later opens in the same test.
        if (screen != Audioplayer_1596049120_222cee85e4.class && server == null) {
            server = TestHost.serveWww();
        }
        // setup runs create, start, postCreate, resume and visible in order, as a device launch
        // would.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        TestHost.runStartedServices(services);
        // Layout comes after the services ran, so the attached rows reflect the loaded list.
        layout(controller.get());
        return controller;
    }

    /**
     * Measures the decor view exactly at its current size and lays it out, so RecyclerView
     * attaches rows for the current adapter and scroll position. The tests call this after each
     * scroll or state change before reading rows.
     */
    private static void layout(Activity screen) {
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
    }

    /**
     * Titles of the attached rows, in child order. Rows scrolled away or not yet laid out are
     * missing, so callers lay out first.
     */
    private static List<String> rowTitles(Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /**
     * The five buttons must be visible and the seek bar must exist. The current time reads 0:00
     * because nothing has played on a freshly opened screen.
     */
    private static void assertControls(Activity screen) {
        View controls = screen.findViewById(R.id.music_controls);
        assertNotNull(controls);
        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertEquals(View.VISIBLE, controls.findViewById(id).getVisibility());
        }
        assertNotNull(controls.findViewById(R.id.seekbar));
        assertEquals("0:00", ((TextView) controls.findViewById(R.id.time_current)).getText().toString());
    }

    /** The toolbar's options menu as the screen prepares it before showing it. */
    private static Menu preparedMenu(Activity screen) {
        // The rebuild is handed to the main looper, which is idled before the toolbar's menu is
        // read.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // onPrepareOptionsMenu is called directly so the checked marks are set as they would be
        // just before showing. Actions on the returned Menu still reach the screen.
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Long-presses a row and returns the items of the context menu it opens. */
    private static List<MenuItem> longPress(View row) {
        // performLongClick returns false when no listener consumed it, so a row without a context
        // menu fails here.
        assertTrue(row.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        // The context menu appears as an AlertDialog whose list adapter yields the MenuItems
        // themselves, which is why the cast is used.
        ListAdapter adapter = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) items.add((MenuItem) adapter.getItem(i));
        return items;
    }

    private static void pick(List<MenuItem> items, String title) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        int position = titles(items).indexOf(title);
        // Clicks the item's list position as a tap on the dialog would, then idles so any work the
        // handler posted runs before the caller checks.
        dialog.getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> titles(List<MenuItem> items) {
        List<String> titles = new ArrayList<>();
        for (MenuItem item : items) titles.add(item.getTitle().toString());
        return titles;
    }
}
