/*
 * A two-field bean for one entry of the server's sticker list. Setters fill the file name and
 * folder, and getters return them unchanged, with no defaults or checks.
 */
package rs.vallerel.orionring2.models;

/**
 * One sticker from the server's sticker list: its file name and the group (folder) it belongs
 * to. Both are null until set.
 */
public class StickerModel {

    private String image;
    private String group;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
