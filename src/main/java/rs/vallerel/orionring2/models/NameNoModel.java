/*
 * Plain holder with two public string fields, name and no, and no behavior.
 */
package rs.vallerel.orionring2.models;

public class NameNoModel {
    public String name;
    public String no;
}
