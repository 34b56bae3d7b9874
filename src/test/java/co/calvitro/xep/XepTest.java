/*
 * Round-trips the app's custom XMPP stanzas through Smack: each object is turned into XML with
 * toXML() and parsed back with PacketParserUtils, using the providers registered before every
 * test. Blocking IQs are checked for their type and item lists in both directions. File and action
 * message extensions are checked for values containing characters that XML must escape. The
 * providers must be registered first, or the parser would not produce these classes.
 */
package co.calvitro.xep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.calvitro.AppTestBase;

import java.util.Arrays;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Before;
import org.junit.Test;

public class XepTest extends AppTestBase {

	/** The providers as ChatClientService registers them. */
	@Before
	public void registerProviders() {
		// Each of the three element names in the urn:xmpp:blocking namespace gets its own
		// BlockIQProvider, created with that name.
		for (String name : Arrays.asList("block", "blocklist", "unblock"))
			ProviderManager.addIQProvider(name, "urn:xmpp:blocking", new BlockIQProvider(name));
		ProviderManager.addExtensionProvider("file", "swap:xmpp:file", new FileExtensionProvider());
		ProviderManager.addExtensionProvider("action", "swap:xmpp:action", new ActionMessageProvider());
	}

	/**
	 * The unchecked cast lets the caller's variable choose the type; a stanza parsed as a
	 * different class fails with a ClassCastException at the assignment.
	 */
	private static <T> T parse(CharSequence xml) throws Exception {
		@SuppressWarnings("unchecked")
		T t = (T) PacketParserUtils.parseStanza(xml.toString());
		return t;
	}

	/** block / unblock go out as set with their items; a blocklist request is an empty get, and its result is read item by item. */
	@Test
	public void blockIqsOutAndBack() throws Exception {
		BlockIQ block = new BlockIQ(BlockIQ.ELEMENTNAME_BLOCK);
		block.addItem("bob@chatserver.example");
		block.addItem("eve@chatserver.example");
		// Parsing the outgoing XML proves that the block items were written and can be read back
		// in order.
		BlockIQ sent = parse(block.toXML());
		assertEquals(IQ.Type.set, sent.getType());
		assertEquals(Arrays.asList("bob@chatserver.example", "eve@chatserver.example"), sent.getItems());
		assertFalse(sent.isBlockList());

		// Unblock, like block, changes state and so is a set.
		assertEquals(IQ.Type.set, new BlockIQ(BlockIQ.ELEMENTNAME_UNBLOCK).getType());

		BlockIQ request = new BlockIQ(BlockIQ.ELEMENTNAME_BLOCKLIST);
		String xml = request.toXML().toString();
		// A blocklist request is written as an empty element with no items.
		assertTrue(xml, xml.contains("<blocklist xmlns='urn:xmpp:blocking'/>"));
		assertEquals(IQ.Type.get, request.getType());

		BlockIQ result = parse("<iq type='result' id='b1' to='me@chatserver.example/r'><blocklist xmlns='urn:xmpp:blocking'>"
				+ "<item jid='bob@chatserver.example'/><item jid='eve@chatserver.example'/></blocklist></iq>");
		assertTrue(result.isBlockList());
		assertEquals(Arrays.asList("bob@chatserver.example", "eve@chatserver.example"), result.getItems());
		// A result with an empty blocklist gives an empty item list.
		BlockIQ empty = parse("<iq type='result' id='b2'><blocklist xmlns='urn:xmpp:blocking'/></iq>");
		assertEquals(0, empty.getItems().size());
	}

	/** File and action extensions survive XML escaping and come back from their providers inside a message. */
	@Test
	public void fileAndActionExtensionsInMessagesOutAndBack() throws Exception {
		FileExtension file = new FileExtension();
		// The name, URL and caption hold &, quotes and angle brackets, which must be escaped on
		// the way out and restored on the way in.
		file.setName("tom & \"jerry\" <1>.jpg");
		file.setUrl("http://uploads.example/xmpp/upload/k1?a=1&b=2");
		file.setSize(20480);
		file.setCaption("it's <fun>");
		Message m = new Message("bob@chatserver.example", Message.Type.chat);
		m.addExtension(file);
		// The extension is read back from the parsed message by its element name and namespace.
		FileExtension back = ((Message) parse(m.toXML())).getExtension("file", "swap:xmpp:file");
		assertEquals("tom & \"jerry\" <1>.jpg", back.getName());
		assertEquals("http://uploads.example/xmpp/upload/k1?a=1&b=2", back.getUrl());
		assertEquals(20480, back.getSize());
		assertEquals("it's <fun>", back.getCaption());
		assertNull(back.getThumbUrl()); // written as "" and ignored when read
		// The local field comes back as an empty string, not null.
		assertEquals("", back.getLocal());

		ActionMessage invite = new ActionMessage(ActionMessage.Type.InviteToMuc);
		invite.setText1("R&D <lounge>@conference.chatserver.example");
		Message im = new Message("bob@chatserver.example", Message.Type.chat);
		im.addExtension(invite);
		ActionMessage action = ((Message) parse(im.toXML())).getExtension("action", "swap:xmpp:action");
		assertEquals(ActionMessage.Type.InviteToMuc, action.getType());
		// The room name with & and angle brackets comes back unchanged.
		assertEquals("R&D <lounge>@conference.chatserver.example", action.getText1());
	}
}
