package telbetec.cloudvault.POJO;

/**
 * The ids of the signed-in user and of the item being filled.
 */
public class User {
    private String id;
    private String itemId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
}
