/*
 * Lists users in a RecyclerView, showing each one's device contact name and picture, both looked
 * up by phone number. In chat mode, every bound row attaches a Firebase listener to the "Messages"
 * node. That listener recomputes the last message and unread count between the signed-in user and
 * the row's user. The listener is stored in the row's holder and detached when the row is rebound
 * or recycled. Tapping a row opens ChatActivity2 with the user's number, uid and contact picture.
 */
package rs.vallerel.orionring2.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.List;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.chat.ChatActivity2;
import rs.vallerel.orionring2.contacts.ContactsUtils;
import rs.vallerel.orionring2.models.Chat;
import rs.vallerel.orionring2.models.User;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.ViewHolder>{

    private Context mContext;
    private List<User>mUsers;
    private boolean isChat;
    /**
     * Shared by every row's listener and used as a scratch value: onDataChange sets it while
     * scanning and resets it to "default" at the end.
     */
    String theLastMessage;
    FirebaseUser fuser;
    private String imageUrl;
    /**
     * Unread counter shared by all listeners. onDataChange resets it only when it has shown a
     * count above zero.
     */
    int counter;

    public UserAdapter(Context mContext, List<User> mUsers, boolean isChat){
        this.mContext = mContext;
        this.mUsers = mUsers;
        this.isChat = isChat;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.my_message_list_item,parent,false);
        return new UserAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(UserAdapter.ViewHolder holder, int position) {
        final User user = mUsers.get(position);
        holder.username.setText(ContactsUtils.getContactName(mContext, user.getPhone()));
        holder.iconMessager.setImageBitmap(ContactsUtils.getContactPicture(mContext, user.getPhone()));
        if (isChat)
        {
            // the row follows this user's messages only, not those of the user it showed before
            onViewRecycled(holder);
            // The returned listener is kept on the holder so onViewRecycled can remove it from the
            // same reference later.
            holder.messagesListener = lastMessage(user.getUid(), holder.last_msg,holder.unreadMsg,holder.numbMissed);

        }else
        {
            // Outside chat mode the last-message line is hidden and no listener is attached.
            holder.last_msg.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext,ChatActivity2.class);
                intent.putExtra("number",user.getPhone());
                intent.putExtra("inChatWith",user.getUid());
                intent.putExtra("slika", ContactsUtils.getContactPicture(mContext, user.getPhone()));
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public void onViewRecycled(UserAdapter.ViewHolder holder) {
        if (holder.messagesListener != null) {
            // Removal goes through the same "Messages" reference the listener was added to.
            // Clearing the field means a second recycle or rebind does nothing.
            FirebaseDatabase.getInstance().getReference("Messages").removeEventListener(holder.messagesListener);
            holder.messagesListener = null;
        }
    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        public TextView username;
        private ImageView img_on;
        private ImageView img_off;
        private TextView last_msg;
        private ImageView iconMessager;
        private LinearLayout unreadMsg;
        private TextView numbMissed;
        /**
         * The listener currently attached for this row, or null when none is attached.
         */
        private ValueEventListener messagesListener;


        public ViewHolder(View itemView) {
            super(itemView);
            username = itemView.findViewById(R.id.name);
            last_msg = itemView.findViewById(R.id.last_msg);
            iconMessager = itemView.findViewById(R.id.iconMessager);
            unreadMsg = itemView.findViewById(R.id.unreadMsg);
            numbMissed = itemView.findViewById(R.id.numbMissed);
        }
    }

    /**
     * Attaches a listener that receives the whole "Messages" snapshot whenever anything under it
     * changes, and returns that listener so the caller can detach it.
     */
    private ValueEventListener lastMessage(String userid, TextView last_msg, LinearLayout unreadMsg, TextView numbMissed){
        theLastMessage ="default";
        counter = 0;
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("Messages");

        return reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                // Every message is scanned on each change, and the last matching child in the
                // snapshot's order becomes theLastMessage.
                for(DataSnapshot dataSnapshot: snapshot.getChildren()){
                    Chat chat = dataSnapshot.getValue(Chat.class);

                    // Since && binds tighter than ||, this matches messages in either direction
                    // between the signed-in user and userid.
                    if(chat.getReceiver().equals(user.getUid())&& chat.getSender().equals(userid) || chat.getReceiver().equals(userid) && chat.getSender().equals(user.getUid())){
                        theLastMessage = chat.getMessage();
                        // Only messages sent to the signed-in user with an isseen value of "no"
                        // count as unread. Example: three of them set the badge to "3", make it
                        // visible and turn the text black.
                        if(chat.isIsseen().equals("no") && chat.getReceiver().equals(user.getUid())){
                            counter++;
                        }
                    }
                }
                // "default" surviving the scan means no message matched, so the row shows "No
                // Messages" instead.
                switch (theLastMessage){
                    case "default":
                        last_msg.setText("No Messages");
                        break;

                    default:
                        last_msg.setText(theLastMessage);
                        if(counter > 0){
                            numbMissed.setText(String.valueOf(counter));
                            unreadMsg.setVisibility(View.VISIBLE);
                            last_msg.setTextColor(Color.BLACK);
                            counter = 0;
                        }else{
                            unreadMsg.setVisibility(View.INVISIBLE);
                            last_msg.setTextColor(Color.GRAY);
                        }
                        break;
                }
                // Resetting the sentinel lets the next snapshot start without the previous result.
                theLastMessage = "default";
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }
}
