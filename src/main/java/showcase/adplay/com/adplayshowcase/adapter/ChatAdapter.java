/*
 * Turns each chat entry in the list into a row for an AdapterView. getView looks up the entry at
 * the given position and inflates a new row on each call: the admin layout when the sender name is
 * "Admin", the ordinary chat layout otherwise. It then fills the message and time text views from
 * that entry.
 */
package showcase.adplay.com.adplayshowcase.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import showcase.adplay.com.adplayshowcase.R;
import showcase.adplay.com.adplayshowcase.util.ChatRoomClass;

public class ChatAdapter extends ArrayAdapter<ChatRoomClass> {
    private Context mContext;
    /**
     * Same list reference passed to the superclass; getView indexes it directly by position.
     */
    private List<ChatRoomClass> addChatList;

    public ChatAdapter(Context mContext, int resource, List<ChatRoomClass> addChatList) {
        super(mContext, resource, addChatList);
        this.addChatList = addChatList;
        this.mContext = mContext;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ChatRoomClass chatRoomClass = addChatList.get(position);

        View v;
        // The comparison is exact and case-sensitive, so a sender named "admin" gets the ordinary
        // row layout.
        if (chatRoomClass.getChatName().equals("Admin")) {
            Log.d("CheckUser", "Admin");
            v = inflater.inflate(R.layout.row_chat_admin, null);
        } else {
            Log.d("CheckUser", "User");
            v = inflater.inflate(R.layout.row_chat, null);
        }
        if (chatRoomClass != null) {
            TextView txtTitle = (TextView) v.findViewById(R.id.txtChatMessage);
            // The time string goes into the view whose id is txtChatUserName, while the message
            // goes into txtChatMessage.
            TextView txtDateTime = (TextView) v.findViewById(R.id.txtChatUserName);
            // Text is set only when the inflated layout contains the message view; the time view
            // is assumed present whenever that one is.
            if (txtTitle != null){
                txtTitle.setText(chatRoomClass.getChatMessage());
                txtDateTime.setText(chatRoomClass.getDateTime());
            }
        }

        return v;
    }
}
