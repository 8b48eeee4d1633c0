package telbetec.cloudvault.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import telbetec.cloudvault.R;

/**
 * First tab of AddNew: the item's title and description. AddNew's next action calls saveText,
 * which keeps them under TITLE and DESC for Reminder.
 */
public class TextFragment extends Fragment {

    TextInputLayout inputTitle, inputDesc;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.text_fragment_activity, container, false);
        inputTitle = (TextInputLayout) view.findViewById(R.id.input_layout_title);
        inputDesc = (TextInputLayout) view.findViewById(R.id.input_layout_desc);
        return view;
    }

    /**
     * Saves the title and description, or shows the error on an empty title and returns false.
     */
    public boolean saveText() {
        String title = inputTitle.getEditText().getText().toString().trim();
        if (title.isEmpty()) {
            inputTitle.setError("Enter Title");
            inputTitle.getEditText().requestFocus();
            return false;
        }
        inputTitle.setErrorEnabled(false);
        SavePreferences("TITLE", title, getActivity());
        SavePreferences("DESC", inputDesc.getEditText().getText().toString().trim(), getActivity());
        return true;
    }

    /**
     * Helpers for storing values in the default shared preferences
     */
    public static void SavePreferences(String key, String value, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String GetPreferences(String key, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(key, null);
    }

    public static void RemovePreferences(String key, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.apply();
    }
}
