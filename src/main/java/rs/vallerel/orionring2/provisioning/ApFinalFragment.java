/*
 * Final provisioning screen that shows the number given in the "number" argument and saves it,
 * without any leading "+", as the username in UserPreferences. A value containing "ERROR" shows an
 * error dialog instead, hides the label and puts the error text where the number would be. The
 * Next button records step 5 through BaseFragment, opens ApPreferencesActivity and finishes the
 * host activity.
 */
package rs.vallerel.orionring2.provisioning;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import rs.vallerel.orionring2.PrecheckActivity;
import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.proprietary.UserPreferences;

public class ApFinalFragment extends BaseFragment implements View.OnClickListener {

    private View mRingApFinalView;
    private Button button;
    private TextView tekst;
    private TextView broj;
    private String number=null;
    private static final String TAG = "ApFinalFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view must be inflated before loadComponents, which looks up the button and text
        // views in it.
        mRingApFinalView = inflater.inflate(R.layout.ap_ring_ap_final, null);
        loadComponents();


        Bundle extra = getArguments();
        if (extra!=null) {
            number=extra.getString("number");
            // Any value containing "ERROR" after trimming is treated as a failed assignment.
            if (!number.trim().contains("ERROR")) {

                // replace removes every "+", not only a leading one. The stored username loses it,
                // while the displayed number below is formatted from the value that still has it.
                if (number.startsWith("+"))
                    UserPreferences.setUsername(number.replace("+", ""));
                else
                    UserPreferences.setUsername(number);

                UserPreferences.getUsername();
                number=formatNumber(number);
                broj.setText(number);

            } else {

                System.out.println("DEV_LOG 44");
                isError();

                tekst.setVisibility(View.GONE);
                broj.setText(getActivity().getString(R.string.error_message));

            }
        }else {

            // Without arguments number is still null; formatNumber's catch hands null back
            // unchanged, so null is stored and shown.
            UserPreferences.setUsername(number);

            UserPreferences.getUsername();
            number=formatNumber(number);
            broj.setText(number);
        }

        return mRingApFinalView;
    }

    public void loadComponents(){
        button=(Button) mRingApFinalView.findViewById(R.id.buttonNext);
        tekst   =(TextView) mRingApFinalView.findViewById(R.id.TextViewDodeljenBroj);
        broj =(TextView) mRingApFinalView.findViewById(R.id.textViewNumber);
        button.setOnClickListener(this);
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Non-cancelable error dialog; OK starts PrecheckActivity but leaves the current activity
     * open.
     */
    public void isError(){

        AlertDialog.Builder alert;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
            alert = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        }else {
            alert = new AlertDialog.Builder(getActivity());
        }

        alert.setTitle(R.string.error_title);
        System.out.println("DEV_LOG 33");
        alert.setMessage(R.string.error_message)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                Intent intent = new Intent(getActivity(), PrecheckActivity.class);
                                startActivity(intent);

                            }
                        });
        AlertDialog errorDialog = alert.create();
        errorDialog.show();


    }

    // Groups the digits as "XXXX XX XXXX XXX..."; returns the input unchanged if it is too short
    public String formatNumber(String number){
         // The first two groups take four and two characters. The rest is split by its length,
         // e.g. "38164123456789" gives "3816 41 2345 6789", "3816412345678" gives "3816 41 234
         // 5678", and "381641234567" gives "3816 41 234567".
         try {
             String a =number.substring(0,4);
             String b =number.substring(4,6);
             String prefix =a +" "+b+" ";
             String d=number.substring(6,number.length());
             if (d.length()>7){
                 number =prefix+number.substring(6,10)+" "+number.substring(10,number.length());
             }else if (d.length()==7){
                 number =prefix+number.substring(6,9)+" "+number.substring(9,number.length());
             }else {
                 number =prefix+number.substring(6,number.length());
             }

         }catch (Exception e){

         }
        // number is only reassigned after every substring succeeds, so on an exception the input
        // comes back as passed.
        return number;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.buttonNext:

                // Marks step 5 done before leaving, so the flag is set even though this activity
                // is finished right after.
                setStepComplete(5);

                Intent intent = new Intent(getActivity(), ApPreferencesActivity.class);
                startActivity(intent);
                getActivity().finish();
                break;
        }

    }
}
