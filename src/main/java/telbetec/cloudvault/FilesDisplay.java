/*
 * Lists the files of one type for the item open in ItemsListDetails, using that screen's static
 * lists as the data. The TYPE extra picks both the adapter and the toolbar title. Tapping a row
 * hands the file's path string to whatever app handles a VIEW intent for it.
 */
package telbetec.cloudvault;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import telbetec.cloudvault.POJO.GetAudioDetails;
import telbetec.cloudvault.ServerAdapters.ServerDocAdapter;
import telbetec.cloudvault.ServerDisplayAdapters.AudioDisplayAdapter;
import telbetec.cloudvault.ServerDisplayAdapters.ImageDisplayAdapter;
import telbetec.cloudvault.ServerDisplayAdapters.VideoDisplayAdapter;

/**
 * All files of one type (extra TYPE "Image", "Audio", "Video" or "Doc") of the item open in
 * ItemsListDetails, taken from its static lists. A tap opens the file's URL.
 */
public class FilesDisplay extends AppCompatActivity {

    ListView lvFiles;
    String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files_display);

        // Also used below as the toolbar title, so it must be one of the four strings the adapter
        // choice compares against.
        type = getIntent().getStringExtra("TYPE");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(type);
        }

        lvFiles = (ListView) findViewById(R.id.list_files);

        // The constant comes first in the comparisons, so a missing TYPE extra fails each one
        // without a NullPointerException; in that case no adapter is set and the list stays empty.
        if ("Image".equals(type)) {
            lvFiles.setAdapter(new ImageDisplayAdapter(this, ItemsListDetails.arrayListImageDetails));
        } else if ("Audio".equals(type)) {
            lvFiles.setAdapter(new AudioDisplayAdapter(this, ItemsListDetails.arrayListAudioDetails));
        } else if ("Video".equals(type)) {
            lvFiles.setAdapter(new VideoDisplayAdapter(this, ItemsListDetails.arrayListVideoDetails));
        } else if ("Doc".equals(type)) {
            lvFiles.setAdapter(new ServerDocAdapter(this, ItemsListDetails.arrayListDocDetails));
        }

        lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Images, videos and documents extend GetAudioDetails, which holds File_Path.
                GetAudioDetails file = (GetAudioDetails) parent.getItemAtPosition(position);
                // The stored path is parsed as a URI and opened with ACTION_VIEW, so the system
                // picks the app that handles it.
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(file.getFile_Path()));
                startActivity(in);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
