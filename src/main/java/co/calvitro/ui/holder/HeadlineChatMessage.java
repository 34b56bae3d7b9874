/*
 * Binds a headline or banned-user notice row, showing the message body as plain text with no date
 * or avatar.
 */
package co.calvitro.ui.holder;

import android.view.View;
import android.widget.TextView;

import co.calvitro.R;
import co.calvitro.adapters.ChatAdapter;
import co.calvitro.objects.ChatMessage;
import co.calvitro.objects.ChatUser;

import java.util.ArrayList;

public class HeadlineChatMessage extends BaseMessageViewHolder {
    TextView text;

    public HeadlineChatMessage(View v) {
        super(v);
        text = (TextView) v.findViewById(R.id.textView1);
    }

    @Override
    public void bindData(ArrayList<ChatMessage> msgs, final int position, final ChatUser user, final ChatAdapter adapter) {
        final ChatMessage chatmsg = msgs.get(position);

        bindData(chatmsg, user, adapter);
    }

    public void bindData(ChatMessage chatmsg, final ChatUser user, final ChatAdapter adapter) {
        // Banned-user notices get a red background and a click handler, headlines a grey one.
        text.setText(chatmsg.message.getBody());
        if (chatmsg.isUserBannedMessage()) {
            text.setBackgroundColor(context.getResources().getColor(R.color.red_500));
            text.setOnClickListener(adapter.onClick(chatmsg));
        } else {
            text.setBackgroundColor(context.getResources().getColor(R.color.grey_700));
            // Clears any listener left over from a banned-user message when this holder is reused
            // for a plain headline.
            text.setOnClickListener(null);
        }
    }
}
