/*
 * Shows the saved VPN username and password and the traffic totals, and lets the user replace the
 * saved credentials through a full-screen popup. onCreate wires the edit and back controls, fills
 * the credential text views through showUserPass, then writes the download and upload totals.
 * editUserPass builds the popup; its OK button saves the joined "username-password" string through
 * HomeActivity.savePass under the key "yoozvpn" and calls showUserPass again. Both methods read
 * and write the same key, so the two text views always mirror whatever was last saved.
 */
package com.valtavo.yoozvpn.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valtavo.yoozvpn.R;
import com.valtavo.yoozvpn.util.PropertiesService;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Recreated on every edit click; the OK handler dismisses whichever popup was built last.
     */
    private PopupWindow popupWindow;
    private TextView tv_username , tv_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        final RelativeLayout relBack = findViewById(R.id.rl_back_c);
        View btn_edit = findViewById(R.id.btn_edit);

        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editUserPass();
            }
        });

        relBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_username = findViewById(R.id.tv_username);
        tv_password = findViewById(R.id.tv_password);

        showUserPass();

        TextView txtTotalDownload = findViewById(R.id.txtTotalDownload);
        // Integer division truncates, so a counter of 2,500,000 is shown as "2 Mb".
        txtTotalDownload.setText(Long.toString(PropertiesService.getDownloaded() / 1000000) + " Mb");
        TextView txtTotalUpload = findViewById(R.id.txtTotalUpload);
        txtTotalUpload.setText(Long.toString(PropertiesService.getUploaded() / 1000000) + " Mb");

    }

    @SuppressLint("ClickableViewAccessibility")
    private void editUserPass(){
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View popupView = inflater.inflate(R.layout.pop_up_enter_user_pass, null);

        popupWindow = new PopupWindow(popupView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // A background drawable is set so that touches outside the popup can dismiss it along with
        // setOutsideTouchable.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Showing is posted to the root layout so showAtLocation runs once that view is attached
        // and has a window to anchor the popup to.
        findViewById(R.id.profile_root_layout).post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation((View) findViewById(R.id.profile_root_layout), Gravity.CENTER, 0, 0);
            }
        });

        final EditText usernameEditText = popupView.findViewById(R.id.usernameEditText);
        final EditText passwordEditText = popupView.findViewById(R.id.passwordEditText);
        final CheckBox checkBoxSaveUserPass = popupView.findViewById(R.id.checkBoxSaveUserPass);
        // Saving always happens on OK here, so the save-choice checkbox from the shared layout is
        // hidden.
        checkBoxSaveUserPass.setVisibility(View.GONE);

        final Button bonusButton = popupView.findViewById(R.id.bonusButton);
        bonusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                startActivity(intent);
            }
        });

        final Button okButton = popupView.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String username = usernameEditText.getText().toString();
                String password = passwordEditText.getText().toString();
                // matches("") is true only for an empty string; input of only spaces is accepted.
                if (username.matches("")) {
                    Toast.makeText(getApplicationContext(), "username is empty", Toast.LENGTH_SHORT).show();
                } else {
                    if (password.matches("")) {
                        Toast.makeText(getApplicationContext(), "password is empty", Toast.LENGTH_SHORT).show();
                    } else {
                        // Joined with "-" into the single stored value that showUserPass later
                        // splits back into two fields.
                        String IDAndPass = usernameEditText.getText().toString() + "-" + passwordEditText.getText().toString();

                        HomeActivity.savePass(getApplicationContext(), "yoozvpn", IDAndPass);

                        popupWindow.dismiss();

                        // Re-reads the value just saved so the profile text views show the new
                        // credentials.
                        showUserPass();
                    }
                }

            }
        });

    }

    private void showUserPass(){
        // Credentials are stored as "username-password"; the split is at the first '-', so the
        // password keeps any '-' of its own.
        String savedPass = HomeActivity.loadPass(getApplicationContext(), "yoozvpn");
        if (!savedPass.equals("")) {
            String[] splitStr = savedPass.split("-", 2);
            String username = splitStr[0];
            if(username != null){
                tv_username.setText(username);
            }
            String password = splitStr[1];
            if(password != null){
                tv_password.setText(password);
            }
        }
    }

}
