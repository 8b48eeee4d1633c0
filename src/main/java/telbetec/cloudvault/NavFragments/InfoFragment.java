/*
 * Inflates an info screen, turns recognisable addresses in its text view into links, and makes the
 * logo open a fixed web page in an external viewer.
 */
package telbetec.cloudvault.NavFragments;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import telbetec.cloudvault.R;

public class InfoFragment extends Fragment{

    View root;
    ImageView ivLogo;
    TextView tvlink;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root=inflater.inflate(R.layout.info_fragment,container,false);
        tvlink=(TextView)root.findViewById(R.id.link);
        ivLogo=(ImageView)root.findViewById(R.id.logo);
        // Linkify.ALL makes web, email, phone and map addresses in the text tappable.
        Linkify.addLinks(tvlink, Linkify.ALL);

        ivLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://www.vaultmaker.example/";
                // An ACTION_VIEW intent with an http URI lets the system pick an installed app
                // that can show the page.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        return root;
    }
}
