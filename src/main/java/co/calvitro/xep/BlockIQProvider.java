/*
 * Parses a blocking IQ child element into a BlockIQ, using the element name given at construction.
 * Each provider instance therefore serves one of block, unblock or blocklist.
 */
package co.calvitro.xep;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BlockIQProvider
 extends IQProvider<BlockIQ>{

	private String element_name;
	
	public BlockIQProvider(String ELEMENT_NAME) {
		  element_name = ELEMENT_NAME;
	}
	
	@Override
	public BlockIQ parse(XmlPullParser parser,int initialDepth)
	throws XmlPullParserException, IOException, SmackException {
		
		BlockIQ list = new BlockIQ(element_name);
		String jid = "";
		
		// Reads events until the end tag at initialDepth. Each item start tag records its jid, and
		// each other end tag adds the last recorded jid, so <item jid='a'/><item jid='b'/> yields
		// [a, b].
		while(true) {
			
			int eventType = parser.next();
		    switch(eventType) {
		      case XmlPullParser.START_TAG:
		    	  if(parser.getName().equals("item")) {
		    		  jid = parser.getAttributeValue("", "jid");
		    	  }
		      break;
		      case XmlPullParser.END_TAG:
		    	  if(parser.getDepth() == initialDepth) {
		    		  return list;
		    	  } else {
		    		  list.addItem(jid);
		    	  }
		      break;
		    }
		}		
	}

}
