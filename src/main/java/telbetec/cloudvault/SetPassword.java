/*
 * Lets the user enter and confirm a password for the level named in the Level extra, and saves it
 * through SignUp preferences. Saving happens only when both checks pass; the close icon leaves
 * without saving. The Level value sets both the title and the preference key, and either exit
 * returns to the calling screen.
 */
package telbetec.cloudvault;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetPassword extends AppCompatActivity {

    AlertDialog alertDialog;
    Button btnDone;
    EditText etxtPass,etxtConPass;
    ImageButton ibPass,ibConPass;
    TextInputLayout txtPass,txtConPass;
    TextView tvtitle;
    Intent in;
    ImageView ivclose;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);

        btnDone=(Button)findViewById(R.id.button_Done);
        txtPass=(TextInputLayout)findViewById(R.id.text_input_password);
        txtConPass=(TextInputLayout)findViewById(R.id.text_password_confirm);
        ibPass=(ImageButton)findViewById(R.id.imgbtn_password_info);
        ibConPass=(ImageButton)findViewById(R.id.imgbtn_confirm_password);
        ivclose=(ImageView)findViewById(R.id.iv_close);
        tvtitle=(TextView)findViewById(R.id.tv_title);

        etxtPass=(EditText)findViewById(R.id.et_text_input_password);
        etxtConPass=(EditText)findViewById(R.id.et_text_password_confirm);

        in=getIntent();
        // Level drives the title and the preference key suffix in the Done handler.
        String lvl=in.getStringExtra("Level");
        // "1" and "2" have their own titles; any other value, including "3", gets the Level 3
        // title.
        if(lvl.equals("1")){
            tvtitle.setText("Set Password");
        }
        else if(lvl.equals("2")){
            tvtitle.setText("Password (Level 2)");
        }
        else {
            tvtitle.setText("Password (Level 3)");
        }

        ivclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing finishes without saving anything.
                finish();
            }
        });

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(validatePassword() && validateConfirmPassword()){
                    // The key is "Pass" plus the level, so Level "2" stores under "Pass2". It is
                    // written only after both checks pass, and then the screen finishes.
                    SignUp.SavePreferences("Pass"+lvl,txtPass.getEditText().getText().toString(),SetPassword.this);
                    finish();
                }
            }
        });

        ibPass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        SetPassword.this, R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Password Guidelines");
                alertDialogBuilder
                        .setMessage("★ Password must contain at least 1 digit.\n\n★ Password must be at least 5 characters long.")
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();
                                    }
                                });

                // create alert dialog
                alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        });
    }

    /**
     * Returns true only for a non-empty trimmed password that has a digit and at least five
     * characters. Failures set a field error and move focus to the field, and a pattern failure
     * also shows the guidelines dialog.
     */
    private boolean validatePassword() {
        boolean valid=false;
        // Same rule as the secret-level screen: "abc12" passes, while "abcde" (no digit) and "ab1"
        // (too short) fail.
        String Password_Pattern = "^(?=.*\\d).{5,}$";
        String passwords=txtPass.getEditText().getText().toString().trim();
        Pattern pattern = Pattern.compile(Password_Pattern);
        Matcher m = pattern.matcher(passwords);
        if (passwords.isEmpty()) {
            txtPass.setError("Enter Password");
            requestFocus(txtPass.getEditText());
        }
        else if (!m.matches()) {
            txtPass.setError("Enter Valid Password");
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    this, R.style.AppTheme_Dark_Dialog);
            alertDialogBuilder.setTitle("Password Guidelines");
            alertDialogBuilder
                    .setMessage("★ Password must contain at least 1 digit.\n\n★ Password must be at least 5 characters long.")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.dismiss();
                                }
                            });

            // create alert dialog
            alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
            requestFocus(txtPass.getEditText());
        }
        else {
            txtPass.setErrorEnabled(false);
            valid = true;
        }
        return valid;
    }

    /**
     * True only when the trimmed confirmation is non-empty and equal to the trimmed password; an
     * empty confirmation is reported before a mismatch.
     */
    private boolean validateConfirmPassword() {
        boolean valid=false;
        String conpass = txtConPass.getEditText().getText().toString().trim();
        if (conpass.isEmpty()) {
            txtConPass.setError("Enter Password");
            requestFocus(txtConPass.getEditText());
        }
        else if(!conpass.equals(txtPass.getEditText().getText().toString().trim())){
            txtConPass.setError("Passwords Does Not Match");
            requestFocus(txtConPass.getEditText());
        }
        else {
            txtConPass.setErrorEnabled(false);
            valid = true;
        }
        return valid;
    }
    private void requestFocus(View view) {

        // The keyboard is forced visible only when the view actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Rechecks one field after every edit. The view given to the constructor picks which check
     * runs by its id, and ids other than the two password fields do nothing.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editable) {

            switch (view.getId()) {

                case R.id.et_text_input_password:
                    validatePassword();
                    break;

                case R.id.et_text_password_confirm:
                    validateConfirmPassword();
                    break;

            }
        }
    }
}
