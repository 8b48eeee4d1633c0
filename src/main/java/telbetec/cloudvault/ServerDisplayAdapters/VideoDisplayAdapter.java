/*
 * Binds a list of video records to list rows showing the file name next to a fixed movie icon
 * loaded through Glide. For each visible position, getView reuses or inflates a row, finds the two
 * child views through a new holder and sets the name. It also stores the record and its file path
 * in adapter fields. The constructor passes the same list to the superclass, so getCount, getItem
 * and getView read one list.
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

import telbetec.cloudvault.POJO.GetVideoDetails;
import telbetec.cloudvault.R;

import java.util.ArrayList;

public class VideoDisplayAdapter extends ArrayAdapter<GetVideoDetails> {
    /**
     * Replaced on each getView call, so it holds the record bound most recently rather than one
     * tied to a position.
     */
    GetVideoDetails gVd;
    /**
     * Gets the file path of each record as it is bound, so after a pass over the list it holds
     * only the path of the last row drawn.
     */
    String uri;
    private final Context context;
    private ArrayList<GetVideoDetails> values=new ArrayList<>();
    public VideoDisplayAdapter(Context context, ArrayList<GetVideoDetails> values) {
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

        Holder holder=new Holder();

        holder.ivIcon = (ImageView)convertView.findViewById(R.id.imageSquare);
        holder.tvName = (TextView) convertView.findViewById(R.id.file_name_text);
        gVd = values.get(position);
        holder.tvName.setText(gVd.getFile_Name());
        uri=gVd.getFile_Path();
        // The icon is the same for every row; none of the record's fields affect it.
        Glide.with(context).load(R.drawable.ic_local_movies_black_36dp).into(holder.ivIcon);

        return convertView;
    }

    static class Holder{
        ImageView ivIcon;
        TextView tvName;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public GetVideoDetails getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's position, so it changes when records move within the list.
        return position;
    }
}
