/*
 * Keeps bitmaps as files in the app's private internal storage, one file per key: saveImage writes
 * a PNG, loadImage decodes the file back and deleteImage removes it. Each method catches and logs
 * every exception. A missing file or failed write reaches the caller only as a null bitmap or a
 * silent no-op.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ImageStore {
    public static Bitmap loadImage(Context context, String key) {
        try {
            // The key is a bare file name in the app's files directory; a missing file throws
            // FileNotFoundException, which the catch below turns into null.
            FileInputStream fis = context.openFileInput(key);
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
            return bitmap;
        } catch (Exception err) {
            Logger.log("===ERR getImageBitmap " + key + " , err " + err.getLocalizedMessage(), ImageStore.class.getName(), Log.ERROR);
            return null;
        }
    }

    public static void saveImage(Context context, Bitmap bitmap, String key) {
        try {
            FileOutputStream fos = context.openFileOutput(key, Context.MODE_PRIVATE);
            // PNG is lossless, so the quality argument of 90 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
        } catch (Exception err) {
            Logger.log("===ERR saveImage FAILED save image " + key + " , err " + err.getLocalizedMessage(), ImageStore.class.getName(), Log.ERROR);

        }
    }

    public static void deleteImage(Context context, String key) {
        try {
            File file = context.getFileStreamPath(key);
            // The boolean from delete is not checked, so deleting an absent key does nothing and
            // logs nothing.
            file.delete();
        } catch (Exception err) {
            Logger.log("===ERR deleteImage FAILED " + key + " , err " + err.getLocalizedMessage(), ImageStore.class.getName(), Log.ERROR);
        }

    }
}
