/*
 * Inflates fragment_contact_us and runs Linkify over contact_text before returning the view, so
 * the links exist from the first draw.
 */
package telbetec.cloudvault.NavFragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import telbetec.cloudvault.R;

/**
 * Static contact screen; the mail address and site in the text are made clickable.
 */
public class ContactUsFragment extends Fragment {

    View root;
    TextView tvContact;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_contact_us, container, false);
        tvContact = (TextView) root.findViewById(R.id.contact_text);
        // Linkify.ALL turns web, email, phone and map-address patterns in the text into tappable
        // links.
        Linkify.addLinks(tvContact, Linkify.ALL);
        return root;
    }
}
