/*
 * Lets a view be given the AddressText widget it works with.
 */
package rs.vallerel.orionring2.ui;

public interface AddressAware {
	
	public void setAddressWidget(AddressText address);
	
}
