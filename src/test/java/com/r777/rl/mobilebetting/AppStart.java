package com.r777.rl.mobilebetting;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import stubs.servers.AbbiBackendStub;
import stubs.servers.GeoEngineStub;

/**
 * Starts the app in its host, Robolectric, as Android would: the Application named by the manifest, then
 * the manifest's launcher activity. It writes a picture of the window to target/app-start.png and prints
 * what the main WebView was given. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static AbbiBackendStub abbiBackend;
    private static GeoEngineStub geoEngine;

    /** Before Robolectric creates the Application: its onCreate already calls the stand-ins and reads ANDROID_ID. */
    @BeforeClass
    public static void startStandIns() throws Exception {
        // The in-app SDK's backend stand-in, on the address the manifest names, serving -Dabbi.data (or nothing).
        abbiBackend = new AbbiBackendStub(Paths.get(System.getProperty("abbi.data",
                Files.createTempDirectory("abbi-data").toString())));
        abbiBackend.start(18902);
        // The geolocation engine's and its settings' stand-in, on the address the manifest's com.velvetec.CONFIG_URL names.
        geoEngine = new GeoEngineStub(Collections.<String, String>emptyMap());
        geoEngine.start(18901);
        // A device always has its ANDROID_ID; Robolectric's starts without one (and its settings need no content resolver).
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5ea1ab1e0a1d0001");
    }

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().visible().get();

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        WebView webView = activity.findViewById(com.r777.rl.R.id.WebView);
        PostingWebViewShadow shadow = Shadow.extract(webView);
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Activity: " + activityClass.getName());
        System.out.println("Window picture: " + png.getAbsolutePath());
        System.out.println("Main WebView address: " + shadow.lastPostUrl);
        System.out.println("POST body: " + shadow.lastPostData);
        for (String name : new String[] {"JavaScriptInterface", "JSInterface", "AppsFlyerExt"}) {
            Object bridge = shadow.getJavascriptInterface(name);
            System.out.println("JavaScript interface " + name + ": " + (bridge == null ? "none" : bridge.getClass().getName()));
        }
        Thread.sleep(2000);
        System.out.println("SDK events the backend stand-in received: " + abbiBackend.received("events"));
        abbiBackend.stop();
        geoEngine.stop();
    }
}
