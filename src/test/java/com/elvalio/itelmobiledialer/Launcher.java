package com.elvalio.itelmobiledialer;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.elvalio.itelmobiledialer.customview.CameraController;
import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

import farend.FarEnd;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.SocketException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;

import moneyserver.MoneyTransferServer;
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
        // The exit status follows the result: 0 on success, 1 on any failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Arguments are joined with newlines, so none can contain one.
        String[] arguments = System.getProperty("launcher.args").split("\n");
        Class<?> component = Class.forName(arguments[0]);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), component);
        for (int i = 1; i < arguments.length; i++) {
            // With a limit of 2, a value may contain '='. An argument without '=' has no extra[1]
            // and throws.
            String[] extra = arguments[i].split("=", 2);
            intent.putExtra(extra[0], extra[1]);
        }
        // Set with the system property "seconds"; the default is 5.
        long seconds = Long.getLong("seconds", 5);  // how long the looper runs
        // The stand-in servers on loopback, unless another launcher's already serve their ports
        try {
            // A bound port throws BindException here, and the server already on that port is used
            // instead.
            new MoneyTransferServer(4870).start();
        } catch (java.net.BindException inUse) {
            System.out.println("Money-transfer server: port 4870 taken, using the server there");
        }
        try {
            // The SIP server binds its port in the constructor, so a taken port fails before any
            // thread starts.
            new Thread(new SipServer(5060)).start();
        } catch (SocketException e) {
            System.out.println("SIP server: port 5060 taken, using the server there");
        }
        // commit() writes synchronously, so the component built next reads the loopback servers
        // and its own number, which is the "number" extra or else 1001.
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit()
                .putString("money_transfer_host", "127.0.0.1").putInt("money_transfer_port", 4870)
                .putString("own_number", intent.hasExtra("number") ? intent.getStringExtra("number") : "1001")
                .putString("sip_server_host", "127.0.0.1").putInt("sip_server_port", 5060).commit();
        if (Service.class.isAssignableFrom(component)) {
            // Flags 0 and start id 1.
            Robolectric.buildService(component.asSubclass(Service.class), intent).create().startCommand(0, 1);
            run(seconds);
            try (Cursor rows = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                    .rawQuery("SELECT content, deliverystatus, filepath FROM messages", null)) {
                while (rows.moveToNext()) {  // a copy goes with its process: its SHA-256 stays
                    File file = new File(rows.getString(2));
                    // The hash is printed only when the path names an existing file.
                    System.out.println("Message " + rows.getString(0) + " status " + rows.getInt(1) + (file.isFile()
                            ? String.format(" sha256 %064x", new BigInteger(1, MessageDigest.getInstance("SHA-256")
                            .digest(Files.readAllBytes(file.toPath())))) : ""));
                }
            }
            return;
        }
        // The device's part: a back and a front camera, and the window's surfaces once laid out.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        // setup() takes the activity through create, start, resume and visible, so the views are
        // laid out.
        Activity activity = Robolectric.buildActivity(component.asSubclass(Activity.class), intent).setup().get();
        View decor = activity.getWindow().getDecorView();
        // Called after setup, so each SurfaceView reports its laid-out size.
        createSurfaces(decor);
        FarEnd farEnd = startFarEnd(intent);
        run(seconds);
        if (farEnd != null) {
            System.out.println(farEnd);
        }
        // A window that was never laid out has a size of 0, and createBitmap rejects that.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is resolved against the working directory.
        File png = new File("target/screenshots/" + component.getSimpleName() + ".png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    /** A video call's far end on loopback (farend.FarEnd), if the intent names one and its port is free. */
    public static FarEnd startFarEnd(Intent intent) {
        try {
            // A missing or non-numeric port throws NumberFormatException, which gives null. Any
            // codec other than "H263", including a missing one, means H.263+.
            return FarEnd.start(Integer.parseInt(intent.getStringExtra(VideoCallFrameActivity.EXTRA_FAR_END_MEDIA_PORT)), "127.0.0.1",
                    Integer.parseInt(intent.getStringExtra(VideoCallFrameActivity.EXTRA_LOCAL_MEDIA_PORT)),
                    !"H263".equals(intent.getStringExtra(VideoCallFrameActivity.EXTRA_FAR_END_CODEC)));
        } catch (NumberFormatException | SocketException e) {
            return null;
        }
    }

    /** The camera's part: a generated NV21 frame (moving gradient) through the app's preview callback. */
    public static void feedPreviewFrame(int tick) {
        if (CameraController.camera != null) {
            Camera.Size size = CameraController.camera.getParameters().getPreviewSize();
            // NV21 is width * height luma bytes followed by half as many interleaved chroma bytes;
            // 640x480 gives 307200 + 153600 = 460800.
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            for (int i = 0; i < frame.length; i++) {
                // Luma is the column plus tick * 4, wrapping as a byte, so the gradient shifts as
                // the tick changes. Chroma alternates between 100 and 160.
                frame[i] = (byte) (i < size.width * size.height ? i % size.width + tick * 4 : 100 + i % 2 * 60);
            }
            shadowOf(CameraController.camera).invokePreviewCallback(frame);
        }
    }

    public static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            // The callbacks are iterated over a copy, since a callback may add or remove
            // callbacks.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                // The surface gets the view's laid-out size in RGBA_8888.
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Lets the main looper run while the app's threads work, as the host would. */
    static void run(long seconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
            // The tick counts down by one every 50 ms, so each frame is shifted from the one
            // before.
            feedPreviewFrame((int) (end - System.currentTimeMillis()) / 50);
            // Runs whatever the app's threads have posted to the main thread so far.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
