package telbetec.cloudvault.NavFragments;

import android.app.Fragment;

public class AboutUsFragment extends Fragment {
}
