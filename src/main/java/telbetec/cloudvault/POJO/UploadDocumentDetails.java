package telbetec.cloudvault.POJO;

/**
 * A file queued for Add_Upload_File: its bytes, type, name, size and owner.
 */
public class UploadDocumentDetails extends UploadAudioDetails {
}
