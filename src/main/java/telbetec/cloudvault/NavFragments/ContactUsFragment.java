package telbetec.cloudvault.NavFragments;

import android.app.Fragment;

public class ContactUsFragment extends Fragment {
}
