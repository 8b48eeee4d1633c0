package telbetec.cloudvault.POJO;

/**
 * An audio file in a list: uri, title, size text and the icon key ("rec" or "music").
 */
public class MusicDetails {
    private String uri;
    private String title;
    private String size;
    private String icon;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
