/*
 * Holds eight string values in two groups of four, "total" and "avail", each covering image,
 * audio, video and docs, with a plain getter and setter for every field. Nothing here validates,
 * parses or relates the values. Each field is null until its setter runs.
 */
package telbetec.cloudvault.POJO;

public class StorageDetails {
    /**
     * Values are kept exactly as set, as strings; any numeric use, such as comparing a total with
     * an available amount, is left to the caller.
     */
    private String total_image;
    private String total_audio;
    private String total_video;
    private String total_docs;
    private String avail_image;
    private String avail_audio;
    private String avail_video;
    private String avail_docs;

    public String getTotal_image() {
        return total_image;
    }

    public void setTotal_image(String total_image) {
        this.total_image = total_image;
    }

    public String getTotal_audio() {
        return total_audio;
    }

    public void setTotal_audio(String total_audio) {
        this.total_audio = total_audio;
    }

    public String getTotal_video() {
        return total_video;
    }

    public void setTotal_video(String total_video) {
        this.total_video = total_video;
    }

    public String getTotal_docs() {
        return total_docs;
    }

    public void setTotal_docs(String total_docs) {
        this.total_docs = total_docs;
    }

    public String getAvail_image() {
        return avail_image;
    }

    public void setAvail_image(String avail_image) {
        this.avail_image = avail_image;
    }

    public String getAvail_audio() {
        return avail_audio;
    }

    public void setAvail_audio(String avail_audio) {
        this.avail_audio = avail_audio;
    }

    public String getAvail_video() {
        return avail_video;
    }

    public void setAvail_video(String avail_video) {
        this.avail_video = avail_video;
    }

    public String getAvail_docs() {
        return avail_docs;
    }

    public void setAvail_docs(String avail_docs) {
        this.avail_docs = avail_docs;
    }
}
