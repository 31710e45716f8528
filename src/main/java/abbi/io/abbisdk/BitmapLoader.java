/*
 * preload queues a download on one worker thread, and each image that downloads and decodes is
 * stored in a concurrent map keyed by its address, which getBitmap reads from any thread.
 * loadBitmap instead decodes a packaged resource on the caller's thread.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads promotion images ahead of display and keeps them in memory by address.
 */
public class BitmapLoader {

    private static final BitmapLoader INSTANCE = new BitmapLoader();

    /**
     * Concurrent because the worker writes while UI code reads; entries are never removed, so
     * every loaded image stays in memory.
     */
    private final Map<String, Bitmap> bitmaps = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static BitmapLoader getInstance() {
        return INSTANCE;
    }

    public void preload(final String url) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // One worker runs downloads in order, so a second preload of the same address
                // finds the first one's image here and skips the network.
                if (bitmaps.containsKey(url)) {
                    return;
                }
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    InputStream in = connection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // A stream that does not decode gives null and is not stored, so a later
                    // preload tries again.
                    if (bitmap != null) {
                        bitmaps.put(url, bitmap);
                    }
                } catch (Exception e) {
                    Logger.error("image %s not loaded: %s", url, e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    /**
     * The image downloaded from the address, or null while it is not loaded.
     */
    public Bitmap getBitmap(String url) {
        // ConcurrentHashMap rejects null keys, hence the guard.
        return url == null ? null : bitmaps.get(url);
    }

    /**
     * The SDK's own image with the given drawable id (see DrawableIds), or null.
     */
    public Bitmap loadBitmap(int drawableId) {
        return BitmapFactory.decodeResource(AppContextProvider.getContext().getResources(), drawableId);
    }
}
