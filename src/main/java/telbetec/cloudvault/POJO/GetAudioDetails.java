/*
 * Holds four strings behind getters and setters with no checks. GetDocDetails, GetImageDetails and
 * GetVideoDetails extend it, and only the image one adds a field.
 */
package telbetec.cloudvault.POJO;

/**
 * A stored file of an item as GetFileList returns it.
 */
public class GetAudioDetails {
    private String File_ID;
    private String File_Name;
    private String File_Path;
    /**
     * The size is kept as text, so no number parsing happens here.
     */
    private String File_Size;

    public String getFile_ID() {
        return File_ID;
    }

    public void setFile_ID(String File_ID) {
        this.File_ID = File_ID;
    }

    public String getFile_Name() {
        return File_Name;
    }

    public void setFile_Name(String File_Name) {
        this.File_Name = File_Name;
    }

    public String getFile_Path() {
        return File_Path;
    }

    public void setFile_Path(String File_Path) {
        this.File_Path = File_Path;
    }

    public String getFile_Size() {
        return File_Size;
    }

    public void setFile_Size(String File_Size) {
        this.File_Size = File_Size;
    }
}
