package telbetec.cloudvault.POJO;

/**
 * A stored file of an item as GetFileList returns it.
 */
public class GetDocDetails extends GetAudioDetails {
}
