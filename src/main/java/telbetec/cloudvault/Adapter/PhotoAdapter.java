/*
 * Fills a grid with images from a list of ImageDetails, and Glide loads each tile from a file path
 * chosen by the entry's type. The list given to the constructor is shared with the ArrayAdapter
 * superclass and kept in values, which both getView and getCount read.
 */
package telbetec.cloudvault.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import telbetec.cloudvault.POJO.ImageDetails;
import telbetec.cloudvault.R;

import java.io.File;
import java.util.ArrayList;

public class PhotoAdapter extends ArrayAdapter<ImageDetails> {
    /**
     * Holds the File of the last row bound and is overwritten on every getView call.
     */
    File imgFile;
    private ArrayList<ImageDetails> values = new ArrayList<>();
    private final Context context;

    public PhotoAdapter(Context context, ArrayList<ImageDetails> values) {
        super(context, R.layout.grid_layout,values);
        this.context = context;
        this.values=values;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        if(convertView==null){
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.grid_layout, parent, false);
        }
        holder = new Holder();
        holder.images= convertView.findViewById(R.id.imageSquare);
        ImageDetails im=values.get(position);
        // Type is compared ignoring case. gallery entries load the File built from
        // getPaths().path, and camera entries load that File's path as a string. An entry of any
        // other type leaves the ImageView untouched by this call.
        if (im.getType().equalsIgnoreCase("gallery")){
            String imgs= im.getPaths().path;
            // String.valueOf turns a null path into the text "null" instead of throwing.
            imgFile = new File(String.valueOf(imgs));
            Glide.with(context).load(imgFile).into(holder.images);
        }
        if (im.getType().equalsIgnoreCase("camera")){
            String path=im.getPath();
            imgFile = new File(String.valueOf(path));
            Glide.with(context).load(String.valueOf(imgFile)).into(holder.images);
        }
        return convertView;
    }


    public int getCount() {
        return values.size();
    }

    public ImageDetails getItem(int position) {
        return super.getItem(position);
    }

    public long getItemId(int position) {
        // The position is used as the id, so ids follow list order rather than staying with an
        // entry.
        return position;
    }

    static class Holder {
        ImageView images;
    }
}
