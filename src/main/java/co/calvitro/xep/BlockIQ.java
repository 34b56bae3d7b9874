/*
 * Represents an IQ in the urn:xmpp:blocking namespace whose child element is block, unblock or
 * blocklist, holding bare JIDs as items. Callers create it with the element name and add JIDs, and
 * Smack calls getIQChildElementBuilder to write one item element per JID. BlockIQProvider fills
 * the same list when parsing, and duplicates are kept.
 */
package co.calvitro.xep;

import co.calvitro.extras.Utils;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;

public class BlockIQ extends IQ {

	public static final String ELEMENT_NAMESPACE = "urn:xmpp:blocking";
	public static final String ELEMENTNAME_BLOCK = "block";
	public static final String ELEMENTNAME_UNBLOCK = "unblock";
	public static final String ELEMENTNAME_BLOCKLIST = "blocklist";
	public ArrayList<String> items;
	
	public BlockIQ(String elementName) {
		super(elementName,ELEMENT_NAMESPACE);
		items = new ArrayList<>();
		// block and unblock are sent as set; any other name keeps the IQ's default type.
		switch(elementName) {
			case ELEMENTNAME_BLOCK:
				this.setType(IQ.Type.set);
			break;
			case ELEMENTNAME_UNBLOCK:
				this.setType(IQ.Type.set);
			break;
			default:
			break;
		}
	}

	public void addItem(String bareJid) {		
		items.add(bareJid);		
	}
	
	public ArrayList<String> getItems() {
		return this.items;
	}
	
	@Override
	public String toString() {
		return this.getChildElementName()+":"+items;
	}
	
	public boolean isBlockList() {
		return (
				this.getChildElementName().
				equals(ELEMENTNAME_BLOCKLIST));
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {

		// With items, the child tag is closed with > and gets one self-closed item element with a
		// jid attribute per JID; without items the child is written self-closed.
		if(items.size() > 0) {
			xml.rightAngleBracket();
			for(String jid : items) {
				xml.halfOpenElement("item");
				xml.attribute("jid",jid);
				Utils.log("Rowan", "adding attrib:"+jid);
				xml.closeEmptyElement();
			}
		} else {
			xml.setEmptyElement();
		}
	return xml;
	}
	
}
