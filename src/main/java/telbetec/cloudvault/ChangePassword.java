package telbetec.cloudvault;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

public class ChangePassword extends AppCompatActivity {

}
