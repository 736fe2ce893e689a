package com.ixlerel.dev28802.app853565;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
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
    private int startId;

    @Test
    public void startEveryLauncherActivity() throws Exception {
        server = serve();
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));

        // the screens bind AudioService by class; the device would hand them its binder
        Intent bind = new Intent("com.ixlerel.dev28802.app853565.audio.action.START", null, app, AudioService.class);
        Service audioService = Robolectric.buildService(AudioService.class, bind).create().get();
        services.put(AudioService.class.getName(), audioService);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(bind));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> activities = app.getPackageManager().queryIntentActivities(launcher, 0);
        assertFalse("no launcher activity in the manifest", activities.isEmpty());
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        for (ResolveInfo info : activities) {
            String name = info.activityInfo.name;
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type,
                    new Intent(launcher).setClassName(app, name)).setup();
            runStartedServices();
            Activity activity = controller.get();
            View decor = activity.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, decor.getWidth(), decor.getHeight());
            print(activity);
            File png = new File(dir, type.getSimpleName() + ".png");
            draw(decor, png);
            System.out.println("  picture: " + png.getAbsolutePath());
            controller.pause().stop().destroy();
            runStartedServices();
        }
    }

    /** Runs the services the screens started (the device's part), until none is left. */
    private void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 100; round++) {
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                service = Robolectric.buildService(type, intent).create().get();
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    private static void idle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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
        assertNotNull(view);
        return view.getText().toString();
    }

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
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The server the sample tracks point at: the files under /www, the stream and its status page. */
    private static HttpServer serve() throws Exception {
        HttpServer server = null;
        for (long end = System.currentTimeMillis() + 60000; server == null; Thread.sleep(500)) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            InputStream in = StartScreens.class.getResourceAsStream(
                    "/www" + (path.equals("/stream") ? "/audio/tone3.wav" : path));
            if (in == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = in.readAllBytes();
                in.close();
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html"
                        : path.endsWith(".m3u") ? "audio/x-mpegurl" : "audio/x-wav");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }
}
