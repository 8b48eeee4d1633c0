/*
 * Lists audio paths as rows, each with a play button, a seek bar and a time label, all driven by
 * one MediaPlayer that the adapter owns. A click on a row either starts that row's path or, when
 * that row is already playing, pauses the player. After a start, a Handler task polls the player
 * every 100 ms to move the row's seek bar and timer. mPlayingPosition and flag_play record which
 * row owns the player, and the polling task of a row that no longer owns it resets that row's
 * controls and stops rescheduling itself.
 */
package telbetec.cloudvault.Adapter;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import telbetec.cloudvault.Fragments.MusicFragment;
import telbetec.cloudvault.R;

import java.io.IOException;
import java.util.ArrayList;

public class AudioAdapter extends ArrayAdapter<String> {
    private final Context   context;
    private ArrayList<String> values = new ArrayList<String>();
    private static final int    NOT_PLAYING = -1;
    /**
     * Row index whose path was last started. It is NOT_PLAYING (-1) until the first click and is
     * never reset afterwards, even when a start fails.
     */
    private int                 mPlayingPosition = NOT_PLAYING;
     /**
      * One player shared by every row: starting a row resets it, so only one track sounds at a
      * time.
      */
     MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Bound to the looper of the thread that builds the adapter; the progress task runs there and
     * updates row views.
     */
    Handler seekHandler = new Handler();

    /**
     * True while the row at mPlayingPosition plays. It is set from startPlaying's result and
     * cleared by a pause click, or when the polling task sees playback has stopped.
     */
    private boolean flag_play;


    public AudioAdapter(Context c, ArrayList<String> arraylist) {
        super(c, R.layout.music_player_layout, arraylist);

        this.context = c;
        this.values = arraylist;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.music_player_layout, parent, false);
        }

        // A fresh Holder on each call, so the listener below captures this row's views and
        // position; a recycled view gets a new listener that replaces its old one.
        final Holder holder = new Holder();
        holder.ibPlay = (ImageButton)convertView.findViewById(R.id.play_button);
        holder.ibPause = (ImageButton)convertView.findViewById(R.id.pause_button);
        // The pause button is never shown: the play button switches between its play and pause
        // icons instead.
        holder.ibPause.setVisibility(View.GONE);
        holder.seek = (SeekBar)convertView.findViewById(R.id.seekBar_play);
        holder.tvTimer = (TextView)convertView.findViewById(R.id.textview_time);

         holder.ibPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // flag_play is shared by all rows, for the row at mPlayingPosition. While one row
                // plays, pressing another row's button starts that row.
                if (!flag_play || mPlayingPosition != position) {
                    String audio = values.get(position);
                    holder.ibPlay.setImageResource(R.drawable.ic_pause);
                    // flag_play follows the outcome, so after a failed start the next click on any
                    // row tries to start again.
                    flag_play = startPlaying(audio);
                    mPlayingPosition = position;
                } else {
                    holder.ibPlay.setImageResource(R.drawable.ic_play);
                    mediaPlayer.pause();
                    flag_play = false;
                }

            }

           private boolean startPlaying(String path) {
               Activity act = MusicFragment.act;
               try {
                   // Returns the shared player to its idle state whatever it was doing, so a new
                   // data source can be set.
                   mediaPlayer.reset();
                   // Paths ending in ".mp3" are opened as file paths. Anything else is parsed as a
                   // Uri and resolved through MusicFragment.act.
                   if (path.endsWith(".mp3")) {
                       mediaPlayer.setDataSource(path);
                   }
                   else {
                       mediaPlayer.setDataSource(act, Uri.parse(path));
                   }
                   // Synchronous prepare: the click waits until the source is ready, and a failure
                   // arrives as the IOException below.
                   mediaPlayer.prepare();
                   mediaPlayer.start();
                   holder.seek.setProgress(0);
                   // The bar runs from 0 to 100, matching the whole percent that
                   // getProgressPercentage returns.
                   holder.seek.setMax(100);
                   updateProgressBar();
                   return true;
               } catch (IOException e) {
                   // The file cannot be opened or prepared: the row shows play again.
                   holder.ibPlay.setImageResource(R.drawable.ic_play);
                   return false;
               }
            }

            private void updateProgressBar() {
                // The first poll comes 100 ms after the start; each run then decides whether to
                // reschedule itself.
                seekHandler.postDelayed(mUpdateTimeTask, 100);
            }

            private Runnable mUpdateTimeTask = new Runnable() {
                public void run() {
                    // Another row plays now: this row shows play again and stops updating.
                    if (mPlayingPosition != position) {
                        holder.ibPlay.setImageResource(R.drawable.ic_play);
                        holder.seek.setProgress(0);
                        return;
                    }
                    // Both values are in milliseconds.
                    long totalDuration = mediaPlayer.getDuration();
                    long currentDuration = mediaPlayer.getCurrentPosition();

                    // Displaying time completed playing
                    holder.tvTimer.setText("" + MusicFragment.utils.milliSecondsToTimer(currentDuration));

                    // Updating progress bar
                    int progress = getProgressPercentage(currentDuration, totalDuration);

                    holder.seek.setProgress(progress);

                    // Run this task again after 100 milliseconds, while the track plays
                    if (mediaPlayer.isPlaying()) {
                        seekHandler.postDelayed(this, 100);
                    }

                    //once playback has stopped, show the play icon again
                    if (!mediaPlayer.isPlaying()) {
                        holder.ibPlay.setImageResource(R.drawable.ic_play);
                        flag_play = false;
                    }

                    // This covers the end of playback and a pause click alike: the bar drops back
                    // to 0 while the timer keeps the last time shown.
                    if (!flag_play) {
                        holder.seek.setProgress(0);
                    }
                }

            };

            // Whole seconds are compared, and the result is truncated, not rounded. For example,
            // 45,800 ms of 180,400 ms gives 45 of 180 seconds, which is 25.0 and is returned as
            // 25.
            private int getProgressPercentage(long currentDuration, long totalDuration) {
                Double percentage = (double) 0;

                long currentSeconds = (int) (currentDuration / 1000);
                long totalSeconds = (int) (totalDuration / 1000);

                // calculating percentage
                percentage = (((double) currentSeconds / totalSeconds) * 100);

                // return percentage
                return percentage.intValue();
            }



        });

        return convertView;
    }

    /**
     * Per-row view references. getView builds a new one on each call and does not store it as a
     * tag.
     */
    static class Holder
    {
        ImageButton ibPlay, ibPause;
        SeekBar seek;
        TextView tvTimer;

    }

    @Override
    public int getCount() {
        // Counts values, the list given to the constructor.
        return values.size();
    }

    @Override
    public String getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id follows the position and not the item when
        // the list changes.
        return position;
    }
}
