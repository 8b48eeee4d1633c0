/*
 * Filled field by field by GetItemList.parse, with one setter per child element of Item; a field
 * whose element is missing stays null. ItemsList filters on the title and passes the id, title and
 * description to ItemsListDetails.
 */
package telbetec.cloudvault.POJO;

/**
 * An item as GetItemList returns it.
 */
public class ItemServerDetails {
    private String Item_ID;
    /**
     * A null title keeps the item out of every search result in ItemsList.
     */
    private String Title;
    private String Description;
    /**
     * Dates stay as the reply's text, with no parsing or time zone handling.
     */
    private String Created_Date;
    private String Updated_Date;
    /**
     * Counts are the element text, so an empty element gives "" rather than 0, and any arithmetic
     * needs a parse first.
     */
    private String Image_Count;
    private String Audio_Count;
    private String Video_Count;
    private String Doc_Count;

    public String getItem_ID() {
        return Item_ID;
    }

    public void setItem_ID(String Item_ID) {
        this.Item_ID = Item_ID;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String Title) {
        this.Title = Title;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String Description) {
        this.Description = Description;
    }

    public String getCreated_Date() {
        return Created_Date;
    }

    public void setCreated_Date(String Created_Date) {
        this.Created_Date = Created_Date;
    }

    public String getUpdated_Date() {
        return Updated_Date;
    }

    public void setUpdated_Date(String Updated_Date) {
        this.Updated_Date = Updated_Date;
    }

    public String getImage_Count() {
        return Image_Count;
    }

    public void setImage_Count(String Image_Count) {
        this.Image_Count = Image_Count;
    }

    public String getAudio_Count() {
        return Audio_Count;
    }

    public void setAudio_Count(String Audio_Count) {
        this.Audio_Count = Audio_Count;
    }

    public String getVideo_Count() {
        return Video_Count;
    }

    public void setVideo_Count(String Video_Count) {
        this.Video_Count = Video_Count;
    }

    public String getDoc_Count() {
        return Doc_Count;
    }

    public void setDoc_Count(String Doc_Count) {
        this.Doc_Count = Doc_Count;
    }
}
