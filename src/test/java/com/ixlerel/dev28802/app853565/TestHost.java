package com.ixlerel.dev28802.app853565;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** What the tests need of the device and the network: the local server, the bound AudioService, started services, broadcasts. */
final class TestHost {
	private static int startId;

	private TestHost() {
	}

	/** A server on 127.0.0.1:8089, not started; other test runs may hold the port for a moment, so the bind is retried for 60 s. */
	static HttpServer bind() {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				return HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) throw new AssertionError(e);
				try { Thread.sleep(300); } catch (InterruptedException ie) { throw new AssertionError(ie); }
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The started server the sample tracks point at: the files under class-path /www, and the stream (tone3.wav). */
	static HttpServer serveWww() {
		HttpServer server = bind();
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = www(path.equals("/stream") ? "/audio/tone3.wav" : path);
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			} else {
				send(exchange, 200, path.endsWith(".html") ? "text/html"
						: path.endsWith(".m3u") ? "audio/x-mpegurl" : "audio/x-wav", body);
			}
		});
		server.start();
		return server;
	}

	/** A file of the server (class-path /www), or null. */
	static byte[] www(String path) throws IOException {
		try (InputStream in = TestHost.class.getResourceAsStream("/www" + path)) {
			return in == null ? null : in.readAllBytes();
		}
	}

	/** Answers the exchange with the body, of that Content-Type (null: none), and closes it. */
	static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** A created AudioService whose binder Robolectric hands to the screens that bind it. */
	static ServiceController<AudioService> bindAudioService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(app, AudioService.class);
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class, bind).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), controller.get().onBind(bind));
		return controller;
	}

	/** The support LocalBroadcastManager is a static singleton: drops what earlier tests left in it. */
	static void resetLocalBroadcasts() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	/** Adds the local broadcasts of prefix + each name (category DEFAULT) to the list as they come. */
	static void record(final List<Intent> into, String prefix, String... names) {
		IntentFilter filter = new IntentFilter();
		for (String name : names) filter.addAction(prefix + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				into.add(intent);
			}
		}, filter);
	}

	/** Runs the main and the background loopers (IntentService workers) until all are idle. */
	static void idle() {
		for (int i = 0; i < 3; i++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static Class<? extends Service> serviceClass(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Starts a new instance of the intent's service with it, as startService would: the intent
	 * crosses a Parcel, so its extras come back through their CREATORs.
	 */
	static void startService(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent delivered = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		delivered.setExtrasClassLoader(TestHost.class.getClassLoader());
		Robolectric.buildService(serviceClass(delivered), delivered).create().startCommand(0, 1);
	}

	/**
	 * Runs the services the screens started, as a device would, until none is left: one instance a
	 * class, kept in services, each intent through its onStartCommand. The clock moves on 60 ms a round.
	 */
	static void runStartedServices(Map<String, Service> services) {
		Application app = RuntimeEnvironment.getApplication();
		for (int round = 0; round < 100; round++) {
			for (int i = 0; i < 3; i++) {
				for (Looper looper : ShadowLooper.getAllLoopers()) {
					if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
				}
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			}
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) return;
			String name = intent.getComponent().getClassName();
			Service service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService(serviceClass(intent), intent).create().get();
				services.put(name, service);
			}
			service.onStartCommand(intent, 0, ++startId);
		}
	}
}
