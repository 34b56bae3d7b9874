package co.calvitro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import co.calvitro.database.PrefManager;
import co.calvitro.services.ChatClientService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: the launcher's first screen depends on the login. */
public class SplashActivityTest extends AppTestBase {

	@Test
	public void loggedOutOpensLoginScreen() {
		SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(LoginOrRegisterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loggedInStartsServiceAndChatScreen() {
		PrefManager.getInstance(app).saveLogin("someone", "secret");
		SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ChatClientService.class.getName(), service.getComponent().getClassName());
		assertEquals(ChatActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
