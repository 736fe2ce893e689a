/*
 * Opens each launcher activity that the package manager resolves for the app, with the local
 * server running and AudioService handed to the services it starts. Each window is laid out at
 * 360x640dp, then its title, rows, current track, times and visible control buttons are printed,
 * and its drawing is saved as a PNG. Screens are opened and destroyed one at a time, and the
 * started services are run after both opening and closing each screen.
 */
package com.ixlerel.dev28802.app853565;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/**
 * The start: opens every launcher activity of the manifest as a device would, with the local
 * server the sample tracks point at, prints what each screen shows and draws it into
 * screens.dir (target/screens). Run with: mvn -B test -Dtest=StartScreens
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartScreens {

    private HttpServer server;
    private final Map<String, Service> services = new HashMap<>();

    @Test
    public void startEveryLauncherActivity() throws Exception {
        server = TestHost.serveWww();
        Application app = RuntimeEnvironment.getApplication();
        // Every media source reports a 400 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));

        // the screens bind AudioService by class; the device would hand them its binder
        services.put(AudioService.class.getName(), TestHost.bindAudioService().get());

        // setPackage limits the query to this app's activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> activities = app.getPackageManager().queryIntentActivities(launcher, 0);
        assertFalse("no launcher activity in the manifest", activities.isEmpty());
        // The screens.dir system property overrides the folder, and mkdirs creates it when it is
        // missing.
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        for (ResolveInfo info : activities) {
            String name = info.activityInfo.name;
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            // The launch intent keeps ACTION_MAIN and CATEGORY_LAUNCHER, with its component set to
            // this activity.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type,
                    new Intent(launcher).setClassName(app, name)).setup();
            TestHost.runStartedServices(services);
            Activity activity = controller.get();
            View decor = activity.getWindow().getDecorView();
            // Exact measure at the window's own size, then layout, so rows exist and the bitmap
            // gets a non-zero size.
            decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, decor.getWidth(), decor.getHeight());
            print(activity);
            File png = new File(dir, type.getSimpleName() + ".png");
            draw(decor, png);
            System.out.println("  picture: " + png.getAbsolutePath());
            // Each screen is closed before the next one opens, and services started by the close
            // are run too.
            controller.pause().stop().destroy();
            TestHost.runStartedServices(services);
        }
    }

    private static void print(Activity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("== " + activity.getClass().getSimpleName());
        System.out.println("  title: " + toolbar.getTitle());
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            View state = row.findViewById(R.id.row_state);
            // A row is marked current when its state icon is visible.
            System.out.println("  row " + (i + 1) + ": " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description)
                    + (state.getVisibility() == View.VISIBLE ? " [current]" : ""));
        }
        System.out.println("  track: " + text(activity.getWindow().getDecorView(), R.id.track_title)
                + "  time: " + text(activity.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(activity.getWindow().getDecorView(), R.id.time_total));
        StringBuilder buttons = new StringBuilder();
        collectButtons(activity.findViewById(R.id.music_controls), buttons);
        System.out.println("  controls:" + buttons);
    }

    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // Fails the run when a screen lacks one of the text views printed.
        assertNotNull(view);
        return view.getText().toString();
    }

    /**
     * Depth-first walk in child order. Only a button's own visibility is checked, so buttons
     * inside a hidden group are still listed if they are visible themselves.
     */
    private static void collectButtons(View view, StringBuilder out) {
        if (view instanceof ImageButton && view.getVisibility() == View.VISIBLE) {
            out.append(" [").append(view.getContentDescription()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectButtons(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void draw(View decor, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }
}
