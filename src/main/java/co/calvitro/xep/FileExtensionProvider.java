/*
 * Turns the attributes of a file element into a FileExtension, first logging the attribute count
 * and each name and value through Utils.log. Only attributes on the start tag are read.
 */
package co.calvitro.xep;

import co.calvitro.extras.Utils;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileExtensionProvider extends ExtensionElementProvider<FileExtension>{

	public static final String NAMESPACE = "swap:xmpp:file";
	public static final String ELEMENT = "file";	
	
	@Override
	public FileExtension parse(XmlPullParser parser, int initialDepth)
		throws XmlPullParserException, IOException, SmackException {
		
			FileExtension file_extension = new FileExtension();
			int total = parser.getAttributeCount();
			Utils.log("Rowan", "total-attributes:"+total);
			for(int i=0;i<total;i++) {
				Utils.log("Rowan", "attr:"+parser.getAttributeName(i)+":"+parser.getAttributeValue(i));
			}
			// A missing attribute yields null. Name, url and local then stay null, and size stays
			// 0. Caption and thumbnail stay unset because their setters ignore null, empty and
			// "null". The thumb attribute feeds setThumbUrl.
			file_extension.setName(parser.getAttributeValue(null,"name"));
			file_extension.setUrl(parser.getAttributeValue(null, "url"));
			file_extension.setSize(parser.getAttributeValue(null, "size"));
			file_extension.setLocal(parser.getAttributeValue(null, "local"));
			file_extension.setCaption(parser.getAttributeValue(null, "caption"));
			file_extension.setThumbUrl(parser.getAttributeValue(null, "thumb"));
		return file_extension;
	}

}
