/*
 * Backs a contact dropdown with two lists: a full copy of the contacts and the subset currently
 * shown. getCount, getItem and getView read only the shown subset. ModelFilter builds a new subset
 * from the full copy on Android's filter worker thread. It then swaps the subset in on the UI
 * thread and redraws. The boolean passed to the constructor picks between a name-prefix match and
 * a name-or-number substring match.
 */
package rs.vallerel.orionring2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.models.ContactModel;
import rs.vallerel.orionring2.proprietary.Ring;

public class SearchAdapter extends ArrayAdapter<ContactModel> implements Filterable {

    private static final String TAG = "SearchAdapter";
    private Context mContext;
    /**
     * Full copy of the caller's contacts and the only source that filtering reads. It is filled
     * with addAll, so contacts the caller adds to its own list later are not seen here.
     */
    private List<ContactModel> list = new ArrayList<>();
    /**
     * Rows shown right now. It starts as all contacts and is replaced as a whole by every
     * publishResults.
     */
    private List<ContactModel> filteredModelItemsArray = new ArrayList<>();
    private ModelFilter filter = new ModelFilter();
    /**
     * True matches names that start with the typed text. False matches names or numbers that
     * contain it anywhere.
     */
    private boolean start_of_name_search;

    public SearchAdapter(Context context, List<ContactModel> list, boolean start_of_name_search) {
        // The base ArrayAdapter keeps the caller's list as a third collection, which is why remove
        // updates all three.
        super(context, R.layout.chat_dropdown, list);
        this.mContext = context;
        this.start_of_name_search = start_of_name_search;
        this.list.addAll(list);
        this.filteredModelItemsArray.addAll(this.list);
    }

    @Override
    public int getCount() {
        // The count follows the filtered list, so positions agree with getItem and getView after
        // each filter pass.
        return null != filteredModelItemsArray ? filteredModelItemsArray.size() : 0;
    }

    @Override
    public ContactModel getItem(int position) {
        return filteredModelItemsArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the filtered list, so one id can point to different contacts
        // once the filter changes.
        return position;
    }

    @Override
    public void remove(ContactModel object) {
        // Removing from the full copy as well keeps a deleted contact from coming back the next
        // time the filter runs.
        super.remove(object);
        list.remove(object);
        filteredModelItemsArray.remove(object);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // A new row is inflated on every call; the recycled view passed in is never reused.
        View rowView = inflater.inflate(R.layout.chat_dropdown, parent, false);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.name = rowView.findViewById(R.id.chatName);
        viewHolder.number = rowView.findViewById(R.id.chatNumber);
        rowView.setTag(viewHolder);

        ContactModel item = filteredModelItemsArray.get(position);
        viewHolder.name.setText(item.getmName());
        viewHolder.number.setText(item.getmNumber());

        return rowView;
    }

    public class ViewHolder {
        TextView name;
        TextView number;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ModelFilter();
        }
        return filter;
    }

    private class ModelFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The constraint is lowercased to match the lowercased names. Numbers are compared
            // against this same string without any change.
            String filterString = constraint == null ? "" : constraint.toString().toLowerCase();
            if(Ring.DEBUGGING)Ring.debug(TAG, "publishResults", "constraint: " +filterString);
            if(Ring.DEBUGGING)Ring.debug(TAG, "publishResults", "list: " +list.size());

            for(int i = 0; i < list.size(); i ++){
                ContactModel modelItem = list.get(i);
                if(Ring.DEBUGGING)Ring.debug(TAG, "publishResults", "model: " +modelItem.getmName());
            }

            FilterResults results = new FilterResults();
            // An empty or null constraint returns the full list object itself. After publishing,
            // the shown list and the full copy are then the same object.
            if (constraint == null || constraint.toString().length() <= 0) {
                synchronized (this){
                    results.values = list;
                    results.count = list.size();
                }

            } else {
                ArrayList<ContactModel> retModels = new ArrayList<>();
                for(int i = 0; i< list.size(); i ++){
                    ContactModel modelItem = list.get(i);
                    // Example: with "an" typed, prefix mode keeps "Ana" but not "Jovan", while
                    // substring mode keeps both. A number such as "0641" matches "64" only in
                    // substring mode.
                    if(start_of_name_search) {
                        if (modelItem.getmName().toLowerCase().startsWith(filterString)) {
                            retModels.add(modelItem);
                        }
                    }
                    else{
                        if (modelItem.getmName().toLowerCase().contains(filterString) || modelItem.getmNumber().contains(filterString) ) {
                            retModels.add(modelItem);
                        }
                    }
                }
                results.values = retModels;
                results.count = retModels.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. It swaps in the list built by performFiltering, and the
            // notification makes the dropdown re-read the new count and rows.
            filteredModelItemsArray = (ArrayList<ContactModel>) results.values;
            notifyDataSetChanged();
        }

    }

}
