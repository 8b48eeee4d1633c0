/*
 * Shows FileDetail entries as document rows with a name, a size and a file-type icon picked from
 * the entry's icon tag. getView reuses a recycled row view when it is given one, looks up the
 * row's three views again each time and fills them from the item at that position.
 */
package telbetec.cloudvault.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import telbetec.cloudvault.POJO.FileDetail;
import telbetec.cloudvault.R;

import java.util.ArrayList;

public class DocsAdapter extends ArrayAdapter<FileDetail> {
    private final Context   context;
    private ArrayList<FileDetail> values     = new ArrayList<FileDetail>();

    public DocsAdapter(Context c, ArrayList<FileDetail> arraylist) {
        super(c, R.layout.doc_layout, arraylist);

        this.context = c;
        this.values = arraylist;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.doc_layout, parent, false);
        }

        // A new Holder on each call, used only to carry this row's view lookups.
        Holder holder = new Holder();
        holder.ivIcon = (ImageView) convertView.findViewById(R.id.doc_icon);
        holder.tvName = (TextView) convertView.findViewById(R.id.txt_file_name);
        holder.tvSize = (TextView) convertView.findViewById(R.id.txt_file_size);


        FileDetail fd = values.get(position);

        holder.tvName.setText(fd.getName());
        holder.tvSize.setText(fd.getSize());


        // The tags pdf, txt, word, ppt and xls are each matched to their own drawable, ignoring
        // case. A tag that matches none of them sets no image, so the icon stays as the recycled
        // or freshly inflated view has it.
        if (fd.getIcon().equalsIgnoreCase("pdf")) {
            holder.ivIcon.setImageResource(R.drawable.pdf_file);
        }

        if (fd.getIcon().equalsIgnoreCase("txt")) {

            holder.ivIcon.setImageResource(R.drawable.txt_file);
        }

        if (fd.getIcon().equalsIgnoreCase("word")) {

            holder.ivIcon.setImageResource(R.drawable.doc_file);
        }

        if (fd.getIcon().equalsIgnoreCase("ppt")) {

            holder.ivIcon.setImageResource(R.drawable.ppt_file);
        }

        if (fd.getIcon().equalsIgnoreCase("xls")) {

            holder.ivIcon.setImageResource(R.drawable.xls_file);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        // Counts values, the list given to the constructor.
        return values.size();
    }

    @Override
    public FileDetail getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id.
        return position;
    }

    static class Holder {
        ImageView ivIcon;
        TextView  tvName, tvSize;
    }
}
