/*
 * Fills a list of video rows from FileDetail entries, each showing a name, a size text and a
 * thumbnail that Glide loads from the entry's URI. Only getView is overridden, so counting and
 * item lookup come from ArrayAdapter over the list passed to the constructor.
 */
package telbetec.cloudvault.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import telbetec.cloudvault.POJO.FileDetail;
import telbetec.cloudvault.R;

import java.util.ArrayList;

public class VideoAdapter extends ArrayAdapter<FileDetail> {
    private ArrayList<FileDetail> values = new ArrayList<>();
    private final Context context;
    Bitmap bmThumbnail;
    /**
     * fd and uri keep only the entry bound most recently and are overwritten for every row.
     */
    FileDetail fd;
    String uri;

    public VideoAdapter(Context context, ArrayList<FileDetail> values) {
        super(context, R.layout.video_layout, values);
        this.context = context;
        this.values=values;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        if(convertView==null){
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.video_layout, parent, false);
        }
        // The views are looked up again on every call, whether the row was just inflated or
        // recycled.
        holder = new Holder();
        holder.ivIcon= convertView.findViewById(R.id.video_thumb);
        holder.tvName= convertView.findViewById(R.id.video_file_name);
        holder.tvSize= convertView.findViewById(R.id.video_file_size);
        fd=values.get(position);
        holder.tvName.setText(fd.getName());
        holder.tvSize.setText(fd.getSize());
        uri=fd.getUri();
        // thumbnail(0.1f) first shows a copy at a tenth of full size while the full image loads,
        // and String.valueOf turns a null uri into the text "null".
        Glide.with(context).load(String.valueOf(uri)).thumbnail(0.1f).into(holder.ivIcon);
        return convertView;
    }

    static class Holder {
        ImageView ivIcon;
        TextView tvName,tvSize;
    }
}
