package telbetec.cloudvault.POJO;

/**
 * A picked file as a list shows it: name, size text, uri and the icon key.
 */
public class FileDetail {
    private String name;
    private String size;
    private String uri;
    private String icon;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
