/*
 * Shows a small registration prompt whose text comes from the launching intent's register_text
 * extra, with Register and Later buttons. Register opens RegisterActivity and closes the prompt;
 * Later only closes it.
 */
package rs.vallerel.orionring2.notifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.proprietary.RegisterActivity;

public class RegisterPopUp extends Activity implements View.OnClickListener {

    private static final String TAG = "RegisterPopUp";
    private Button register, later;
    private TextView registerText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration_pop_up_layout);
        Intent intent = getIntent();
        // Without an intent the layout stays on screen, but no text is set and neither button gets
        // a listener.
        if(intent == null)
            return;
        String extra = intent.getStringExtra("register_text");

        registerText = (TextView) findViewById(R.id.register_textView);
        register = (Button) findViewById(R.id.buttonRegister);
        later = (Button) findViewById(R.id.buttonLater);

        register.setOnClickListener(this);
        later.setOnClickListener(this);
        registerText.setText(extra);
    }

    @Override
    public void onClick(View v) {

        // Both buttons call finish, so the prompt leaves the back stack either way and going back
        // from RegisterActivity does not return to it.
        switch (v.getId()) {
            case R.id.buttonRegister:
                Intent intent = new Intent(RegisterPopUp.this, RegisterActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.buttonLater:
                finish();
                break;
        }
    }
}
