/*
 * Base holder for chat message rows: it captures the row's context and gives subclasses Picasso
 * helpers that load a URL into an ImageView. One helper adds a placeholder, and the avatar helper
 * also applies the transformation from Constants. Subclasses fill their views in bindData.
 */
package co.calvitro.ui.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import co.calvitro.adapters.ChatAdapter;
import co.calvitro.extras.Constants;
import co.calvitro.objects.ChatMessage;
import co.calvitro.objects.ChatUser;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public abstract class BaseMessageViewHolder extends RecyclerView.ViewHolder {
    Context context;

    public BaseMessageViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
    }

    public void setImage(String url, ImageView target, int placeholder){
        Picasso picasso = Constants.getPicasso(context);
        picasso.load(url)
                .placeholder(placeholder)
                .into(target);
    }

    public void setImage(String url, ImageView target){
        Picasso picasso = Constants.getPicasso(context);
        picasso.load(url).into(target);
    }

    /**
     * Like setImage with a placeholder, but the loaded avatar also passes through
     * Constants.getTransformation.
     */
    public void setAvatar(String url, ImageView target, int placeholder){
        Picasso picasso = Constants.getPicasso(context);
        picasso.load(url).transform(Constants.getTransformation()).placeholder(placeholder).into(target);
    }

    /**
     * Called with the whole message list and the row's position; subclasses take
     * msgs.get(position) and bind it.
     */
    public abstract void bindData(ArrayList<ChatMessage> msgs, final int position, final ChatUser user, final ChatAdapter adapter);
}
