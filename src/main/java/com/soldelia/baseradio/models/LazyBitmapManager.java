/*
 * Loads station logos into ImageViews, preferring the Base64 image stored on the Station in the
 * database and otherwise downloading the WebP logo on a shared five-thread pool. A downloaded
 * bitmap is re-encoded, stored back on the Station and saved, so later loads skip the network.
 * Download results return to the caller's thread through a Handler, and the placeholder set by
 * setPlaceholder is shown while loading or when nothing could be fetched.
 */
package com.soldelia.baseradio.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.widget.ImageView;

import com.soldelia.baseradio.utils.data.DatabaseManager;
import com.soldelia.baseradio.utils.misc.Misc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LazyBitmapManager {

    private static final LazyBitmapManager ourInstance = new LazyBitmapManager();

    public static LazyBitmapManager getInstance() {
        return ourInstance;
    }

    private final ExecutorService pool;
    private Bitmap placeholder;

    private LazyBitmapManager(){
        pool = Executors.newFixedThreadPool(5);
    }

    public void setPlaceholder(Bitmap bmp){
        placeholder = bmp;
    }

    public void downloadStationBitmap(final int nid, final ImageView imageView, final Bitmap.CompressFormat compressFormat){
        // The Handler binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the UI thread; a null bitmap shows the placeholder.
        final Handler handler = new Handler(){ @Override public void handleMessage(Message message) { if (message.obj!=null) imageView.setImageBitmap((Bitmap)message.obj); else imageView.setImageBitmap(placeholder); } };
        pool.submit(new Runnable(){ @Override public void run() { Bitmap bmp = null;
                Station station = DatabaseManager.getInstance().station_load(nid);
                if (station != null && !station.getLogo_webp().equals("")){ try{ String url = Misc.add_domain(station.getLogo_webp());
                        while (true){ HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                            conn.setConnectTimeout(15000);
                            conn.setReadTimeout(15000);
                            conn.setInstanceFollowRedirects(true);
                            conn.connect();
                            int responseCode = conn.getResponseCode();
                            // Redirects are followed by hand, taking the Location header as the
                            // next URL and looping again; any code other than 301, 302 or 200 ends
                            // the attempt with no bitmap.
                            if (responseCode == 301 || responseCode == 302) { url = conn.getHeaderField("Location"); conn.disconnect(); }
                            else if (responseCode == 200) {
                                InputStream is = conn.getInputStream();
                                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                                bmp = BitmapFactory.decodeStream(is);
                                is.close();
                                conn.disconnect();
                                // Re-encoded at quality 100 in the caller's format before being
                                // stored as Base64 in imagen and saved.
                                bmp.compress(compressFormat, 100, outStream);

                                station.setImagen(Base64.encodeToString(outStream.toByteArray(), Base64.DEFAULT));
                                DatabaseManager.getInstance().station_save(station);
                                break; }
                            else { conn.disconnect(); break; } } } catch (Exception e){}}

                // The message is sent whether or not the download worked, so the view ends with
                // either the bitmap or the placeholder.
                Message message = Message.obtain(); message.obj = bmp; handler.sendMessage(message); }
        });
    }

    /**
     * The station with this nid must exist, since its imagen is read directly.
     */
    public void loadStationBitmap(final int nid, final ImageView imageView, final Bitmap.CompressFormat compressFormat){

        byte[] imageAsBytes;
        Station station = DatabaseManager.getInstance().station_load(nid);

        if (station.getImagen().equals("")){

            imageView.setImageBitmap(placeholder);
            downloadStationBitmap(nid, imageView, compressFormat);

        } else {

            try {

                imageAsBytes = Base64.decode(station.getImagen(), Base64.DEFAULT);
                imageView.setImageBitmap( BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));

            } catch (Exception e) { imageView.setImageBitmap(placeholder); }

        }

    }

}
