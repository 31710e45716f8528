/*
 * Exercises several small SDK classes in turn within one test, with no activity started. A
 * JsonDocument must survive Java serialization, an LruMap must hold no more than its capacity
 * after clear, ImageStore must save, load and delete a bitmap by name, and SerialWorker must still
 * run a posted task after quit() on a thread with its name. XmlHtmlWebApi must also turn an XML
 * reply into JSON. Only this last step starts the backend, and a finally block stops it.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import stubs.servers.AbbiBackendStub;

/**
 * The SDK's small library classes work when called.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryClassesTest {

    @Test
    public void libraryClassesWork() throws Exception {
        JsonDocument document = new JsonDocument("{\"a\": {\"b\": 1}}");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The document is written and read back through object streams, and the copy must still
        // answer getObject("a").getInt("b") with 1.
        new ObjectOutputStream(bytes).writeObject(document);
        JsonDocument copy = (JsonDocument) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(1, copy.getObject("a").getInt("b"));

        // With capacity 2, putting b, c and d after clear leaves size 2, and b, the oldest key, is
        // the one evicted.
        LruMap map = new LruMap(2);
        map.put("a", 1);
        map.clear();
        map.put("b", 2);
        map.put("c", 3);
        map.put("d", 4);
        assertEquals(2, map.size());
        assertFalse(map.containsKey("b"));

        Application app = RuntimeEnvironment.getApplication();
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ImageStore.saveImage(app, image, "logo");
        // Pixel (1, 1) lies inside the 4 by 4 bitmap, so reading red back shows the saved image
        // decodes to the colour it was erased to.
        assertEquals(Color.RED, ImageStore.loadImage(app, "logo").getPixel(1, 1));
        ImageStore.deleteImage(app, "logo");
        assertNull(ImageStore.loadImage(app, "logo"));

        SerialWorker worker = new SerialWorker("library-test");
        // quit() is called before post(), yet the task is expected to run on a thread named
        // "library-test" and answer within 5 seconds.
        worker.quit();
        CompletableFuture<String> ran = new CompletableFuture<>();
        Thread.sleep(200);
        worker.post(() -> ran.complete(Thread.currentThread().getName()));
        assertEquals("library-test", ran.get(5, TimeUnit.SECONDS));

        Path data = Files.createTempDirectory("abbi-library");
        BackendTestSupport.write(data, "ad", "<ad><htmlString>Spin now</htmlString></ad>");
        AbbiBackendStub stub = BackendTestSupport.start(data);
        try {
            CompletableFuture<JSONObject> answer = new CompletableFuture<>();
            // The request parameters include a percent sign and spaces, and the htmlString element
            // of the XML reply is expected back as a JSON field.
            new XmlHtmlWebApi("http://127.0.0.1:" + BackendTestSupport.PORT + "/config/ad", new JSONObject().put("slot", "100% top bar"), new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response, Map headers) {
                    answer.complete(response);
                }
            }).execute();
            BackendTestSupport.await("web api answer", answer::isDone);
            assertEquals("Spin now", answer.get().getString("htmlString"));
        } finally {
            stub.stop();
        }
    }
}
