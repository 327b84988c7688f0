/*
 * Test host that does on the JVM what Android does for services, broadcasts and remote files.
 * runUntil is the main loop: each pass advances the main looper, hands queued start intents to one
 * cached instance per service class, destroys services that lost their last binding, and then
 * checks the condition. Local broadcasts and started intents are recorded for assertions, and a
 * small HTTP server answers with the bodies registered through serve. A test creates one Host,
 * uses it throughout and calls close at the end.
 */
package com.mivorio.musik.instrumental;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The part of the Android host that Robolectric leaves to the test: started services reach one
 * real instance of their class, bound services hand out their real binder and end as on a device,
 * and remote files are served on 127.0.0.1 at the port that media_server_url names.
 */
final class Host
{
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main looper by recorder; the tests read it after runUntil returns and may
	 * clear it between steps.
	 */
	final List<Intent> broadcasts = new ArrayList<>();
	final List<Intent> started = new ArrayList<>();
	/**
	 * Concurrent because the HTTP server updates it from its own threads while the test thread
	 * reads it.
	 */
	final Map<String, Integer> requests = new java.util.concurrent.ConcurrentHashMap<>();
	private final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Maps a path to its content type, HTTP status and body, in that order.
	 */
	private final Map<String, Object[]> files = new HashMap<>();
	private HttpServer server;
	private final BroadcastReceiver recorder = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
		}
	};
	/**
	 * Grows with every start intent handed over, so each onStartCommand gets a new start id.
	 */
	private int startId;
	/**
	 * Services that received a start intent; release never destroys these.
	 */
	private final Set<Class<?>> startedTypes = new HashSet<>();
	/**
	 * Component names that were bound at the end of the previous pass of release.
	 */
	private Set<Object> bound = new HashSet<>();

	Host()
	{
		// The support library keeps one LocalBroadcastManager for the process; each test starts
		// with a new one, so no receiver of an earlier test hears this one's broadcasts.
		try
		{
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * Returns the one instance kept for the class, creating it and registering its real binder on
	 * first use.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		Service service = services.get(type);
		if (service == null)
		{
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
			ComponentName name = new ComponentName(app, type);
			IBinder binder = service.onBind(new Intent(app, type));
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), name, binder);
			// A bind intent with one of these actions matches only when registered itself, so the
			// same binder is registered for each of them too.
			for (String action : new String[]{"audio.action.START", "audio.action.PLAY", "AudioCache.action.START"})
			{
				Intent intent = new Intent("com.mivorio.musik.instrumental." + action, null, app, type);
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
			}
		}
		return (T) service;
	}

	/** Records the local broadcasts of these actions. */
	Host listen(String... actions)
	{
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		// Intents sent with CATEGORY_DEFAULT match only filters that list it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		return this;
	}

	Intent last(String action)
	{
		// Searches from the newest recorded broadcast back, so the latest with the action wins;
		// null when none was recorded.
		for (int i = broadcasts.size() - 1; i >= 0; i--)
		{
			if (broadcasts.get(i).getAction().equals(action)) return broadcasts.get(i);
		}
		return null;
	}

	/** Runs the main looper and the started services until the condition holds. */
	void runUntil(Callable<Boolean> condition)
	{
		// Each call gives the condition 10 s of wall-clock time.
		long deadline = System.currentTimeMillis() + 10000;
		try
		{
			while (true)
			{
				// Advances the main looper by 20 ms per pass, so timed messages move on without
				// waiting in real time.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				Intent started;
				while ((started = shadowOf(app).getNextStartedService()) != null)
				{
					Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
					// Robolectric lists the intents of binds among the started ones.
					if (started.getAction() == null && !IntentService.class.isAssignableFrom(type)) continue;
					this.started.add(started);
					// Services get the intent directly, in the order they were started.
					service(type).onStartCommand(started, 0, ++startId);
					startedTypes.add(type);
				}
				release();
				if (condition.call()) return;
				if (System.currentTimeMillis() > deadline) fail("condition not reached");
				// The real sleep leaves time to background threads such as downloads and the HTTP
				// server.
				Thread.sleep(5);
			}
		} catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * Like a device, destroys a service that was bound and never started once its last client
	 * unbinds; a new instance serves the next bind.
	 */
	private void release() throws ReflectiveOperationException
	{
		// Reflection reaches the bound connections' target components, which ShadowInstrumentation
		// keeps in a private map.
		Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForServiceConnection");
		field.setAccessible(true);
		Map<?, ?> targets = (Map<?, ?>) field.get(Shadow.extract(ShadowInstrumentation.getInstrumentation()));
		Set<Object> now = new HashSet<>();
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections())
		{
			Object target = targets.get(connection);
			if (target == null) continue;
			Field component = target.getClass().getField("componentNameForBindService");
			component.setAccessible(true);
			now.add(component.get(target));
		}
		for (Class<?> type : new ArrayList<>(services.keySet()))
		{
			ComponentName name = new ComponentName(app, type);
			// Only a service bound in the previous pass, unbound now and never started is
			// destroyed; on the first pass bound is empty, so nothing is.
			if (bound.contains(name) && !now.contains(name) && !startedTypes.contains(type))
			{
				services.remove(type).onDestroy();
				// A fresh instance with its binder registered is ready for the next bind.
				service(type.asSubclass(Service.class));
			}
		}
		// This pass's bindings become the baseline for the next comparison.
		bound = now;
	}

	void runUntilBroadcast(final String action)
	{
		runUntil(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return last(action) != null;
			}
		});
	}

	/** Serves body under path, with the content type and HTTP status given. */
	Host serve(String path, String contentType, int status, byte[] body) throws IOException
	{
		// Later calls only add files; the server started by the first call serves them all.
		files.put(path, new Object[]{contentType, status, body});
		if (server == null)
		{
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
			server.createContext("/", exchange -> {
				// Every request is counted by path, including those answered 404.
				requests.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
				Object[] file = files.get(exchange.getRequestURI().getPath());
				byte[] data = file != null ? (byte[]) file[2] : new byte[0];
				if (file != null) exchange.getResponseHeaders().add("Content-Type", (String) file[0]);
				// An unregistered path gets 404 with no body; -1 tells the server that no body
				// follows.
				exchange.sendResponseHeaders(file != null ? (Integer) file[1] : 404, data.length > 0 ? data.length : -1);
				try (OutputStream out = exchange.getResponseBody())
				{
					// A large file comes in two halves, so a download can be seen under way.
					int half = data.length > 50000 ? data.length / 2 : data.length;
					out.write(data, 0, half);
					out.flush();
					// For 100000 bytes, 50000 are sent, then a 300 ms pause, then the rest.
					if (half < data.length) sleep(300);
					out.write(data, half, data.length - half);
				}
			});
			server.start();
		}
		return this;
	}

	private static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	void close()
	{
		// Stops the server at once, then stops recording and destroys every kept service instance.
		if (server != null) server.stop(0);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		for (Service service : services.values()) service.onDestroy();
	}
}
