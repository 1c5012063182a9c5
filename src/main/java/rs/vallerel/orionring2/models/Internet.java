/*
 * Holds a single on/off flag; the no-argument constructor leaves it false until setOn is called.
 */
package rs.vallerel.orionring2.models;

public class Internet {

    private boolean ison;

    public Internet(boolean ison) {
        this.ison = ison;
    }

    public Internet(){}

    public boolean isOn() {
        return ison;
    }

    public void setOn(boolean on) {
        this.ison = on;
    }
}
