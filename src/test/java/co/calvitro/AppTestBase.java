package co.calvitro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.MediaStore;

import co.calvitro.database.ChatsDb;
import co.calvitro.database.PrefManager;
import co.calvitro.extras.Constants;
import co.calvitro.helpers.HttpHelper;
import co.calvitro.notification.NotificationHelper;
import co.calvitro.services.ChatClientService;

import com.melsalix.utils.loader.ImageLoader;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.io.OutputStream;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the Android host's part for the app under Robolectric: fresh singletons for each test, the
 * chat service created and bound as the system would, the main looper idled while waiting, and a
 * second person played with a plain Smack connection to prosody (started by stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Application app;
	protected ChatClientService service;
	private XMPPTCPConnection peer;

	@Before
	public void freshApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		resetStatic(ChatsDb.class, "instance");
		resetStatic(PrefManager.class, "instance");
		resetStatic(NotificationHelper.class, "nHelper");
		resetStatic(HttpHelper.class, "helper");
		resetStatic(ImageLoader.class, "instance");
		resetStatic(Constants.class, "client");
		resetStatic(Constants.class, "picasso");
	}

	@After
	public void stopConnections() {
		if (service != null) service.tryDisconnect();
		if (peer != null) peer.disconnect();
	}

	private static void resetStatic(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	protected static String newName(String prefix) {
		return prefix + Long.toString(System.nanoTime() % 2176782336L, 36);
	}

	/** Creates an account the way the register screen does, for people the test only talks to. */
	protected static JSONObject register(String username, String password) throws Exception {
		String boundary = "b" + System.nanoTime();
		StringBuilder body = new StringBuilder();
		String[][] fields = { { "username", username }, { "password", password }, { "gender", "1" }, { "avatar", "" }, { "location", "" } };
		for (String[] f : fields)
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(f[0]).append("\"\r\n\r\n").append(f[1]).append("\r\n");
		body.append("--").append(boundary).append("--\r\n");
		HttpURLConnection c = (HttpURLConnection) new URL("https://chat-server.example/xmpp/register_user.php").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		return new JSONObject(read(c));
	}

	protected static String get(String url) throws IOException {
		return read((HttpURLConnection) new URL(url).openConnection());
	}

	protected static String enc(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String read(HttpURLConnection c) throws IOException {
		try (Scanner s = new Scanner(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8")) {
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}

	/** Logs the app in and creates its chat service, bound for every activity that asks for it. */
	protected ChatClientService loginAndStartService(String username, String password) {
		PrefManager.getInstance(app).saveLogin(username, password);
		return startService();
	}

	/** The host's part when the app starts its chat service: creates it and binds it for every activity. */
	protected ChatClientService startService() {
		ServiceController<ChatClientService> controller = Robolectric.buildService(ChatClientService.class).create();
		service = controller.get();
		Intent intent = new Intent(app, ChatClientService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatClientService.class), service.onBind(intent));
		waitFor("chat service connected", () -> service.isConnected());
		return service;
	}

	/** The host's part when a camera app is installed: it answers ACTION_IMAGE_CAPTURE. */
	protected void installCamera() {
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
	}

	/** A second person: a plain Smack client logged in to prosody. */
	protected XMPPTCPConnection peer(String username, String password) throws Exception {
		XMPPTCPConnectionConfiguration conf = XMPPTCPConnectionConfiguration.builder().setHost("chat.chatservice.example")
				.setServiceName("chatserver.example").setUsernameAndPassword(username, password)
				.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).setResource("peer").build();
		peer = new XMPPTCPConnection(conf);
		peer.connect();
		peer.login();
		return peer;
	}

	/** Runs the main looper until the condition holds, failing after 30 seconds. */
	protected static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 30000;
		try {
			while (!Boolean.TRUE.equals(condition.call())) {
				shadowOf(Looper.getMainLooper()).idle();
				if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
				Thread.sleep(50);
			}
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
