/*
 * Carries an action code and an optional text as a custom XMPP message extension. It is written as
 * one attribute-only element in the swap:xmpp:action namespace, and ActionMessageProvider reads
 * the same two attributes back.
 */
package co.calvitro.xep;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

public class ActionMessage implements ExtensionElement{

		private int type;
		private String text1;
		
		/**
		 * These are the known action codes; the type field is a plain int, so other values pass
		 * through unchecked.
		 */
		public static class Type {
			public static final int InviteToMuc = 1;
		}
		
		public ActionMessage(int type) {
			this.type = type;
		}
		
		public int getType() {
			return this.type;
		}
		
		public String getText1() {
			return this.text1;
		}
		
		public void setText1(String text) {
			this.text1 = text;
		}
		
		@Override
		public String toString() {
			return "action_message:"+type+":text1:"+text1;
		}
		
	    @Override
	    public String getElementName() {
	        return ActionMessageProvider.ELEMENT;
	    }

	    @Override
	    public CharSequence toXML() {
	    	StringBuilder builder = new StringBuilder();
			builder.append("<").append(ActionMessageProvider.ELEMENT).append(" xmlns=\"").
		    append(ActionMessageProvider.NAMESPACE).append("\" ");
			builder.append("type").append("=\"").append(type).append("\" ");
			// text1 is left out when null and XML-escaped otherwise. For type 1 and text1 a&b the
			// output is <action xmlns="swap:xmpp:action" type="1" text1="a&amp;b"  />.
			if (text1 != null)
				builder.append("text1").append("=\"").append(StringUtils.escapeForXML(text1)).append("\" ");
			builder.append(" />");
		return builder.toString();
	    }

	    @Override
	    public String getNamespace() {
	    	return ActionMessageProvider.NAMESPACE;
	    }
}
