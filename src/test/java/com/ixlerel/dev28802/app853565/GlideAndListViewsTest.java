/*
 * Checks under Robolectric that the application's Glide instance decodes with the ARGB_8888
 * preference, that the screen's RecyclerView gives up its adapter once its activity is destroyed,
 * and that ColumnGridLayoutManager picks a column count from the width the list is laid out at.
 * The three column tests share one helper. It hosts a RecyclerView fixed at 1920 px wide, can
 * detach and reattach it, drains the main looper so layout runs, and returns the span count. The
 * @Config qualifiers decide orientation and screen size for each case.
 */
package com.ixlerel.dev28802.app853565;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

/** Issue 9: the Glide module of the manifest, DetachingRecyclerView and ColumnGridLayoutManager. */
@RunWith(RobolectricTestRunner.class)
public class GlideAndListViewsTest {

    @Test
    public void glideAppliesTheModuleOfTheManifest() throws Exception {
        // Glide.get builds the process-wide instance on first use, and configured modules are
        // applied at that point.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide's own default is PREFER_RGB_565; only GlideConfiguration asks for ARGB_8888
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // getDecodeFormat is not public, so it is read through reflection with access forced on.
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }

    @Test
    public void screenListDropsItsAdapterWhenTheWindowGoesAway() {
        // The audio service is bound before the activity is built, as in every screen test in
        // these files.
        TestHost.bindAudioService();
        ActivityController<Audioplayer_1596049120_222cee85e4> controller =
                Robolectric.buildActivity(Audioplayer_1596049120_222cee85e4.class).setup();
        RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
        assertNotNull(recycler.getAdapter());

        // Only the full lifecycle down to destroy takes the window away; the same RecyclerView
        // reference is checked afterwards.
        controller.pause().stop().destroy();

        assertNull(recycler.getAdapter());
    }

    /**
     * At mdpi one dp is one pixel, so this is a landscape window 1920 px wide and 1080 px tall.
     */
    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void columnsAreAdaptedToTheViewWidth() {
        // reference 1080 (the short side) with 3 columns aims at 360 px; 1920 / 5 = 384 is closest
        assertEquals(5, spanCountOn1920WideView(1));
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void columnsStayAdaptedFromTheGivenCountWhenReattached() {
        // the adapted 5 must not become the base: 1080 / 5 = 216 would give 1920 / 9
        assertEquals(5, spanCountOn1920WideView(3));
    }

    /**
     * The view is still forced to 1920 px here, so keeping 3 columns follows from the portrait
     * configuration and not from the view width.
     */
    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void columnsAreKeptWhenNotAdapted() {
        assertEquals(3, spanCountOn1920WideView(3));
    }

    /** The count after the list is attached that many times. */
    private static int spanCountOn1920WideView(int attachments) {
        // A plain Activity is used so that no app layout or list setup interferes with the
        // measured list.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        // Starts from 3 columns, the given count that the expected values are derived from.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        // The width is fixed at 1920 px whatever the screen size, so every case lays out at the
        // same width.
        frame.addView(recycler, new FrameLayout.LayoutParams(1920, FrameLayout.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        // Idling runs the pending layout pass; without it the width would still be 0 and the check
        // below would fail.
        shadowOf(Looper.getMainLooper()).idle();
        // Runs attachments - 1 times: 1 means the first attachment only, and 3 means two detach
        // and reattach cycles.
        for (int i = 1; i < attachments; i++) {
            frame.removeView(recycler);
            frame.addView(recycler, new FrameLayout.LayoutParams(1920, FrameLayout.LayoutParams.MATCH_PARENT));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Confirms that layout really happened at 1920 px, so the span count reflects that width.
        assertEquals(1920, recycler.getWidth());
        return layoutManager.getSpanCount();
    }
}
