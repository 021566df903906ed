package com.elvalio.itelmobiledialer;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.SocketException;
import java.nio.file.Files;
import java.security.MessageDigest;

import sipserver.SipServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part for one of the app's activities (or its service) in Robolectric.
 * Arguments: the component's class name, then its intent extras as key=value. An activity is
 * created through its whole lifecycle and its window saved as a PNG; a service is started.
 * Not a test: it clicks nothing and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    public static void main(String[] args) {
        // The test runs in Robolectric's sandbox class loader, so the arguments travel as a property.
        System.setProperty("launcher.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String[] arguments = System.getProperty("launcher.args").split("\n");
        Class<?> component = Class.forName(arguments[0]);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), component);
        for (int i = 1; i < arguments.length; i++) {
            String[] extra = arguments[i].split("=", 2);
            intent.putExtra(extra[0], extra[1]);
        }
        long seconds = Long.getLong("seconds", 5);  // how long the looper runs
        try {  // file transfer: the stand-in SIP server on loopback, unless another process has its port
            new Thread(new SipServer(5060)).start();
        } catch (SocketException e) {
            System.out.println("SIP server: port 5060 taken, using the server there");
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit()
                .putString("own_number", intent.hasExtra("number") ? intent.getStringExtra("number") : "1001")
                .putString("sip_server_host", "127.0.0.1").putInt("sip_server_port", 5060).commit();
        if (Service.class.isAssignableFrom(component)) {
            Robolectric.buildService(component.asSubclass(Service.class), intent).create().startCommand(0, 1);
            run(seconds);
            try (Cursor rows = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                    .rawQuery("SELECT content, deliverystatus, filepath FROM messages", null)) {
                while (rows.moveToNext()) {  // a copy goes with its process: its SHA-256 stays
                    File file = new File(rows.getString(2));
                    System.out.println("Message " + rows.getString(0) + " status " + rows.getInt(1) + (file.isFile()
                            ? String.format(" sha256 %064x", new BigInteger(1, MessageDigest.getInstance("SHA-256")
                            .digest(Files.readAllBytes(file.toPath())))) : ""));
                }
            }
            return;
        }
        Activity activity = Robolectric.buildActivity(component.asSubclass(Activity.class), intent).setup().get();
        run(seconds);
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/" + component.getSimpleName() + ".png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    /** Lets the main looper run while the app's threads work, as the host would. */
    static void run(long seconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
