/*
 * A bean for one locally stored sticker, filled through setters and read back through getters.
 * Nothing is computed or checked.
 */
package rs.vallerel.orionring2.models;

/**
 * One row of the local sticker table. Plain holder for five strings; any of them may be null.
 */
public class StickerItem {

    private String id;
    private String image;
    /**
     * Kept apart from image, so forming a file name means joining the two.
     */
    private String extension;
    private String category;
    private String time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The image name without its extension.
     */
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Kept as text; the class does not parse it.
     */
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
