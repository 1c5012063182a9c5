/*
 * Feeds a sticker grid from a list of StickerItem that refresh can replace. Cells are reused
 * through a ViewHolder stored in each view's tag. Each cell asks DBAdapter whether the sticker's
 * image is present. If it is, AQuery loads the file from a fixed folder on external storage; if
 * not, AQuery clears the cell's image.
 */
package rs.vallerel.orionring2.adapter;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.AQuery;

import java.io.File;
import java.util.List;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.database.DBAdapter;
import rs.vallerel.orionring2.models.StickerItem;

public class StickerGridAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Holds the holder of the most recently bound cell and is overwritten on every getView call.
     */
    private ViewHolder holder;
    private List<StickerItem> list;
    View hView;
    private AQuery aQuery;
    private DBAdapter mDbAdapter;

    public StickerGridAdapter(Context c, List<StickerItem> list) {
        context = c;
        inflater = LayoutInflater.from(context);
        this.list = list;
        aQuery = new AQuery(c);
        mDbAdapter = new DBAdapter(c);

    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf returns the first equal item, so duplicate stickers share the id of the first
        // one.
        return list.indexOf(getItem(position));
    }

    class ViewHolder {
        ImageView image;
    }

    public void refresh(List<StickerItem> list){
        // Keeps the caller's list reference instead of a copy, so later changes to that list show
        // up on the next redraw.
        this.list = list;
        notifyDataSetChanged();
    }

    public List<StickerItem> getList(){
        return list;
    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        hView = convertView;
        final StickerItem item = list.get(position);
        // A null convertView means a new cell, which is inflated and gets a fresh holder in its
        // tag. Otherwise the holder saved earlier is read back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            hView = convertView = inflater.inflate(R.layout.griditem, parent, false);
            holder.image = convertView.findViewById(R.id.griditemimage);
            hView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            if(mDbAdapter.isImagePresent(item.getId())){
                String imageName = item.getImage() + item.getExtension();
                // Example: image "cat" with extension ".png" resolves to <external storage
                // root>/Ring+/sticker/cat.png.
                String imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() +File.separator+ "Ring+"+ File.separator + "sticker"+File.separator+ imageName;

                if (imageName != null ) {
                    aQuery.id(holder.image).image(imagePath);
                }
            } else {
                // a recycled cell drops the sticker it showed before
                aQuery.id(holder.image).clear();
            }
        } catch (Exception e) {
        }

        return convertView;
    }

    protected void showToast(String text) {
        // Concatenating with "" turns a null text into the word "null" instead of failing.
        Toast.makeText(context, "" + text, Toast.LENGTH_SHORT).show();
    }

    protected void showToastLong(String text) {
        Toast.makeText(context, "" + text, Toast.LENGTH_LONG).show();
    }
}
