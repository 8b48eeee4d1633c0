/*
 * Shows a list of audio entries, each row with an icon, a play/pause button and a seek bar, and
 * plays them through one MediaPlayer kept in a static field, so only one track is loaded at a
 * time. A press on a row's button calls playMusic to load that row's track when needed, then
 * starts the player and schedules UpdateSongTime, which calls refreshProgress every 100 ms to
 * update the time label and seek bar of the row held in holder. Pause and seek act on the same
 * player, while flag_play and playing record whether it plays and which position is loaded.
 */
package telbetec.cloudvault.Adapter;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import telbetec.cloudvault.Fragments.MusicFragment;
import telbetec.cloudvault.POJO.MusicDetails;
import telbetec.cloudvault.R;
import telbetec.cloudvault.Utilities;

import java.io.IOException;
import java.util.ArrayList;

public class MusicAdapter extends ArrayAdapter<MusicDetails> {
    /**
     * Static, so the player is shared by every MusicAdapter and outlives any one of them;
     * playMusic releases it before creating the next one.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Supplies the time and percentage conversions; refreshProgress replaces it with a new
     * instance on each tick.
     */
    Utilities utils = new Utilities();
    private ArrayList<MusicDetails> values = new ArrayList<>();
    /**
     * The views of the row whose track was loaded last, which the progress updates write to.
     */
    Holder holder = new Holder();

    /**
     * Created with no looper argument, so the posted updates run on the looper of the thread that
     * constructed the adapter.
     */
    Handler seekHandler = new Handler();

    /**
     * Refreshes the time label and seek bar every 100 ms and reposts itself while the track plays
     * or until removeCallbacks stops it. An IllegalStateException from a player in the wrong state
     * is logged.
     */
    private Runnable UpdateSongTime = new Runnable() {
        public void run() {
            try {
                refreshProgress(mediaPlayer);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            if (mediaPlayer.isPlaying()) {
                seekHandler.postDelayed(this, 100);
            }
        }
    };

    private final Context context;
    /**
     * A single play flag for the whole adapter, for the row at position playing, whose track is
     * loaded (-1 while none is).
     */
    private boolean flag_play;
    private int playing = -1;

    public MusicAdapter(Context context, ArrayList<MusicDetails> values) {
        super(context, R.layout.audio_player_layout, values);
        this.context = context;
        this.values = values;

    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.audio_player_layout, parent, false);
        }
        // A new local Holder for each call, captured by this row's listeners; it is separate from
        // the holder field, which playMusic points at the row being played.
        final Holder holder = new Holder();
        holder.ivIcon = convertView.findViewById(R.id.image_icons);
        holder.tvTotalTime = convertView.findViewById(R.id.text_total_time);
        holder.tvSeekTime = convertView.findViewById(R.id.text_seek_time);
        holder.ibPlayPause = convertView.findViewById(R.id.play_pause_button);
        holder.seekBar = convertView.findViewById(R.id.seekBar_play);

        MusicDetails md = values.get(position);
        final String uri = md.getUri();
        // "rec" rows load their player when play is first pressed, through playMusic, and resume
        // it after a pause. prepare() is synchronous.
        if (md.getIcon().equalsIgnoreCase("rec")) {
            holder.ivIcon.setImageResource(R.drawable.ic_mic_white);
            holder.ibPlayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //play/pause funtionality
                    if (!flag_play || playing != position) {
                        // A press on the loaded row after a pause skips playMusic and resumes it:
                        // with row 2 loaded and paused, playing is 2 and flag_play is false, so
                        // start() continues from the paused position.
                        if (playing != position && !playMusic(uri, holder, position)) {
                            return;
                        }
                        holder.ibPlayPause.setImageResource(R.drawable.ic_pause);
                        mediaPlayer.start();
                        updateProgressBar();
                        flag_play = true;
                    } else {
                        holder.ibPlayPause.setImageResource(R.drawable.ic_play);
                        try {
                            mediaPlayer.pause();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        flag_play = false;
                    }
                }
            });
        }
        if (md.getIcon().equalsIgnoreCase("music")) {
            holder.ivIcon.setImageResource(R.drawable.ic_music_note);
            holder.ibPlayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //play/pause funtionality
                    if (!flag_play || playing != position) {
                        // Unlike rec rows, every press that is not a pause goes through playMusic
                        // and gets a fresh player, so resuming after a pause starts the track
                        // again from its beginning.
                        if (!playMusic(uri, holder, position)) {
                            return;
                        }
                        holder.ibPlayPause.setImageResource(R.drawable.ic_pause);
                        mediaPlayer.start();
                        updateProgressBar();
                        flag_play = true;
                    } else {
                        holder.ibPlayPause.setImageResource(R.drawable.ic_play);
                        try {
                            mediaPlayer.pause();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        flag_play = false;
                    }

                    // Shows the row's position as a short message after every press on a music
                    // row, whether it played or paused.
                    Toast.makeText(getContext(), String.valueOf(position), Toast.LENGTH_SHORT).show();
                }
            });
        }
        //seekBar
        holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A value of 100 is taken as the end of the track, whether refreshProgress or the
                // user's drag set it. The bar returns to 0, this row's button goes back to play
                // and the shared flag is cleared, so the next press counts as a start.
                if (seekBar.getProgress() == 100) {
                    holder.seekBar.setProgress(0);
                    holder.ibPlayPause.setImageResource(R.drawable.ic_play);
                    holder.tvSeekTime.setText("00:00");
                    flag_play = false;
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the periodic updates while the user drags, so refreshProgress does not
                // move the thumb under the finger.
                seekHandler.removeCallbacks(UpdateSongTime);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                seekHandler.removeCallbacks(UpdateSongTime);
                // Before a track is loaded there is no player to move.
                if (playing < 0) {
                    return;
                }
                int totalDuration = mediaPlayer.getDuration();
                // Utilities.progressToTimer maps the bar's progress and the loaded track's
                // duration to the position passed to seekTo.
                int currentPosition = utils.progressToTimer(seekBar.getProgress(), totalDuration);
                // forward or backward to certain seconds
                mediaPlayer.seekTo(currentPosition);
                // update timer progress again

                updateProgressBar();
            }
        });

        return convertView;
    }

    /**
     * Loads uri into a new player for the row at position, whose views are row. Returns false,
     * with a message, when it cannot be opened or prepared.
     */
    private boolean playMusic(String uri, Holder row, int position) {
        // The data source is opened with the activity held in MusicFragment.act, so that field
        // must be set before any track is played.
        final Activity act = MusicFragment.act;
        // Replaces the static player; the previous one is released, and its row shows play again.
        seekHandler.removeCallbacks(UpdateSongTime);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // This must run before holder is reassigned, because holder still refers to the row that
        // was playing.
        if (flag_play) {
            holder.ibPlayPause.setImageResource(R.drawable.ic_play);
            flag_play = false;
        }
        holder = row;
        // playing stays -1 until prepare succeeds, so after a failure onStopTrackingTouch returns
        // early and the next press on the same row calls playMusic again.
        playing = -1;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(act, Uri.parse(uri));
            mediaPlayer.prepare();
            playing = position;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // Reached only when setDataSource or prepare threw an IOException or
        // IllegalStateException; other exceptions propagate to the click listener.
        Toast.makeText(getContext(), "File cannot be played.", Toast.LENGTH_SHORT).show();
        return false;
    }


    public void updateProgressBar() {
        // Schedules only the first tick, and UpdateSongTime reposts itself from there. Posting it
        // again while a chain is still pending would run two chains of updates, which is why
        // playMusic and the seek listener call removeCallbacks first.
        seekHandler.postDelayed(UpdateSongTime, 100);
    }


    /**
     * Reads duration and position from mp but writes them to the views of the holder field, the
     * row last loaded by playMusic. A progress of 100 is what the seek bar listener treats as the
     * end of the track.
     */
    public void refreshProgress(MediaPlayer mp) {

        utils = new Utilities();
        long totalDuration = mp.getDuration();
        long currentDuration = mp.getCurrentPosition();
        // Displaying time completed playing
        holder.tvSeekTime.setText(utils.milliSecondsToTimer(currentDuration));
        // Updating progress bar
        int progress = utils.getProgressPercentage(currentDuration, totalDuration);
        holder.seekBar.setProgress(progress);
    }

    public int getCount() {
        return values.size();
    }

    public MusicDetails getItem(int position) {
        return super.getItem(position);
    }

    public long getItemId(int position) {
        // The position is used as the id, so ids follow list order rather than staying with an
        // entry.
        return position;
    }

    static class Holder {
        ImageView ivIcon;
        ImageButton ibPlayPause;
        SeekBar seekBar;
        TextView tvSeekTime, tvTotalTime;
    }
}
