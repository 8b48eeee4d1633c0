/*
 * Binds a list of ItemServerDetails into card rows that show a title, the created and modified
 * dates, and four counts for images, audio, video and documents. getView takes each entry from
 * values, which is the same list handed to the ArrayAdapter superclass. It writes that entry into
 * one Holder shared by every row, first pointing the holder's fields at the views of the row being
 * bound and then setting their text.
 */
package telbetec.cloudvault.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import telbetec.cloudvault.POJO.ItemServerDetails;
import telbetec.cloudvault.R;

import java.util.ArrayList;

public class ItemsListAdapter extends ArrayAdapter<ItemServerDetails> {
    private ArrayList<ItemServerDetails> values = new ArrayList<>();
    private final Context context;
    /**
     * A single holder for the whole adapter; it only refers to the views of the row bound most
     * recently, so it must be refilled before each row's text is set.
     */
    Holder holder = new Holder();


    public ItemsListAdapter(Context context, ArrayList<ItemServerDetails> values) {
        super(context, R.layout.search_cardlist_layout, values);
        this.context = context;
        this.values = values;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.search_cardlist_layout, parent, false);
        }
        holder.tvTitle = convertView.findViewById(R.id.listitem_name);
        holder.txtImage_count = convertView.findViewById(R.id.txt_img_count);
        holder.txtAudio_count = convertView.findViewById(R.id.txt_audio_count);
        holder.txtVideo_count = convertView.findViewById(R.id.txt_video_count);
        holder.txtDoc_count = convertView.findViewById(R.id.txt_doc_count);
        holder.txtCreated = convertView.findViewById(R.id.txt_created);
        holder.txtUpdated = convertView.findViewById(R.id.txt_modified);
        ItemServerDetails isd = values.get(position);
        holder.tvTitle.setText(isd.getTitle());
        holder.txtCreated.setText(isd.getCreated_Date());
        // A missing modified date, either null or the literal string "Null", is shown as the
        // created date instead.
        if (isd.getUpdated_Date() == null || isd.getUpdated_Date().equals("Null")) {
            holder.txtUpdated.setText(isd.getCreated_Date());
        } else {
            holder.txtUpdated.setText(isd.getUpdated_Date());
        }
        // Each count arrives as a numeric string and is parsed only to pick the word: "1" gives "1
        // File", while "0" or "3" give "0 Files" and "3 Files". A null or non-numeric count makes
        // Integer.parseInt throw NumberFormatException, which propagates out of getView.
        if (Integer.parseInt(isd.getImage_Count()) == 1) {
            holder.txtImage_count.setText(isd.getImage_Count() + " File");
        } else {
            holder.txtImage_count.setText(isd.getImage_Count() + " Files");
        }
        if (Integer.parseInt(isd.getAudio_Count()) == 1) {
            holder.txtAudio_count.setText(isd.getAudio_Count() + " File");
        } else {
            holder.txtAudio_count.setText(isd.getAudio_Count() + " Files");
        }
        if (Integer.parseInt(isd.getVideo_Count()) == 1) {
            holder.txtVideo_count.setText(isd.getVideo_Count() + " File");
        } else {
            holder.txtVideo_count.setText(isd.getVideo_Count() + " Files");
        }
        if (Integer.parseInt(isd.getDoc_Count()) == 1) {
            holder.txtDoc_count.setText(isd.getDoc_Count() + " File");
        } else {
            holder.txtDoc_count.setText(isd.getDoc_Count() + " Files");
        }

        return convertView;
    }

    public int getCount() {
        return values.size();
    }

    public ItemServerDetails getItem(int position) {
        return super.getItem(position);
    }

    public long getItemId(int position) {
        // The position is used as the id, so ids follow list order rather than staying with an
        // entry.
        return position;
    }

    static class Holder {
        TextView tvTitle, txtCreated, txtUpdated, txtImage_count, txtAudio_count, txtVideo_count, txtDoc_count;
    }
}
