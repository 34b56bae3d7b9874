/*
 * Binds an outgoing message row with its relative send time, the body, an optional bubble
 * background supplied by the adapter, and a status icon picked from the message's delivery state.
 * The list overload reads the message at the given position and delegates. Clicks on the body go
 * to the listener the ChatAdapter builds for that message.
 */
package co.calvitro.ui.holder;

import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.calvitro.R;
import co.calvitro.adapters.ChatAdapter;
import co.calvitro.objects.ChatMessage;
import co.calvitro.objects.ChatUser;

import java.util.ArrayList;

public class PlainOutgoingChatMessage
extends BaseMessageViewHolder{

	TextView msg;
	TextView date;
	ImageView msg_status;
	
	public PlainOutgoingChatMessage(View v) {
		super(v);
		msg = (TextView) v.findViewById(R.id.textView1);
		date = (TextView) v.findViewById(R.id.textView2);
		msg_status = (ImageView) v.findViewById(R.id.imageView1);		
	}

    public void bindData(ArrayList<ChatMessage> msgs, int position, ChatUser user, ChatAdapter adapter) {
        ChatMessage chatmsg = msgs.get(position);
        this.bindData(chatmsg, user, adapter);
    }
    
    public void bindData(ChatMessage chatmsg, ChatUser user, ChatAdapter adapter) {
    	CharSequence d = DateUtils.getRelativeTimeSpanString(this.context,chatmsg.date.getTime(),false);
    	date.setText(d);
        Drawable draw = adapter.getDrawable();
        // A null drawable leaves whatever background the view already has.
        if(draw != null) {
            msg.setBackgroundDrawable(draw);       	
        }
        // Keeps the message on the body view under the R.id.button2 key, so code that holds only
        // the view can get the message back.
        msg.setTag(R.id.button2,chatmsg);
        msg.setText(chatmsg.getMsgBody());
        // Visibility is reset on every bind because the default branch below hides the icon, and
        // the same holder may be bound again to another message.
        msg_status.setVisibility(View.VISIBLE);
        // status codes: 8 error, 10 sending, 11 sent, 13 delivered
        switch(chatmsg.message_status) {
            case ChatMessage.MessageStatus.FAILED:
              msg_status.setImageResource(R.drawable.ic_msg_error);                         		
            break;
            case ChatMessage.MessageStatus.SENDING:
              msg_status.setImageResource(R.drawable.ic_msg_sending);                         		
            break;
            case ChatMessage.MessageStatus.SENT:
              msg_status.setImageResource(R.drawable.ic_msg_sent);                         		
            break;            
            case ChatMessage.MessageStatus.DELIVERED:
              msg_status.setImageResource(R.drawable.ic_msg_delivered);                        		
            break;
            // Any status other than the four handled above shows no icon.
            default:
              msg_status.setVisibility(View.GONE);
        }
        msg.setOnClickListener(adapter.onClick(chatmsg));
    }
}
