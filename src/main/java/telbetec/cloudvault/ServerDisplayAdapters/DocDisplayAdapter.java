/*
 * Binds a list of document records to list rows showing the file name and an icon picked from the
 * name's ending, with each icon loaded through Glide. For each visible position, getView reuses or
 * inflates a row from the shared layout and finds the two child views through a new holder. It
 * then sets the name, clears any earlier image load on the icon view and runs the suffix checks in
 * turn. The constructor passes the same list to the superclass, so getCount, getItem and getView
 * agree on one list.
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

import telbetec.cloudvault.POJO.GetDocDetails;
import telbetec.cloudvault.R;

import java.util.ArrayList;

public class DocDisplayAdapter extends ArrayAdapter<GetDocDetails> {
    private final Context context;
    private ArrayList<GetDocDetails> values=new ArrayList<>();
    long size;

    public DocDisplayAdapter(Context context, ArrayList<GetDocDetails> values) {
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


        // A new holder is created on each call and is not attached to the view, so the child view
        // lookups run again for every binding.
        DocDisplayAdapter.Holder holder=new DocDisplayAdapter.Holder();

        holder.ivIcon = (ImageView)convertView.findViewById(R.id.imageSquare);
        holder.tvName = (TextView) convertView.findViewById(R.id.file_name_text);

        // 3. Get icon,name & postion views
        GetDocDetails gDd = values.get(position);
        // The same name string drives the suffix checks below, so the label and the icon always
        // come from one record.
        holder.tvName.setText(gDd.getFile_Name());


        // Matching is case-sensitive and needs no dot. Each check is independent, so when several
        // match, the last one wins. The reused view's icon is cleared first, so a name matching
        // none shows no icon.
        Glide.clear(holder.ivIcon);
        // Example: "notes.xml" matches only the txt/xml check and gets the text icon;
        // "report.docx" matches only the doc/docx check, because it does not end with "doc";
        // "REPORT.PDF" matches none and stays blank.
        if (gDd.getFile_Name().endsWith("pdf")) {
            Glide.with(context).load(R.drawable.pdf_file).into(holder.ivIcon);
        }
        if (gDd.getFile_Name().endsWith("txt") || gDd.getFile_Name().endsWith("xml")) {
            Glide.with(context).load(R.drawable.txt_file).into(holder.ivIcon);
        }
        if (gDd.getFile_Name().endsWith("doc") || gDd.getFile_Name().endsWith("docx"))
            //docs
        {
            Glide.with(context).load(R.drawable.doc_file).into(holder.ivIcon);
        }
        if (gDd.getFile_Name().endsWith("ppt"))
            //ppt
        {
            Glide.with(context).load(R.drawable.ppt_file).into(holder.ivIcon);
        }
        if (gDd.getFile_Name().endsWith("xls"))
            //spreadsheet
        {
            Glide.with(context).load(R.drawable.xls_file).into(holder.ivIcon);
        }

        return convertView;
    }

    static class Holder{
        ImageView ivIcon;
        TextView tvName;

    }
    @Override
    public int getCount() {
        // Read from the constructor's list, so the row count follows changes made to that same
        // list object.
        return values.size();
    }

    @Override
    public GetDocDetails getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the position itself, so an id belongs to a slot and not to a record.
        return position;
    }
}
