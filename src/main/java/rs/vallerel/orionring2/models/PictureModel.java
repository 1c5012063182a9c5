/*
 * Mutable holder for three strings, system_id, ring and path. The constructor sets all three, and
 * the setters change them one at a time, with no validation.
 */
package rs.vallerel.orionring2.models;

public class PictureModel {

    private String system_id;
    private String ring;
    private String path;

    public PictureModel(String system_id, String ring, String path){
        this.system_id = system_id;
        this.ring = ring;
        this.path = path;
    }

    public String getSystem_id() {
        return system_id;
    }

    public void setSystem_id(String system_id) {
        this.system_id = system_id;
    }

    public String getRing() {
        return ring;
    }

    public void setRing(String ring) {
        this.ring = ring;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
