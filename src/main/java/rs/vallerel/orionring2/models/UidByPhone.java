/*
 * Holds one phone string; the empty constructor leaves it null until setPhone is called.
 */
package rs.vallerel.orionring2.models;

public class UidByPhone {

    String phone;


    public UidByPhone(String phone) {
        this.phone = phone;
    }

    public UidByPhone() {
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
