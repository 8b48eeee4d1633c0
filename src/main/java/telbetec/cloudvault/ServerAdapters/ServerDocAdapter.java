/*
 * Binds a list of document records to list rows, each showing the file name, a readable size and
 * an icon chosen from the name's ending. ArrayAdapter calls getView for each visible position.
 * getView reads the record from the list given to the constructor, turns its size string into a
 * number, formats it with the static getFileSize and sets the icon. The constructor also passes
 * the same list to the superclass, so getCount, getView and getItem all read one list.
 */
package telbetec.cloudvault.ServerAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import telbetec.cloudvault.POJO.GetDocDetails;
import telbetec.cloudvault.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ServerDocAdapter extends ArrayAdapter<GetDocDetails> {
    /**
     * Shared by all getView calls: each call overwrites it with the size of the row it is binding.
     */
    long size;
    private final Context context;
    private ArrayList<GetDocDetails> values = new ArrayList<>();

    public ServerDocAdapter(Context context, ArrayList<GetDocDetails> values) {
        super(context, R.layout.doc_layout, values);
        this.context = context;
        this.values = values;
    }

    /**
     * Scales a byte count into the largest 1024-based unit that keeps the value at 1 or above,
     * with at most one decimal place. Example: 1536 gives log10(1536)/log10(1024) ≈ 1.06, which
     * truncates to 1, so 1536/1024 = 1.5 and the result is "1.5 KB"; 500 gives group 0, so "500
     * Bytes". Zero or negative input returns the bare "0" with no unit. The unit table ends at TB,
     * so it covers sizes below 1024^5 bytes.
     */
    public static String getFileSize(long size) {
        if (size <= 0)
            return "0";
        final String[] units = new String[]{"Bytes", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.doc_layout, parent, false);
        }
        // A new holder is built on each call and never stored on the view, so every row binding
        // looks up its three child views again.
        ServerDocAdapter.Holder holder = new ServerDocAdapter.Holder();

        holder.ivIcon = (ImageView) convertView.findViewById(R.id.doc_icon);
        holder.tvName = (TextView) convertView.findViewById(R.id.txt_file_name);
        holder.tvSize = (TextView) convertView.findViewById(R.id.txt_file_size);

        // 3. Get icon,name & postion views
        GetDocDetails gDd = values.get(position);
        holder.tvName.setText(gDd.getFile_Name());
        // The stored size must be a decimal whole number; Long.parseLong throws
        // NumberFormatException for text that is not.
        size = Long.parseLong(gDd.getFile_Size());
        holder.tvSize.setText(getFileSize(size));


        // Suffixes are matched case-sensitively and without a dot. Each check runs on its own; the
        // icon is cleared first, so a name with no match shows none rather than a reused row's.
        holder.ivIcon.setImageDrawable(null);
        if (gDd.getFile_Name().endsWith("pdf")) {
            holder.ivIcon.setImageResource(R.drawable.pdf_file);
        }
        if (gDd.getFile_Name().endsWith("txt") || gDd.getFile_Name().endsWith("xml")) {
            holder.ivIcon.setImageResource(R.drawable.txt_file);
        }
        if (gDd.getFile_Name().endsWith("doc") || gDd.getFile_Name().endsWith("docx"))
            //docs
        {
            holder.ivIcon.setImageResource(R.drawable.doc_file);
        }
        if (gDd.getFile_Name().endsWith("ppt"))
            //ppt
        {
            holder.ivIcon.setImageResource(R.drawable.ppt_file);
        }
        if (gDd.getFile_Name().endsWith("xls"))
            //spreadsheet
        {
            holder.ivIcon.setImageResource(R.drawable.xls_file);
        }
        return convertView;
    }

    static class Holder {
        ImageView ivIcon;
        TextView tvName;
        TextView tvSize;

    }

    @Override
    public int getCount() {
        // Reads the constructor's list, so the count follows additions to or removals from that
        // same list object.
        return values.size();
    }

    @Override
    public GetDocDetails getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it does not stay with a record when the list is
        // reordered.
        return position;
    }
}
