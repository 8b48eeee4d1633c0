package telbetec.cloudvault;

/**
 * Time and progress helpers for the audio players.
 */
public class Utilities {

    // Milliseconds as "m:ss", or "h:mm:ss" from an hour on.
    public String milliSecondsToTimer(long milliseconds) {
        long hours = milliseconds / (1000 * 60 * 60);
        long minutes = (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = (milliseconds % (1000 * 60)) / 1000;
        String secondsString = seconds < 10 ? "0" + seconds : "" + seconds;
        if (hours > 0) {
            return hours + ":" + (minutes < 10 ? "0" + minutes : "" + minutes) + ":" + secondsString;
        }
        return minutes + ":" + secondsString;
    }

    // Share of the total played, from 0 to 100.
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        if (totalDuration <= 0) {
            return 0;
        }
        return (int) (currentDuration * 100 / totalDuration);
    }

    // A progress of 0 to 100 as a position in milliseconds.
    public int progressToTimer(int progress, int totalDuration) {
        return (int) ((long) progress * totalDuration / 100);
    }
}
