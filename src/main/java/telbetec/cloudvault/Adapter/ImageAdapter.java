/*
 * Fills a grid of file tiles from a list of FileDetail, each tile showing the entry's name, its
 * size text and an image that Glide loads from the entry's URI. The list given to the constructor
 * goes both to the ArrayAdapter superclass and into values, so getCount counts the same list that
 * getItem reaches through the superclass.
 */
package telbetec.cloudvault.Adapter;

import android.content.Context;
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

public class ImageAdapter extends ArrayAdapter<FileDetail> {
    /**
     * fd and uri keep only the entry of the most recent getView call and are overwritten for every
     * row bound.
     */
    FileDetail fd;
    String uri;
    private ArrayList<FileDetail> values = new ArrayList<>();
    private final Context context;
    public ImageAdapter(Context context, ArrayList<FileDetail> values) {
        super(context, R.layout.grid_layout, values);
        this.context = context;
        this.values=values;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        if(convertView==null){
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.grid_layout, parent, false);
        }
        // The views are looked up again on every call, whether the row was just inflated or
        // recycled, and the holder is not stored on the row.
        holder = new Holder();
        holder.images = convertView.findViewById(R.id.imageSquare);
        holder.tvTitle = convertView.findViewById(R.id.image_file_name);
        holder.tvSize = convertView.findViewById(R.id.image_file_size);
        fd =values.get(position);
        holder.tvTitle.setText(fd.getName());
        holder.tvSize.setText(fd.getSize());
        uri = fd.getUri();
        // Glide loads asynchronously and replaces any earlier request on the same ImageView, so a
        // recycled tile ends up showing this entry's image.
        Glide.with(context).load(uri).into(holder.images);
        return convertView;
    }

    public int getCount() {
        return values.size();
    }

    public FileDetail getItem(int position) {
        return super.getItem(position);
    }

    public long getItemId(int position) {
        // The position is used as the id, so ids follow list order rather than staying with an
        // entry when the list changes.
        return position;
    }

    static class Holder {
        ImageView images;
        TextView tvTitle, tvSize;
    }
}
