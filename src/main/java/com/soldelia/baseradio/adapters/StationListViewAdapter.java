/*
 * Backs an Android list of radio stations: filter replaces the station list from DatabaseManager
 * and notifies the view, and getView binds each Station's name, description and logo into a
 * recycled row. Fonts and the fallback image are prepared once at construction, and row views once
 * per inflation, then reused. A station's logo comes from its Base64 imagen string when that is
 * non-empty; otherwise LazyBitmapManager is asked to load it from the database or the network into
 * the row's ImageView.
 */
package com.soldelia.baseradio.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelia.baseradio.models.LazyBitmapManager;
import com.soldelia.baseradio.models.Station;
import com.soldelia.baseradio.utils.data.DatabaseManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class StationListViewAdapter extends BaseAdapter {

    private Context                   context               = null;
    private List<Station>             stations              = null;
    /**
     * PNG bytes of the temp_img drawable, shown in getView when a station's Base64 image cannot be
     * decoded.
     */
    private byte[]                    defaultImageAsBytes   = null;
    private LayoutInflater            inflater              = null;
    private Typeface                  typefaceRegular       = null;
    private Typeface                  typefaceBold          = null;
    private Typeface                  typefaceItalic        = null;

    /**
     * Failures inside the try block are rethrown as NullPointerException carrying the original
     * exception's text, so callers see one exception type.
     */
    public StationListViewAdapter(Context mContext) throws NullPointerException {
        super();

        if (mContext == null)
            throw new NullPointerException("The context is null.");

        context = mContext;
        typefaceRegular = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans/OpenSans-Regular.ttf" );
        typefaceBold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans/OpenSans-Bold.ttf" );
        typefaceItalic = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans/OpenSans-RegularItalic.ttf" );

        try
        {
            stations = DatabaseManager.getInstance(context).station_load_all();
            // The list starts empty, so getCount returns zero until filter is called.
            stations = new ArrayList<Station>();
            inflater = LayoutInflater.from(context);

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            // The drawable is looked up by name at runtime rather than through a generated
            // resource constant.
            Bitmap imgTempImg = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("temp_img", "drawable", context.getPackageName()));
            imgTempImg.compress(Bitmap.CompressFormat.PNG, 90, outStream);
            defaultImageAsBytes = outStream.toByteArray();
        }
        catch (NullPointerException e)
        {
            throw new NullPointerException(e.toString());
        }
        catch (Exception e)
        {
            throw new NullPointerException(e.toString());
        }
    }


    @Override
    public int getCount() {
        return stations.size();
    }

    @Override
    public Station getItem(int position) {
        return stations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Uses the view holder pattern: views are found and fonts set only when a new row is inflated,
     * and a recycled convertView carries its holder in its tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder     holder   = null;
        View           vi       = convertView;
        Station        station  = getItem(position);

        if (convertView == null)
        {
            holder = new ViewHolder();

            vi = inflater.inflate(context.getResources().getIdentifier("activity_listview_station", "layout", context.getPackageName()), null);
            holder.name = (TextView) vi.findViewById(context.getResources().getIdentifier("station_name", "id", context.getPackageName()));
            holder.description = (TextView) vi.findViewById(context.getResources().getIdentifier("station_description", "id", context.getPackageName()));
            holder.image = (ImageView) vi.findViewById(context.getResources().getIdentifier("station_image", "id", context.getPackageName()));

            holder.name.setTypeface(typefaceBold);
            holder.description.setTypeface(typefaceRegular);

            vi.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) vi.getTag();
        }

        // Drawing content

        holder.name.setText(station.getName());
        holder.description.setText(station.getDescription());

        byte[] imageAsBytes;
        // A non-empty imagen is a Base64-encoded image; if decoding throws, the default image
        // bytes are shown instead.
        if (!station.getImagen().equals(""))
        {
            try
            {
                imageAsBytes = Base64.decode(station.getImagen(), Base64.DEFAULT);
            }
            catch (Exception e)
            {
                imageAsBytes = defaultImageAsBytes;
            }

            holder.image.setImageBitmap( BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length) );
        }
        else
        {
            // With no stored image, loading is handed to LazyBitmapManager, which shows its
            // placeholder and may download, store and then show the logo asynchronously.
            LazyBitmapManager.getInstance().loadStationBitmap(station.getNid(), holder.image, Bitmap.CompressFormat.WEBP);
        }

        return vi;
    }

    /**
     * A null or empty filter reloads all stations for source all or favorites for source favorite,
     * and leaves the list unchanged for any other source; source must not be null in that case,
     * since equals is called on it. A non-empty filter delegates the search, together with the
     * source, to DatabaseManager.
     */
    public void filter(String filter, String source)
    {
        if (filter == null) filter = "";

        if (filter.length() == 0)
        {
            if (source.equals("all"))
            {
                stations = DatabaseManager.getInstance(context).station_load_all();
            }
            else if (source.equals("favorite"))
            {
                stations = DatabaseManager.getInstance(context).station_load_favorites();
            }
        }
        else
        {
            stations = DatabaseManager.getInstance(context).station_searching(filter, source);
        }

        // Makes the list call getCount and getView again for the new station list.
        notifyDataSetChanged();
    }

    public class ViewHolder {
        ImageView image;
        TextView  name;
        TextView  description;
    }
}
