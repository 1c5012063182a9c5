/*
 * Renders a list of chat messages as rows that each hold two mirrored halves, one for the other
 * party and one for the local user, and shows only the half that fits the message. getView picks
 * the half from the direction value and the no-reply flag, and resets that half's content views.
 * It then calls setProfileImage, setUpBubble and setUpNameOrNumber in that order, and finally
 * fills the one view that matches the message type. setUpBubble asks isContinuationMessage whether
 * the previous row has the same sender, so consecutive messages from one sender share a lighter
 * bubble and hide the picture. Group member names are loaded into a map in the constructor, later
 * rows read that map, and the message list can be swapped through refresh.
 */
package rs.vallerel.orionring2.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.contacts.ContactActivity;
import rs.vallerel.orionring2.contacts.ContactsUtils;
import rs.vallerel.orionring2.database.ContactsDB;
import rs.vallerel.orionring2.database.DBAdapter;
import rs.vallerel.orionring2.helper.Constant;
import rs.vallerel.orionring2.helper.RoundedCornerTransformation;
import rs.vallerel.orionring2.helper.UserPrefrence;
import rs.vallerel.orionring2.models.MessageModel;
import rs.vallerel.orionring2.models.UserDetail;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingUtils;
import rs.vallerel.orionring2.ui.Emoticon;

public class ChatAdapter extends BaseAdapter {

    /**
     * Backing list for getCount, getItem and getView. The constructor and refresh store the
     * caller's own list object, so later edits to that list show once the adapter is notified.
     */
    private List<MessageModel> messages = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Formats used by formatTime: defaultFormat parses the stored message time, and the other
     * three produce the shown text depending on how old the message is.
     */
    SimpleDateFormat defaultFormat, today, thisYear, superOld;
    private Context context;
    /**
     * The conversation partner or group. The constructor's refreshUserDetails call and
     * getStatusResource dereference it, so it must not be null.
     */
    UserDetail friendDetail;
    /**
     * Maps a group member's user id to the contact display name, or to the id itself when no
     * contact name is found. refreshUserDetails fills it, and setUpNameOrNumber reads it when
     * labelling group messages.
     */
    private HashMap<String, String> groupUsers = new HashMap<>();


    /**
     * Caches the views of one list_chat_item row so recycled rows skip the lookups. Fields with
     * the me_ prefix belong to the local user's half and fr_ fields to the other party's half;
     * both halves live in the same inflated layout.
     */
    static class ViewHolder {

        @BindView(R.id.me_rl_main_holder)
        RelativeLayout me_rl_main_holder;
        @BindView(R.id.me_rl_bubble_holder)
        RelativeLayout me_rl_bubble_holder;
        @BindView(R.id.me_rl_content_holder)
        RelativeLayout me_rl_content_holder;
        @BindView(R.id.me_rl_prof_pic_holder)
        RelativeLayout me_rl_prof_pic_holder;
        @BindView(R.id.me_rl_status_time_holder)
        RelativeLayout me_rl_status_time_holder;
        @BindView(R.id.me_rl_status_holder)
        RelativeLayout me_rl_status_holder;
        @BindView(R.id.me_tv_message)
        TextView me_tv_message;
        @BindView(R.id.me_tv_time)
        TextView me_tv_time;
        @BindView(R.id.me_iv_image)
        ImageView me_iv_image;
        @BindView(R.id.me_iv_sticker)
        ImageView me_iv_sticker;
        @BindView(R.id.me_iv_map)
        ImageView me_iv_map;
        @BindView(R.id.me_iv_status)
        ImageView me_iv_status;
        @BindView(R.id.me_iv_prof_pic)
        ImageView me_iv_prof_pic;
        @BindView(R.id.me_pb_pending)
        ProgressBar me_pb_pending;
        @BindView(R.id.me_vi_message_divider)
        View me_vi_message_divider;

        @BindView(R.id.fr_rl_main_holder)
        RelativeLayout fr_rl_main_holder;
        @BindView(R.id.fr_rl_bubble_holder)
        RelativeLayout fr_rl_bubble_holder;
        @BindView(R.id.fr_rl_content_holder)
        RelativeLayout fr_rl_content_holder;
        @BindView(R.id.fr_rl_prof_pic_holder)
        RelativeLayout fr_rl_prof_pic_holder;
        @BindView(R.id.fr_rl_status_holder)
        RelativeLayout fr_rl_status_holder;
        @BindView(R.id.fr_tv_message)
        TextView fr_tv_message;
        @BindView(R.id.fr_tv_name_num)
        TextView fr_tv_name_num;
        @BindView(R.id.fr_tv_name_num_secondary)
        TextView fr_tv_name_num_secondary;
        @BindView(R.id.fr_tv_at)
        TextView fr_tv_at;
        @BindView(R.id.fr_tv_time)
        TextView fr_tv_time;
        @BindView(R.id.fr_iv_image)
        ImageView fr_iv_image;
        @BindView(R.id.fr_iv_sticker)
        ImageView fr_iv_sticker;
        @BindView(R.id.fr_iv_map)
        ImageView fr_iv_map;
        @BindView(R.id.fr_iv_sms_badge)
        ImageView fr_iv_sms_badge;
        @BindView(R.id.fr_iv_prof_pic)
        ImageView fr_iv_prof_pic;
        @BindView(R.id.fr_vi_message_divider)
        View fr_vi_message_divider;

        /**
         * ButterKnife fills every annotated field from the given row view, so each listed id has
         * to exist in list_chat_item.
         */
        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }


    public ChatAdapter(Context context, List<MessageModel> messages, UserDetail myDetail, UserDetail friendDetail) {

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // List of all User Messages

        this.messages = messages;
        today = new SimpleDateFormat("HH:mm", Locale.US);
        defaultFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        thisYear = new SimpleDateFormat("dd.MM. HH:mm", Locale.US);
        superOld = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
        this.context = context;
        this.friendDetail = friendDetail;
        // Builds the group member name map now, so the first rows of a group chat already have
        // names. For a one-to-one chat this call does nothing.
        refreshUserDetails(friendDetail);



    }

    /**
     * True when the partner's phone code equals "noreply" in any letter case. Such chats draw
     * every message on the other party's side, whatever its direction, with no profile picture and
     * a dedicated bubble.
     */
    public boolean isNoReply() {
        return friendDetail != null && friendDetail.getPhoneCode() != null && friendDetail.getPhoneCode().equalsIgnoreCase("noreply");
    }

    /**
     * Only acts for groups. It reads the member list from the local database and closes it, then
     * resolves each member id to a contact name through ContactsUtils, keeping the id when the
     * lookup gives null. Entries are put over existing ones and the map is never cleared here.
     */
    public void refreshUserDetails(UserDetail friendDetail) {
        if (friendDetail.isGroup()) {
            DBAdapter db = new DBAdapter(context);
            db.openDatabase();
            ArrayList<UserDetail> users = db.getGroupMembers(friendDetail.getUserId());
            db.close();
            for (UserDetail user : users) {
                String userName = ContactsUtils.getDisplayNameByNumber(user.getUserId());
                groupUsers.put(user.getUserId(), (userName == null ? user.getUserId() : userName));
            }
        }
    }


    /**
     * Swaps in a new list and redraws. The list object itself is kept, not copied.
     */
    public void refresh(List<MessageModel> messageModels) {
        messages = messageModels;
        notifyDataSetChanged();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        // A recycled row already carries its ViewHolder in its tag. A new row is inflated without
        // attaching it to the parent, because the list view adds it itself, and it gets a holder
        // stored for later reuse.
        if (convertView != null)
            holder = (ViewHolder) convertView.getTag();
        else {
            convertView = inflater.inflate(R.layout.list_chat_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        final MessageModel message = messages.get(position);


        // direction 1 = incoming
        if(message.getDirection()==1 || isNoReply()){
            holder.me_rl_main_holder.setVisibility(View.GONE); // hiding
            holder.fr_iv_image.setVisibility(View.GONE);
            holder.fr_iv_sticker.setVisibility(View.GONE);
            holder.fr_iv_map.setVisibility(View.GONE);
            holder.fr_tv_message.setVisibility(View.GONE);
            holder.fr_rl_main_holder.setVisibility(View.VISIBLE); // showing

            // Type 9 is marked with an SMS badge. The badge is also hidden explicitly for other
            // types, so a recycled row doesn't keep it.
            if(message.getMessageType()==9){
                holder.fr_iv_sms_badge.setVisibility(View.VISIBLE);
            }else{
                holder.fr_iv_sms_badge.setVisibility(View.GONE);
            }
            holder.fr_tv_time.setText(formatTime(message));


        }else{
            holder.fr_rl_main_holder.setVisibility(View.GONE); // hiding
            holder.me_iv_image.setVisibility(View.GONE);
            holder.me_iv_sticker.setVisibility(View.GONE);
            holder.me_iv_map.setVisibility(View.GONE);
            holder.me_tv_message.setVisibility(View.GONE);
            holder.me_rl_main_holder.setVisibility(View.VISIBLE); // showing
            // A status that has no icon shows the progress bar instead. For example, status 6
            // gives the pending icon, while a status outside the mapped set, such as 0, makes
            // getStatusResource return 0 and shows the spinner.
            if(getStatusResource(message)==0){
                holder.me_pb_pending.setVisibility(View.VISIBLE);
                holder.me_iv_status.setVisibility(View.GONE);
            }else{
                holder.me_pb_pending.setVisibility(View.GONE);
                holder.me_iv_status.setVisibility(View.VISIBLE);
                holder.me_iv_status.setImageResource(getStatusResource(message));
            }
            holder.me_tv_time.setText(formatTime(message));
        }

        // Order matters here. setProfileImage sets the picture holder's visibility first, and
        // setUpBubble then overrides it for continuation rows and no-reply chats.
        // setUpNameOrNumber runs last, so it can hide the name labels that setUpBubble may have
        // shown for non-group messages.
        setProfileImage(holder, message);
        setUpBubble(message.getDirection(), holder, message.getMessageType(), position);
        setUpNameOrNumber(message, holder);


        // Types 1 and 9 show emoticon-rendered text, type 2 an image, type 5 a sticker and type 4
        // a map drawable. Any other type leaves the bubble content hidden.
        switch (message.getMessageType()) {
            case 1: // chat
                if(message.getDirection()==1 || isNoReply()){
                    holder.fr_tv_message.setVisibility(View.VISIBLE);
                    holder.fr_tv_message.setText(Emoticon.getSmiledText(Ring.getApplicationContext(),message.getMessage()));
                }else{
                    holder.me_tv_message.setVisibility(View.VISIBLE);
                    holder.me_tv_message.setText(Emoticon.getSmiledText(Ring.getApplicationContext(),message.getMessage()));
                }
                break;
            case 9: // sms
                if(message.getDirection()==1 || isNoReply()){
                    holder.fr_tv_message.setVisibility(View.VISIBLE);
                    holder.fr_tv_message.setText(Emoticon.getSmiledText(Ring.getApplicationContext(),message.getMessage()));
                }else{
                    holder.me_tv_message.setVisibility(View.VISIBLE);
                    holder.me_tv_message.setText(Emoticon.getSmiledText(Ring.getApplicationContext(),message.getMessage()));
                }
                break;
            case 2: // image
                if(message.getDirection()==1 || isNoReply()){
                    holder.fr_iv_image.setVisibility(View.VISIBLE);
                    // With status 0, the image is loaded with both the memory and network caches
                    // skipped, so each bind fetches it again; other statuses use Picasso's normal
                    // caching. RGB_565 uses 2 bytes per pixel instead of 4 and has no
                    // transparency.
                    if (message.getMessageStatus() == 0) {
                        Picasso.with(context)
                                .load(resolveUri(message.getMessage()))
                                .error(R.drawable.photo_not_found)
                                .placeholder(R.drawable.photo_placeholder)
                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                .config(Bitmap.Config.RGB_565)
                                .into(holder.fr_iv_image);
                    } else {
                        Picasso.with(context)
                                .load(resolveUri(message.getMessage()))
                                .error(R.drawable.photo_not_found)
                                .placeholder(R.drawable.photo_placeholder)
                                .config(Bitmap.Config.RGB_565)
                                .into(holder.fr_iv_image);
                    }
                }else{
                    holder.me_iv_image.setVisibility(View.VISIBLE);
                    if (message.getMessageStatus() == 0) {
                        Picasso.with(context)
                                .load(resolveUri(message.getMessage()))
                                .error(R.drawable.photo_not_found)
                                .placeholder(R.drawable.photo_placeholder)
                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                .config(Bitmap.Config.RGB_565)
                                .into(holder.me_iv_image);
                    } else {
                        Picasso.with(context)
                                .load(resolveUri(message.getMessage()))
                                .error(R.drawable.photo_not_found)
                                .placeholder(R.drawable.photo_placeholder)
                                .config(Bitmap.Config.RGB_565)
                                .into(holder.me_iv_image);
                    }
                }

                break;

            case 5: // sticker
                // resolveStickerPath rewrites the package segment of the stored sticker path. The
                // result is read straight from disk twice: once for its size and once by Picasso.
                String stickerPath = resolveStickerPath(message.getMessage());

                // inJustDecodeBounds reads only the image size without allocating pixels. The view
                // height is then 5/7 of the file height in pixels with integer division, so a 140
                // px sticker gets 100 px and a 150 px one gets 107 px.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(stickerPath, options);
                int imageHeight = options.outHeight;
                int modHeight = imageHeight  * 5 / 7;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, modHeight);

                if(message.getDirection()==1 || isNoReply()){
                    holder.fr_iv_sticker.setLayoutParams(params);
                    holder.fr_iv_sticker.setVisibility(View.VISIBLE);
                    Picasso.with(context)
                            .load(new File(stickerPath))
                            .config(Bitmap.Config.RGB_565)
                            .into(holder.fr_iv_sticker);
                }else{
                    holder.me_iv_sticker.setLayoutParams(params);
                    holder.me_iv_sticker.setVisibility(View.VISIBLE);
                    Picasso.with(context)
                            .load(new File(stickerPath))
                            .config(Bitmap.Config.RGB_565)
                            .into(holder.me_iv_sticker);
                }
                break;

            case 4: // map
                // Map messages show a fixed drawable in a view 120 pixels high, not a rendered
                // map.
                RelativeLayout.LayoutParams mapParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 120);

                if(message.getDirection()==1 || isNoReply()){
                    holder.fr_iv_map.setLayoutParams(mapParams);
                    holder.fr_iv_map.setVisibility(View.VISIBLE);

                    Picasso.with(context)
                            .load(R.drawable.map_chat)
                            .config(Bitmap.Config.RGB_565)
                            .into(holder.fr_iv_map);
                }else{
                    holder.me_iv_map.setLayoutParams(mapParams);
                    holder.me_iv_map.setVisibility(View.VISIBLE);

                    Picasso.with(context)
                            .load(R.drawable.map_chat)
                            .config(Bitmap.Config.RGB_565)
                            .into(holder.me_iv_map);
                }


                break;

        }


        return convertView;
    }

    /**
     * Group messages (who equal to 1) on the other party's side take the member's name from
     * groupUsers, falling back to the raw member id. Both the primary and secondary labels get the
     * name, because toggleContinuationMessage decides which one is visible. Non-group messages
     * hide all three name labels.
     */
    private void setUpNameOrNumber(MessageModel message, ViewHolder holder) {
        // who 1 = group message
        if (message.getWho() == 1) {
            if(message.getDirection()==1 || isNoReply()){
                String name = groupUsers.get(message.getGroupFriendId()) == null ? message.getGroupFriendId() : groupUsers.get(message.getGroupFriendId());
                holder.fr_tv_name_num.setText(name);
                holder.fr_tv_name_num_secondary.setText(name);
            }
        } else {
            holder.fr_tv_name_num.setVisibility(View.GONE);
            holder.fr_tv_at.setVisibility(View.GONE);
            holder.fr_tv_name_num_secondary.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses a bubble style by type. Text, SMS and image rows keep a drawn bubble, while stickers
     * and maps get a transparent background. The colors set here come after
     * toggleContinuationMessage, so the black name color replaces the dark gray that method
     * applies. Stickers get white labels and maps light gray ones, and other types keep the
     * recycled row's styling.
     */
    private void setUpBubble(int direction, ViewHolder holder, int messageType, int position) {
        switch (messageType) {
            case 1: // chat
            case 9: // sms
            case 2: // image
                toggleContinuationMessage(holder, direction, isContinuationMessage(position), true);
                holder.fr_tv_name_num.setTextColor(Ring.getApplicationContext().getResources().getColor(R.color.black));
                holder.fr_tv_time.setTextColor(Ring.getApplicationContext().getResources().getColor(R.color.light_gray));
                holder.me_tv_time.setTextColor(Ring.getApplicationContext().getResources().getColor(R.color.light_gray));
                break;
            case 5: // sticker
                toggleContinuationMessage(holder, direction, isContinuationMessage(position), false);
                holder.fr_tv_name_num_secondary.setTextColor(Ring.getApplicationContext().getResources().getColor(R.color.white));
                holder.fr_tv_at.setTextColor(Ring.getApplicationContext().getResources().getColor(R.color.white));
                holder.fr_tv_time.setTextColor(Ring.getApplicationContext().getResources().getColor(R.color.white));
                holder.me_tv_time.setTextColor(Ring.getApplicationContext().getResources().getColor(R.color.white));
                break;
            case 4: // map
                toggleContinuationMessage(holder, direction, isContinuationMessage(position), false);
                holder.fr_tv_name_num_secondary.setTextColor(Ring.getApplicationContext().getResources().getColor(R.color.light_gray));
                holder.fr_tv_at.setTextColor(Ring.getApplicationContext().getResources().getColor(R.color.light_gray));
                holder.fr_tv_time.setTextColor(Ring.getApplicationContext().getResources().getColor(R.color.light_gray));
                holder.me_tv_time.setTextColor(Ring.getApplicationContext().getResources().getColor(R.color.light_gray));
                break;

        }
    }

    /**
     * showOrHide is true for the bubbled types (text, SMS, image). A no-reply chat always hides
     * the picture, uses the no-reply bubble and returns before any continuation handling.
     */
    private void toggleContinuationMessage(ViewHolder holder, int direction, boolean isContinuationMessage, boolean showOrHide) {

        if(isNoReply()){
            holder.fr_rl_prof_pic_holder.setVisibility(View.GONE);
            holder.fr_rl_bubble_holder.setBackgroundResource(R.drawable.chat_bubble_noreply);
            return;
        }




        // The first message of a run shows the profile picture and divider. On the incoming side,
        // text-like types show the name above a full bubble, while stickers and maps use a
        // transparent background with the "at" label and the secondary name instead.
        if (!isContinuationMessage) {
            if (direction == 1) {
                holder.fr_rl_prof_pic_holder.setVisibility(View.VISIBLE);
                holder.fr_vi_message_divider.setVisibility(View.VISIBLE);
                if (showOrHide)  {
                    holder.fr_tv_name_num.setVisibility(View.VISIBLE);
                    holder.fr_tv_name_num.setTextColor(Color.DKGRAY);
                    holder.fr_tv_at.setVisibility(View.GONE);
                    holder.fr_tv_name_num_secondary.setVisibility(View.GONE);
                    holder.fr_rl_bubble_holder.setBackgroundResource(R.drawable.chat_bubble_incoming);
                }else{
                    holder.fr_tv_name_num.setVisibility(View.GONE);
                    holder.fr_tv_at.setVisibility(View.VISIBLE);
                    holder.fr_tv_name_num_secondary.setVisibility(View.VISIBLE);
                    holder.fr_rl_bubble_holder.setBackgroundColor(Color.TRANSPARENT);
                }
            } else {
                holder.me_rl_prof_pic_holder.setVisibility(View.VISIBLE);
                holder.me_vi_message_divider.setVisibility(View.VISIBLE);
                if (showOrHide){
                    holder.me_rl_bubble_holder.setBackgroundResource(R.drawable.chat_bubble_outgoing);
                }else{
                    holder.me_rl_bubble_holder.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        } else {
            // A continuation row sets the picture to INVISIBLE rather than GONE, so the picture
            // still takes its space and the bubble keeps the same offset as the first one. On the
            // incoming side, the divider and all name labels are hidden, and text-like types use
            // the secondary bubble.
            if (direction == 1) {
                holder.fr_rl_prof_pic_holder.setVisibility(View.INVISIBLE);
                holder.fr_vi_message_divider.setVisibility(View.GONE);
                if (showOrHide){
                    holder.fr_tv_name_num.setVisibility(View.GONE);
                    holder.fr_tv_at.setVisibility(View.GONE);
                    holder.fr_tv_name_num_secondary.setVisibility(View.GONE);
                    holder.fr_rl_bubble_holder.setBackgroundResource(R.drawable.chat_bubble_incoming_secondary);
                }else{
                    holder.fr_tv_name_num.setVisibility(View.GONE);
                    holder.fr_tv_at.setVisibility(View.GONE);
                    holder.fr_tv_name_num_secondary.setVisibility(View.GONE);
                    holder.fr_rl_bubble_holder.setBackgroundColor(Color.TRANSPARENT);
                }
            } else {
                holder.me_rl_prof_pic_holder.setVisibility(View.INVISIBLE);
                holder.me_vi_message_divider.setVisibility(View.GONE);
                if (showOrHide){
                    holder.me_rl_bubble_holder.setBackgroundResource(R.drawable.chat_bubble_outgoing_secondary);
                }else{
                    holder.me_rl_bubble_holder.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
    }

    /**
     * Two rows belong to one run when their sender keys match, ignoring case. The key is the group
     * member id for incoming group messages and the user id otherwise. For example, two incoming
     * group messages from the same member give true, so the second loses its picture. Position 0
     * has no previous row and so always starts a run.
     */
    private boolean isContinuationMessage(int position) {
        if (position == 0) {
            return false;
        }
        if (position > 0) {
            String nowUser = messages.get(position).getDirection() == 1 && messages.get(position).getWho() == 1 ? messages.get(position).getGroupFriendId() : messages.get(position).getUserID();
            String prevUser = messages.get(position - 1).getDirection() == 1 && messages.get(position - 1).getWho() == 1 ? messages.get(position - 1).getGroupFriendId() : messages.get(position - 1).getUserID();
            if (nowUser.equalsIgnoreCase(prevUser)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Sets the picture holder's visibility, loads the avatar for this row's side and installs a
     * click handler that opens the matching contact screen.
     */
    private void setProfileImage(final ViewHolder holder, final MessageModel message) {

        if(isNoReply()){
            holder.fr_rl_prof_pic_holder.setVisibility(View.GONE);
        }else{
            holder.fr_rl_prof_pic_holder.setVisibility(View.VISIBLE);
        }

        if (message.getDirection() == 1) {
            //User Friend main message profile photo

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    String filePath = null;
                    String destination = message.getWho() == 1 ? message.getGroupFriendId() : message.getUserID();
                    ContactsDB contactsDB = ContactsUtils.contactsDB();
                    contactsDB.openForRead();
                    if (contactsDB.hasProfilePicture(RingUtils.getNumberInternational(destination) ) ) {
                        filePath =  contactsDB.profilePicturePath(RingUtils.getNumberInternational(destination));
                    }

                    if ( filePath == null || ( filePath != null && !(new File(filePath).exists()))) {
                        String pictureUri = ContactsUtils.getContactPictureUriSmall(Ring.getApplicationContext(), RingUtils.getNumberInternational(destination));
                        if (pictureUri != null ) {
                            filePath = pictureUri;
                        }
                    }
                    return filePath;
                }

                @Override
                protected void onPostExecute(String profile_image) {
                    super.onPostExecute(profile_image);


                    Picasso.with(context)
                            .load(resolveUri(profile_image))
                            .error(R.drawable.chat_profile_picture)
                            .placeholder(R.drawable.chat_profile_picture)
                            .config(Bitmap.Config.RGB_565)
                            .resize(50, (int)(50/1.3))
                            .transform(new RoundedCornerTransformation(0, (int)(50/2.36), (int)((int)(50/1.3)/2.22)))
                            .into(holder.fr_iv_prof_pic);
                }
            }.execute();

            // Clicking the avatar opens ContactActivity with the contact id when a contact name
            // exists for the number. Otherwise it opens the system insert-or-edit contact screen
            // with the international number prefilled.
            holder.fr_iv_prof_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {



                    String destination = message.getWho() == 1 ? message.getGroupFriendId() : message.getUserID();
                    boolean hasContact = ContactsUtils.getContactName(Ring.getApplicationContext(), RingUtils.formatInternational(destination)) != null;
                    if (hasContact) {
                        String contactId = ContactsUtils.getContactId(context, destination);
                        Intent intent = new Intent(context, ContactActivity.class);
                        intent.putExtra("contact", contactId);
                        context.startActivity(intent);
                    } else {
                        String number = RingUtils.getNumberInternational(destination);
                        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                        context.startActivity(intent);
                    }


                }
            });


        } else {

            // The local user's own image comes from saved preferences and gets the same size and
            // transform as the incoming avatar.
            UserPrefrence userPrefrence = new UserPrefrence(context);
            UserDetail userDetail = userPrefrence.getDetail();

            Picasso.with(context)
                    .load(resolveUri(userDetail.getImage()))
                    .error(R.drawable.chat_profile_picture)
                    .placeholder(R.drawable.chat_profile_picture)
                    .config(Bitmap.Config.RGB_565)
                    .resize(50, (int)(50/1.3))
                    .transform(new RoundedCornerTransformation(0, (int)(50/2.36), (int)((int)(50/1.3)/2.22)))
                    .into(holder.me_iv_prof_pic);

            // Opens ContactActivity with an empty contact extra instead of a contact id.
            holder.me_iv_prof_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(context, ContactActivity.class);
                    intent.putExtra("contact", "");
                    context.startActivity(intent);

                }
            });

        }

    }


    /**
     * Replaces every occurrence of the first matching package segment with Constant.PACKAGE_NAME.
     * The longer "rs.ringplus.chat" is tested before its prefix "rs.ringplus"; otherwise ".chat"
     * would remain in the path. For example, "/data/rs.ringplus.chat/s.png" becomes "/data/", then
     * the package name, then "/s.png". Only one branch runs, and a path containing none of the
     * segments comes back unchanged.
     */
    private String resolveStickerPath(String path) {


        //package inside file path
        if (Ring.DEBUGGING) Ring.debug("chatAdapter","path: " + path);

        if(path.contains("rs.ringplus.chat")){
            path = path.replace("rs.ringplus.chat", Constant.PACKAGE_NAME);
        }else if(path.contains("rs.ringplus")){
            path = path.replace("rs.ringplus", Constant.PACKAGE_NAME);
        }else if(path.contains("rs.vallerel.orionring2")){
            path = path.replace("rs.vallerel.orionring2", Constant.PACKAGE_NAME);
        }

        if (Ring.DEBUGGING) Ring.debug("chatAdapter","path: " + path);


        return path;
    }

    private String resolveUri(String filePath) {
        if(filePath == null) {
            return null;
        }

        if(filePath.contains("http")) {
            return filePath;
        } else if(filePath.contains("/storage/")) {
            return "file://" + filePath;
        } else if(filePath.contains("content://")) {
            return filePath;
        } else {
            return "file:///" + filePath;
        }
    }

    /**
     * Parses the stored "yyyy-MM-dd HH:mm:ss" time and returns "" when it can't be parsed. When
     * the day-of-year numbers of now and the message match, only "HH:mm" is shown. Otherwise a
     * message from the current year shows "dd.MM. HH:mm" and an older one shows "dd.MM.yyyy".
     */
    private String formatTime(MessageModel message) {
        //Format as time for today, as this year's date or as full date
        Calendar messageDate = Calendar.getInstance();
        try {
            messageDate.setTime(defaultFormat.parse(message.getTime()));
        } catch (ParseException e) {
            return "";
        }

        if (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) == messageDate.get(Calendar.DAY_OF_YEAR)) {

            return today.format(messageDate.getTime());

        } else if (Calendar.getInstance().get(Calendar.YEAR) == messageDate.get(Calendar.YEAR)) {

            return thisYear.format(messageDate.getTime());
        } else {

            return superOld.format(messageDate.getTime());
        }
    }

    /**
     * Maps the message status to an icon for outgoing rows. Stickers get the plain variants and
     * other types the _dark ones, a sent message in a group always gets the group icon, and
     * failed, read and SMS delivered each have a single icon.
     */
    private int getStatusResource(final MessageModel message) {
        int resource = 0;
        boolean isSticker = message.getMessageType() == 5;
        switch (message.getMessageStatus()) {
            case 6: // pending
                resource = isSticker ? R.drawable.chat_message_pending : R.drawable.chat_message_pending_dark;
                break;
            case 10: // failed
                resource = R.drawable.error;
                break;
            case 7: // sent
                if(friendDetail.isGroup())
                    resource = R.drawable.chat_message_sent_group;
                else
                    resource = isSticker ? R.drawable.chat_message_sent : R.drawable.chat_message_sent_dark;
                break;
            case 8: // read
                resource = R.drawable.chat_message_read_green;
                break;
            case 3: // delivered
                resource = isSticker ? R.drawable.chat_message_delivered : R.drawable.chat_message_delivered_dark;
                break;
            case 9: // sms delivered
                resource = R.drawable.sms_delivered;
                break;
            // Returning 0 makes getView show the pending progress bar instead of an icon.
            default:
                resource = 0;
                break;
        }
        return resource;
    }

    /**
     * The row count is read from the current list on each call.
     */
    public int getCount() {
        return messages.size();
    }

    public Object getItem(int position) {
        return messages.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }
}
