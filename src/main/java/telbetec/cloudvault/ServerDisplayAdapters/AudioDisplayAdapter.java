/*
 * Binds a list of audio records to list rows that show the file name beside a fixed music-note
 * icon. For each visible position, getView reuses or inflates a row, looks up its two child views
 * into the shared holder field, sets the name and has Glide load the same icon drawable. The
 * constructor passes the list to the superclass as well, so getCount, getItem and getView all read
 * one list.
 */
package telbetec.cloudvault.ServerDisplayAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import telbetec.cloudvault.POJO.GetAudioDetails;
import telbetec.cloudvault.R;

import java.util.ArrayList;

public class AudioDisplayAdapter extends ArrayAdapter<GetAudioDetails> {
    private final Context context;
    private ArrayList<GetAudioDetails> values=new ArrayList<>();
    /**
     * One holder shared by the whole adapter: each getView call overwrites its two references, so
     * afterwards it points only at the views of the row bound last.
     */
    AudioDisplayAdapter.Holder holder=new AudioDisplayAdapter.Holder();

    public AudioDisplayAdapter(Context context, ArrayList<GetAudioDetails> values) {
        super(context, R.layout.server_display_layout, values);
        this.context = context;
        this.values=values;

    }
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null){
            // 2. Inflate the view
            convertView = inflater.inflate(R.layout.server_display_layout, parent, false);
        }

        holder.ivIcon = (ImageView)convertView.findViewById(R.id.imageSquare);
        holder.tvTitle = (TextView) convertView.findViewById(R.id.file_name_text);

        // 3. Get icon,name & postion views
        GetAudioDetails gAd = values.get(position);
        holder.tvTitle.setText(gAd.getFile_Name());

        // Every row gets the same drawable, whatever the audio record contains; Glide loads it
        // into the image view.
        Glide.with(context).load(R.drawable.ic_music_note_black_36dp).into(holder.ivIcon);

        return convertView;
    }

    static class Holder{
        ImageView ivIcon;
        TextView tvTitle;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public GetAudioDetails getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids do not stay with records when the list changes order.
        return position;
    }
}
