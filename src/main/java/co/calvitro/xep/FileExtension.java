/*
 * Holds metadata for a shared file: name, download URL, size, local path, caption, thumbnail URL
 * and duration. It is written as one attribute-only element in the swap:xmpp:file namespace, which
 * FileExtensionProvider parses back through the String setters. setCaption and setThumbUrl ignore
 * empty input, so a caption written out as "" is read back as null.
 */
package co.calvitro.xep;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

public class FileExtension implements ExtensionElement{

	private String name;
	private String url;
	private String local;
	private String thumburl;
	private String caption;
	private long size;
	private int duration;
	
	    @Override
	    public String getElementName() {
	        return FileExtensionProvider.ELEMENT;
	    }

	    @Override
	    public CharSequence toXML() {
	    	StringBuilder builder = new StringBuilder();
	    	// toXML stores "" into the caption, thumburl and local fields when they are null, so
	    	// once it has run their getters return "" instead of null.
	    	if(caption == null ) {
	    		caption="";
	    	}
	    	if(thumburl == null ) {
	    		thumburl="";
	    	}
	    	if(local == null ) {
	    		local="";
	    	}
			builder.append("<").append(FileExtensionProvider.ELEMENT).append(" xmlns=\"").
		    append(FileExtensionProvider.NAMESPACE).append("\" ");
			builder.append("name").append("=\"").append(StringUtils.escapeForXML(name)).append("\" ");
			builder.append("url").append("=\"").append(StringUtils.escapeForXML(url)).append("\" ");
			builder.append("size").append("=\"").append(size).append("\" ");
			builder.append("local").append("=\"").append(StringUtils.escapeForXML(local)).append("\" ");
		    builder.append("caption").append("=\"").append(StringUtils.escapeForXML(caption)).append("\" ");
		    builder.append("thumb").append("=\"").append(StringUtils.escapeForXML(thumburl)).append("\" ");
			builder.append(" />");
		return builder.toString();
	    }

	    @Override
	    public String getNamespace() {
	        return FileExtensionProvider.NAMESPACE;
	    }

		public void setName(String name) {
			this.name = name;
		}
		
		public void setUrl(String url) {
			this.url = url;
		}
		
		/**
		 * A null size keeps the current value, which is 0 by default; non-numeric text throws
		 * NumberFormatException.
		 */
		public void setSize(String size) {
			if(size != null)
			this.size = Long.valueOf(size);
		}

		public void setSize(long size) {
			this.size = size;
		}
		
		/**
		 * null, the empty string and the literal text "null" are ignored and keep the earlier
		 * thumbnail URL; setCaption below follows the same rule.
		 */
		public void setThumbUrl(String url) {
			if(url != null && !url.equals("") && !url.equals("null"))
			this.thumburl = url;
		}
		
		public String getThumbUrl() {
			return this.thumburl;
		}
		
		public void setDuration(int duration) {
			this.duration = duration;
		}
		
		/**
		 * Integer.valueOf throws NumberFormatException for null or non-numeric text.
		 */
		public void setDuration(String duration) {
			this.duration = Integer.valueOf(duration);
		}
		
		public int getDuration() {
			return this.duration;
		}
		
		public void setLocal(String local) {
			this.local = local;
		}

		public void setCaption(String caption) {
			if(caption != null && !caption.equals("") && !caption.equals("null"))			
			this.caption = caption;
		}
		
		public String getName() {
			return this.name;
		}
		
		public String getLocal() {
			return this.local;
		}
		
		public String getCaption() {
			return this.caption;
		}

		public String getUrl() {
			return this.url;
		}
		
		public long getSize() {
			return this.size;
		}
		
		@Override
		public String toString() {
			return "file_extension:"+name+":"+caption+":"+url+":"+local+":"+size;
		}
		
}
