/*
 * Registers two accounts and keeps the stranger connected through a live XMPP session. It then
 * logs the second account in with the service running and taps the random-connect button. The
 * matched name is the toast text after its "Connecting with " prefix. The test waits for that
 * user's chat page and for an open ChatUser row in the local database.
 */
package co.calvitro;

import static org.junit.Assert.assertNotEquals;

import co.calvitro.database.ChatsDb;
import co.calvitro.objects.ChatUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** "Connect with a random stranger" opens a chat with someone online (a peer is online for sure). */
public class ConnectRandomUserTest extends ScreenSteps {

	@Test
	public void connectsWithAnOnlineStranger() throws Exception {
		String stranger = newName("strg"), me = newName("lone");
		register(stranger, "pw1234");
		peer(stranger, "pw1234");
		register(me, "pw1234");
		loginAndStartService(me, "pw1234");
		openChatScreen();
		chat.findViewById(R.id.connect_random).performClick();
		waitFor("matched", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Connecting with "));
		String matched = ShadowToast.getTextOfLatestToast().substring("Connecting with ".length());
		assertNotEquals(me, matched);
		shownChat(matched + "@chatserver.example");
		waitFor("stranger kept as a contact", () -> {
			for (ChatUser u : ChatsDb.getInstance(app).getChatUsers())
				if (u.bare_jid.equals(matched + "@chatserver.example") && u.isOpen()) return true;
			return false;
		});
	}
}
