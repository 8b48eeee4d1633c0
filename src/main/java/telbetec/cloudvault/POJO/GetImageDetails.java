package telbetec.cloudvault.POJO;

/**
 * A stored image of an item as GetFileList returns it, with its thumbnail.
 */
public class GetImageDetails extends GetAudioDetails {
    private String Thumb_Path;

    public String getThumb_Path() {
        return Thumb_Path;
    }

    public void setThumb_Path(String Thumb_Path) {
        this.Thumb_Path = Thumb_Path;
    }
}
