/*
 * Shows MusicDetails entries as rows with a title, a size and an icon chosen from the entry's icon
 * tag. It also offers a static helper that looks up a song's album art through the media content
 * provider. getView fills a row from the item at its position. getSongCoverArt uses none of the
 * adapter's state: it queries the song Uri for its album id, builds the album-art Uri from that id
 * and decodes the art into a Bitmap. It returns null when the query gives no row or the art cannot
 * be opened.
 */
package telbetec.cloudvault.Adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import telbetec.cloudvault.POJO.MusicDetails;
import telbetec.cloudvault.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AudiosAdapter extends ArrayAdapter<MusicDetails> {
    private final Context context;
    private ArrayList<MusicDetails> values = new ArrayList<MusicDetails>();
    Bitmap bmThumbnail;
    /**
     * One Holder shared by every call. It is refilled at the start of each getView, so it only
     * carries the references of the row being built.
     */
    Holder holder = new Holder();

    public AudiosAdapter(Context c, ArrayList<MusicDetails> arraylist) {
        super(c, R.layout.audio_play_layout, arraylist);

        this.context = c;
        this.values = arraylist;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.audio_play_layout,
                    parent, false);
        }

        holder.ivIcon = (ImageView) convertView.findViewById(R.id.image_icons);
        holder.tvTitle = (TextView) convertView.findViewById(R.id.txt_file_name);
        holder.tvSize = (TextView) convertView.findViewById(R.id.txt_file_size);

        MusicDetails musicDetails = values.get(position);

        holder.tvTitle.setText(musicDetails.getTitle());
        holder.tvSize.setText(musicDetails.getSize());


        // Tags are matched ignoring case. A tag other than rec or music sets no image, and the row
        // keeps whatever its recycled or fresh view already shows.
        if (musicDetails.getIcon().equalsIgnoreCase("rec")) {
            holder.ivIcon.setImageResource(R.drawable.ic_mic_white);
        }

        if (musicDetails.getIcon().equalsIgnoreCase("music")) {

            holder.ivIcon.setImageResource(R.drawable.ic_music_note);
        }


        return convertView;
    }

    public static Bitmap getSongCoverArt(Context context,
                                         Uri song_uri) {
        Bitmap bitmap_cover = null;
        String[] proj = new String[]{
                MediaStore.Audio.Media.ALBUM_ID,
        };
        // The song Uri itself is queried for just the album id column, and only its first row is
        // read.
        Cursor csr_album = context.getContentResolver().query(
                song_uri, proj, null, null, null);
        try {
            if (csr_album != null
                    && csr_album.moveToNext()) {
                long albumId = csr_album.getLong(csr_album
                        .getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                Uri sArtworkUri = Uri
                        .parse("content://media/external/audio/albumart");
                Uri albumArtUri = ContentUris.withAppendedId(
                        sArtworkUri, albumId);


                ContentResolver res = context
                        .getContentResolver();
                InputStream in;
                try {
                    in = res.openInputStream(albumArtUri);
                    bitmap_cover = BitmapFactory
                            .decodeStream(in);
                    // The stream is closed only when one was opened.
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                }

            }
        } catch (IllegalStateException e) {
            // An IllegalStateException while reading the cursor is printed, and whatever
            // bitmap_cover holds, null unless decoding already finished, is returned.
            e.printStackTrace();
        } finally {
            // Runs on every path, so the cursor is closed whenever the query returned one.
            if (csr_album != null) {
                csr_album.close();
            }

        }

        return bitmap_cover;
    }


    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public MusicDetails getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id.
        return position;
    }

    static class Holder {
        ImageView ivIcon;
        TextView tvTitle, tvSize;
    }
}
