package rs.vallerel.orionring2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import rs.vallerel.orionring2.ui.AddressText;
import rs.vallerel.orionring2.ui.CallButton;
import rs.vallerel.orionring2.ui.EraseButton;

/**
 * The dialer tab: the address field, the call and erase buttons and the price of a call to the
 * number typed.
 */
public class DialerFragment extends Fragment {

    private static DialerFragment instance;
    public static boolean isRatelLocationSend = false;

    private AddressText mAddress;
    private TextView mPrice;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialer, container, false);
        mAddress = (AddressText) view.findViewById(R.id.address);
        mPrice = (TextView) view.findViewById(R.id.price);
        ((CallButton) view.findViewById(R.id.call)).setAddressWidget(mAddress);
        ((EraseButton) view.findViewById(R.id.erase)).setAddressWidget(mAddress);
        instance = this;
        return view;
    }

    @Override
    public void onDestroyView() {
        instance = null;
        super.onDestroyView();
    }

    public static void updatePrice(String price) {
        if (instance != null) {
            instance.mPrice.setText(price);
        }
    }

    /**
     * Calls the number of a tel: intent from the dialer.
     */
    public void newOutgoingCall(Intent intent) {
        if (intent == null || intent.getData() == null) return;
        mAddress.setText(intent.getData().getSchemeSpecificPart());
        mAddress.setDisplayedName(null);
        RingManager.getInstance().newOutgoingCall(mAddress, getActivity());
    }
}
