/*
 * Shows a sender label instead of a message body in a hidden-message row. The list overload picks
 * the message at the given position and delegates to the three-argument overload.
 */
package co.calvitro.ui.holder;

import android.view.View;
import android.widget.TextView;

import co.calvitro.R;
import co.calvitro.adapters.ChatAdapter;
import co.calvitro.objects.ChatMessage;
import co.calvitro.objects.ChatUser;

import java.util.ArrayList;

import org.jxmpp.util.XmppStringUtils;

public class IncomingHiddenChatMsg
extends BaseMessageViewHolder{

	private TextView msg;
	
	public IncomingHiddenChatMsg(View v) {
		super(v);
		msg = (TextView) v.findViewById(R.id.textView1);
	}
	
    public void bindData(ArrayList<ChatMessage> msgs, int position, ChatUser user, ChatAdapter adapter) {
        ChatMessage chatmsg = msgs.get(position);
        this.bindData(chatmsg, user, adapter);
    }
    
    public void bindData(ChatMessage chatmsg, ChatUser user, ChatAdapter adapter) {
    	// In a group chat the label is the resource part after the '/' of the sender's full JID,
    	// which XMPP rooms use for the occupant nickname; otherwise it is the chat partner's
    	// display name.
    	if(user.isMUC()) {
    		msg.setText(XmppStringUtils.parseResource(chatmsg.message.getFrom()));    	
	    } else {
	    	msg.setText(user.getDisplayName());
    	}
    }
}
