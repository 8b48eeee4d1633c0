/*
 * Holds one upload's raw bytes with its type, name, size and owner id in plain fields, each read
 * and written through a matching getter and setter with no checks; the image, video and document
 * upload classes extend it and add no members.
 */
package telbetec.cloudvault.POJO;

/**
 * A file queued for Add_Upload_File: its bytes, type, name, size and owner.
 */
public class UploadAudioDetails {
    private byte[] FileArray;
    private String FileType;
    private String FileName;
    private String FileSize;
    private String UserId;

    /**
     * Returns the stored array itself, so writes through it change this object.
     */
    public byte[] getFileArray() {
        return FileArray;
    }

    public void setFileArray(byte[] FileArray) {
        this.FileArray = FileArray;
    }

    public String getFileType() {
        return FileType;
    }

    public void setFileType(String FileType) {
        this.FileType = FileType;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String FileName) {
        this.FileName = FileName;
    }

    public String getFileSize() {
        return FileSize;
    }

    public void setFileSize(String FileSize) {
        this.FileSize = FileSize;
    }

    public String getUserId() {
        return UserId;
    }

    public void setUserId(String UserId) {
        this.UserId = UserId;
    }
}
