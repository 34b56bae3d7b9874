/*
 * A holder whose binding does nothing, so its row shows the layout as inflated, whatever message,
 * user or adapter is passed.
 */
package co.calvitro.ui.holder;

import android.view.View;

import co.calvitro.adapters.ChatAdapter;
import co.calvitro.objects.ChatMessage;
import co.calvitro.objects.ChatUser;

import java.util.ArrayList;

public class SimpleViewHolder
extends BaseMessageViewHolder{

	public SimpleViewHolder(View v) {
		super(v);
	}

    public void bindData(ArrayList<ChatMessage> msgs, int position, ChatUser user, ChatAdapter adapter) {
    }
}
