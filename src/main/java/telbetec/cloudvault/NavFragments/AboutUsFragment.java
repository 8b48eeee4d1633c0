/*
 * Inflates fragment_about_us without attaching it, since the framework adds the returned view
 * itself, and keeps it in root.
 */
package telbetec.cloudvault.NavFragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import telbetec.cloudvault.R;

/**
 * Static about screen.
 */
public class AboutUsFragment extends Fragment {

    View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_about_us, container, false);
        return root;
    }
}
