/*
 * Builds an ActionMessage from the attributes of an action element. It first logs the attribute
 * count and each attribute name and value through Utils.log.
 */
package co.calvitro.xep;

import co.calvitro.extras.Utils;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ActionMessageProvider 
extends ExtensionElementProvider<ActionMessage>{

	public static final String NAMESPACE = "swap:xmpp:action";
	public static final String ELEMENT = "action";	
	
	@Override
	public ActionMessage parse(XmlPullParser parser,int initialDepth)
	throws XmlPullParserException, IOException, SmackException {
		int total = parser.getAttributeCount();
		Utils.log("Rowan", "total-attributes:"+total);
		for(int i=0;i<total;i++) {
			Utils.log("Rowan", "attr:"+parser.getAttributeName(i)+":"+parser.getAttributeValue(i));
		}
		// A missing or non-numeric type attribute makes Integer.parseInt throw
		// NumberFormatException. A missing text1 leaves the text null, which matches what
		// ActionMessage omits on output.
		ActionMessage action_message = 
		new ActionMessage(Integer.parseInt(parser.getAttributeValue(null,"type")));
		action_message.setText1(parser.getAttributeValue(null,"text1"));
	return action_message;
	}
}
