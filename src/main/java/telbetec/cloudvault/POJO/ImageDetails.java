package telbetec.cloudvault.POJO;

/**
 * A picked image: its source type ("gallery" or "camera") and path. Gallery entries
 * hold their path in getPaths().
 */
public class ImageDetails {
    private String type;
    private String path;
    private Image paths;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Image getPaths() {
        return paths;
    }

    public void setPaths(Image paths) {
        this.paths = paths;
    }

    /**
     * A gallery image, by its file path.
     */
    public static class Image {
        public String path;

        public Image(String path) {
            this.path = path;
        }
    }
}
