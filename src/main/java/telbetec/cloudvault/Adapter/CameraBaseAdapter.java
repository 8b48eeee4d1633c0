package telbetec.cloudvault.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import telbetec.cloudvault.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Grid of images loaded from file paths and scaled to 720 px wide.
 */
public class CameraBaseAdapter extends BaseAdapter {
    private Context context;
    private List<String> imgPic;


    public CameraBaseAdapter(Context c, List<String> thePic) {
        context = c;
        imgPic = thePic;
    }

    public int getCount() {
        // A null list shows as empty.
        return imgPic != null ? imgPic.size() : 0;
    }


    /**
     * Returns the position itself, not the path.
     */
    public Object getItem(int position) {
        return position;
    }


    public long getItemId(int position) {
        return position;
    }


    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context

                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        FileInputStream in = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        // A 737,280-byte (16 × 45 × 1024) decode buffer is allocated on every call.
        options.inTempStorage = new byte[16 * 45 * 1024];
        options.inScaled = false;

        // A new view is inflated only when there is none to reuse; the image is decoded for
        // every position, so a reused view shows its new position's picture.
        if (convertView == null) {
            convertView = inflater

                    .inflate(R.layout.grid_layout, null);
            // The ImageView is kept as the tag, since its id is replaced with the row position.
            convertView.setTag(convertView
                    .findViewById(R.id.imageSquare));
        }
        ImageView imageView = (ImageView) convertView.getTag();
        imageView.setImageBitmap(null);
        try {
            in = new FileInputStream(new File(imgPic.get(position)));

            if (in != null) {
                Bitmap b = BitmapFactory.decodeFileDescriptor(
                        in.getFD(), null, options);
                // Scale to a fixed width of 720px, keeping the aspect ratio. A file that does
                // not decode as an image shows none.
                if (b != null) {
                    int newHeight = (int) (b.getHeight() * (720.0 / b
                            .getWidth()));
                    Bitmap scaled = Bitmap.createScaledBitmap(b, 720,
                            newHeight, true);
                    imageView.setImageBitmap(scaled);
                }
                // The ImageView's id is replaced with the row position.
                imageView.setId(position);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            // The stream is closed whether decoding succeeded or threw.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return convertView;

    }
}
