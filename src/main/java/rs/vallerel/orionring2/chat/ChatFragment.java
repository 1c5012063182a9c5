/*
 * Shows the people the signed-in user has exchanged messages with, and offers a contact search for
 * starting a new chat. When the view is created, a listener on Messages collects the other party
 * of each message into usersList, and each change calls readChats, which listens on Users and
 * rebuilds the list adapter from the users whose uid appears there. The auto-complete field
 * queries phone contacts through fastChatAdapter; picking one looks up its number in UidByPhone
 * and either opens ChatActivity2 or shows a warning. onResume and onPause write a status value for
 * the current user, and onDestroyView removes both database listeners.
 */
package rs.vallerel.orionring2.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.adapter.UserAdapter;
import rs.vallerel.orionring2.database.ContactsDB;
import rs.vallerel.orionring2.models.Chat;
import rs.vallerel.orionring2.models.UidByPhone;
import rs.vallerel.orionring2.models.User;
import rs.vallerel.orionring2.notifications.Token;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingUtils;
import rs.vallerel.orionring2.proprietary.UserPreferences;
import rs.vallerel.orionring2.services.ChatService;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ChatFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ChatFragment extends Fragment {

    private String mParam1;
    private String mParam2;
    /**
     * Signed-in user, read in onCreateView; every database write below uses its uid, so the view
     * needs a signed-in user when it is created.
     */
    private FirebaseUser fuser;
    /**
     * Reassigned by the click handlers and readChats to whichever path they last used (Messages,
     * UidByPhone, Users).
     */
    private DatabaseReference reference;
    private Button topBar;
    private RecyclerView lvPastChats;
    /**
     * Latest contact query result, also assigned by the filter in setT9FastChat.
     */
    private Cursor cursor;
    private List<User> mUsers;
    private UserAdapter userAdapter;

    private List<User> mUsers2;
    private TextView newDiscussion;
    private AutoCompleteTextView fastNewChat;

    private List<String> usersList;
    private String[] rings;
    /**
     * Shared by every instance because it is static; contactsDB() creates it on first use.
     */
    private static ContactsDB contactsDb;
    private fastChatAdapter adapter;
   /**
    * Cleared when a picked number is found in UidByPhone; the pick handler checks it to choose
    * between the warning dialog and opening the chat.
    */
   private boolean azuriran = true;
    private ValueEventListener messagesListener;
    private ValueEventListener usersListener;




    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public ChatFragment() {
        // Required empty public constructor
    }
    /**
     * Stores both strings in the arguments bundle, where onCreate reads them back into mParam1 and
     * mParam2.
     */
    public static ChatFragment newInstance(String param1, String param2) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public static ChatFragment newInstance(String text) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle(1);
        args.putString("EXTRA_MESSAGE", text);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View viewRoot = inflater.inflate(R.layout.recent_chat_list, container, false);

        topBar = viewRoot.findViewById(R.id.newGroup);

        topBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("DESI", "SE NESTO");

                Intent open = new Intent(getActivity(), NewGroupActivity.class);

                startActivity(open);

                // Finishing the host activity takes it off the back stack, so Back from the group
                // screen does not return here.
                getActivity().finish();

            }
        });

        newDiscussion = viewRoot.findViewById(R.id.newDiscussion);
        fastNewChat = viewRoot.findViewById(R.id.editText1);
        lvPastChats = viewRoot.findViewById(R.id.listOfReadtChats);

        lvPastChats.setLayoutManager(new LinearLayoutManager(getContext()));



        // Null when nobody is signed in; updateToken, readChats and status would then throw on
        // getUid().
        fuser = FirebaseAuth.getInstance().getCurrentUser();


        usersList = new ArrayList<>();


        //REfere ka bazi Firebase


        reference = FirebaseDatabase.getInstance().getReference("Messages");

        // Rebuilt on every change under Messages. It collects the other party of each message the
        // current user sent or received, so the same uid can be added many times. It listens while
        // this view lives (onDestroyView).
        messagesListener = reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The list is rebuilt from the full snapshot on each change instead of being
                // patched. A message the user sent to themselves adds their own uid twice.
                usersList.clear();

                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    Chat chat = snapshot.getValue(Chat.class);

                    if (chat.getSender().equals(fuser.getUid())) {
                        usersList.add(chat.getReceiver());
                    }
                    if (chat.getReceiver().equals(fuser.getUid())) {
                        usersList.add(chat.getSender());
                    }
                }

                // Called after every change, so a new Users listener replaces the old one each
                // time a message arrives.
                readChats();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        newDiscussion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String text = fastNewChat.getText().toString();

                fastNewChat.setText("");

                // The typed text goes through getUsernameFromAddress and then getNumberForMessage
                // before use.
                String sipUri = RingUtils.getNumberForMessage(
                        RingUtils.getUsernameFromAddress(text));


                // Nothing happens unless Ring.isLA() is true. An empty result switches the
                // activity to tab 0; any other result starts ChatService with the number as the
                // "number" extra.
                if (Ring.isLA()) {
                    if (sipUri.equals("")) {
                        Ring.laInstance.changeTab(0);
                    } else {
                        if (Ring.DEBUGGING)
                            Ring.debug("ChatListFragment", "onClick", "id==newDiscussion sipUri=" + sipUri);
                        Intent mIntent = new Intent(Ring.getApplicationContext(), ChatService.class);
                        mIntent.putExtra("number", sipUri);
                        Ring.getApplicationContext().startService(mIntent);

                    }
                }

            }
        });

        //za odabir kontakta iz liste

        setT9FastChat();


        //za odabir contsakta nakon ukucanog imena ili broja
        fastNewChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {


                fastNewChat.setText("");

                Cursor cursor = adapter.getCursor();

                // Reads the NUMBER column from wherever the adapter's cursor currently points.
                String contactNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                String messageNumber = RingUtils.getNumberForMessage(contactNumber);
                // The contact number is passed through getNumberForMessage twice before it is
                // compared with the keys in UidByPhone.
                final String pickedNumber = RingUtils.getNumberForMessage(messageNumber);

                reference =FirebaseDatabase.getInstance().getReference("UidByPhone");

                // Reads the whole UidByPhone node once. Each child key is a phone number and its
                // value is a uid; if several keys match, the last one's value is kept.
                reference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        UidByPhone uid = dataSnapshot.getValue(UidByPhone.class);
                        String userId="";
                        for(DataSnapshot snapshot: dataSnapshot.getChildren()){
                              String s=snapshot.getKey();
                              if(s.equals(pickedNumber)){
                                  azuriran=false;
                                  userId=snapshot.getValue().toString();
                              }

                        }

                        // On a match, ChatActivity2 receives the number and the uid, and this
                        // activity is finished.
                        if(azuriran){
                            createWindow();
                        } else {

                            Log.e("TRRRR", "OOOOO");

                            Intent chat = new Intent(getContext(), ChatActivity2.class);
                            chat.putExtra("number", pickedNumber);
                            chat.putExtra("inChatWith",userId);
                            startActivity(chat);
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });


            }
        });

        //updateuj token
        updateToken(FirebaseInstanceId.getInstance().getToken());



        return viewRoot;
    }


    /**
     * Builds and shows a dialog saying the picked contact can't receive messages. Its single
     * button has an empty listener, so tapping it only closes the dialog.
     */
    public void createWindow(){

        AlertDialog.Builder builder= new AlertDialog.Builder(getContext());
        builder.setTitle("Upozorenje" );
        builder.setMessage("Korisnik nije azurirao poslednju verziju i nije u mogucnosti da prima poruke")
                .setPositiveButton("Izadji", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

        AlertDialog dialog= builder.create();
        dialog.show();

    }

    /**
     * Creates the contacts database with the application context the first time it is called and
     * returns the same object afterwards.
     */
    public static ContactsDB contactsDB(){
        if(contactsDb == null)
            contactsDb = new ContactsDB(Ring.getApplicationContext());
        return contactsDb;
    }

    /**
     * Writes the token wrapped in a Token object to Tokens/<uid>, replacing any value stored there
     * before.
     */
    private void updateToken(String token) {

        DatabaseReference tokens = FirebaseDatabase.getInstance().getReference("Tokens");
        Token token1 = new Token(token);
        tokens.child(fuser.getUid()).setValue(token1);

    }

    /**
     * Creates new mUsers and mUsers2 lists on each call, so an adapter built earlier keeps its own
     * old list.
     */
    private void readChats() {


        mUsers = new ArrayList<>();
        mUsers2 = new ArrayList<>();

        reference = FirebaseDatabase.getInstance().getReference("Users");

        // One Users listener at a time: the one an earlier change added gives way to this one.
        if (usersListener != null) reference.removeEventListener(usersListener);
        usersListener = reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each Users change rebuilds the list from scratch.
                mUsers.clear();

                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    User user = snapshot.getValue(User.class);

                    // The loop runs once for each occurrence of an id in usersList, which can
                    // repeat. The contains check, based on User's equals, keeps each user in the
                    // list only once. Users with a null uid are skipped.
                    for (String id : usersList) {

                        if (user.getUid() != null) {
                            if (user.getUid().equals(id)) {
                                if (mUsers.size() != 0) {
                                    if (!mUsers.contains(user))
                                        mUsers.add(user);
                                } else {
                                    mUsers.add(user);
                                }

                            }
                        }
                    }

                }

                // Rows follow the order of the Users snapshot (Firebase orders children by key),
                // not the order of the messages. A new adapter is set on every change.
                userAdapter = new UserAdapter(getContext(), mUsers, true);


                lvPastChats.setAdapter(userAdapter);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Fills the auto-complete dropdown from a contacts cursor. The cursor must contain the
     * DISPLAY_NAME and NUMBER columns that bindView reads.
     */
    static public class fastChatAdapter extends CursorAdapter {



        public class ViewHolder {
            TextView name;
            TextView number;
        }

        public fastChatAdapter(Context context, Cursor cursor) {
            super(context, cursor);

        }

        /**
         * Reuses the holder that newView stored as the tag, so no view lookups are repeated while
         * binding.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            ViewHolder holder = (ViewHolder)view.getTag();
            holder.name.setText(cursor.getString(cursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
            holder.number.setText(cursor.getString(cursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER)));

        }

        /**
         * Inflates one chat_dropdown row and stores its two text views in a holder as the view's
         * tag.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.chat_dropdown, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.name = v.findViewById(R.id.chatName);
            holder.number = v.findViewById(R.id.chatNumber);
            v.setTag(holder);

            return v;
        }

    }

    /**
     * Starts the adapter with no cursor. Each text change runs the filter, and the
     * FilterQueryProvider result becomes the adapter's cursor.
     */
    private void setT9FastChat(){

        cursor = null;
        adapter = new fastChatAdapter(getActivity(), cursor);

        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {

                if(constraint != null && constraint.length() != 0 ){
                    // t9lookup is indexed by digit value: the character '2' reads element 2.
                    String[] relation = getResources().getStringArray(R.array.t9lookup);

                    StringBuilder matchingAlphas = new StringBuilder();

                    String constrains = constraint.toString();
                    int length = constrains.length();
                    for (int i = 0; i < length; i++) {
                        int character = constrains.charAt(i);
                        // Builds a pattern for a name match. Digits add their t9lookup entry, '+'
                        // is kept as it is, and any other character becomes a two-letter class:
                        // "a1+" gives "[aA]", then element 1 of t9lookup, then "+".
                        if (character >= '0' && character <= '9') {
                            matchingAlphas.append(relation[character - '0']);
                        } else if (character == '+') {
                            matchingAlphas.append((char) character);
                        } else{
                            // GLOB in SQLite is case-sensitive, so letters are turned into
                            // [lowerUpper] classes to match either case.
                            matchingAlphas.append('[').append(Character.toLowerCase((char)character)).append(Character.toUpperCase((char)character)).append(']');

                        }
                    }
                    // The name prefix is empty when getMatchNamesSearch() is true, so the name
                    // must start with the input. Otherwise it is "*" in T9 mode (GLOB) or "%" in
                    // plain mode (LIKE), so the input may appear anywhere in the name.
                    String matchName = (UserPreferences.getMatchNamesSearch()) ? "" :
                            (UserPreferences.getT9Search()) ? "*" : "%";

                    Uri mUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                    // Both branches match on the name or on the number with spaces removed. Only
                    // the name test differs: GLOB with the T9 pattern, or LIKE with the raw text.
                    String where = (UserPreferences.getT9Search())
                            ? " ( "+ ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME +" GLOB ? ) OR ( REPLACE ("+ ContactsContract.CommonDataKinds.Phone.NUMBER +", \" \" , \"\" ) LIKE ? ) OR ( REPLACE ("+ ContactsContract.CommonDataKinds.Phone.NUMBER +", \" \" , \"\" ) LIKE ? ) "
                            : " ( "+ ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME +" LIKE ? ) OR ( REPLACE ("+ ContactsContract.CommonDataKinds.Phone.NUMBER +", \" \" , \"\" ) LIKE ? ) OR ( REPLACE ("+ ContactsContract.CommonDataKinds.Phone.NUMBER +", \" \" , \"\" ) LIKE ? ) ";
                    // Plain mode with match-names off and input "ana" gives "%ana%", "%ana%", and
                    // "%" + getNumberForSearch("ana") + "%". The name argument in T9 mode is the
                    // built pattern ending in "*".
                    String [] selectionArgs = (UserPreferences.getT9Search()) ?
                            new String[]{matchName+matchingAlphas.toString()+'*', "%"+constrains+"%", "%"+ RingUtils.getNumberForSearch(constrains)+"%"} :
                            new String[]{matchName+constrains+"%", "%"+constrains+"%", "%"+ RingUtils.getNumberForSearch(constrains)+"%"};
                    String[] projection = new String[] {
                            BaseColumns._ID,   // moram imati BaseColumns._ID zbog CursorAdapter
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER};
                    // Results are sorted by display name.
                    cursor = getActivity().getContentResolver().query(mUri, projection, where, selectionArgs, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

                    if (Ring.DEBUGGING) Ring.debug("RecentChatList", "textchanged", "cursor = " + cursor.getCount());

                    // An empty result is returned as null, so the dropdown has no cursor rather
                    // than an empty one.
                    if (cursor.getCount() == 0)
                        return null;
                    else
                        return cursor;
                }
                if (Ring.DEBUGGING) Ring.debug("RecentChatList", "textchanged", "text is empty ");

                return null;
            }
        });
        fastNewChat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (Ring.DEBUGGING) Ring.debug("RecentChatList", "textchanged", "text = " + s.toString());

                // Filters on the trimmed text, so leading or trailing spaces do not reach the
                // query. Text that is empty after trimming gets a null cursor.
                adapter.getFilter().filter(fastNewChat.getText().toString().trim());

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Suggestions appear after the first character typed.
        fastNewChat.setThreshold(1); // broj karaktera da bi se vrsila autoComplete
        fastNewChat.setAdapter(adapter);

    }



    /**
     * updateChildren changes only the "status" child of Users/<uid> and leaves the other fields of
     * the user untouched.
     */
    public void status(String status){
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("Users").child(fuser.getUid());
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("status", status);

        reference.updateChildren(hashMap);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each listener is removed from the same path it was added to; removing it from a
        // different reference would not detach it.
        FirebaseDatabase.getInstance().getReference("Messages").removeEventListener(messagesListener);
        if (usersListener != null) FirebaseDatabase.getInstance().getReference("Users").removeEventListener(usersListener);
        // Clearing the field keeps a later readChats from trying to remove a listener that is
        // already gone.
        usersListener = null;
        // its rows stop following their users' messages
        lvPastChats.setAdapter(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // While the fragment is in the foreground, the user's status reads "online".
        status("online");


    }

    @Override
    public void onPause() {
        super.onPause();

        Log.e("STAKOJIMOJI", String.valueOf(ServerValue.TIMESTAMP));
        // On pause, the status holds the device time in milliseconds as a string, replacing
        // "online".
        status(String.valueOf(System.currentTimeMillis()));


    }
}
