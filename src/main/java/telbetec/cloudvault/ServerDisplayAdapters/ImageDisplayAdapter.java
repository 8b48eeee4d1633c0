/*
 * Binds a list of image records to list rows that show the file name and a thumbnail loaded by
 * Glide from the record's thumbnail path. For each visible position, getView reuses or inflates a
 * row and finds its views through a new holder. It then stores the current record and its full
 * file path in adapter fields, sets the title and starts the thumbnail load. The constructor
 * passes the list to the superclass as well, so getCount, getItem and getView read one list.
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

import telbetec.cloudvault.POJO.GetImageDetails;
import telbetec.cloudvault.R;

import java.util.ArrayList;

public class ImageDisplayAdapter extends ArrayAdapter<GetImageDetails> {
    private final Context context;
    private ArrayList<GetImageDetails>values=new ArrayList<>();
    /**
     * Overwritten by every getView call, so it holds the full file path of the row bound most
     * recently, which need not be the row a user touches.
     */
    String uri;
    /**
     * Like uri, this holds whichever record getView bound last, not a record tied to a given
     * position.
     */
    GetImageDetails gId;

    public ImageDisplayAdapter(Context context, ArrayList<GetImageDetails>values) {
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

        holder.images = (ImageView)convertView.findViewById(R.id.imageSquare);
        holder.tvTitle = (TextView) convertView.findViewById(R.id.file_name_text);
        gId = values.get(position);
        holder.tvTitle.setText(gId.getFile_Name());
        uri=gId.getFile_Path();
        String thumb_path=gId.getThumb_Path();
        // Only the thumbnail path is loaded, not the full file; Glide handles the load off the
        // main thread and places the result into this row's image view.
        Glide.with(context).load(thumb_path).into(holder.images);

        return convertView;
    }

    static class Holder{
        ImageView images;
        TextView tvTitle;
    }
    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public GetImageDetails getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Position serves as the id, so ids do not follow records across reordering.
        return position;
    }
}
