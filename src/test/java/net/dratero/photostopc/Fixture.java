package net.dratero.photostopc;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Photos, a free port, waiting on the screen and HTTP calls, for the tests. */
final class Fixture {
    /**
     * count passed to photos must not exceed three, the length of this array and of the colour
     * array.
     */
    static final String[] NAMES = { "beach.jpg", "dog.jpg", "sunset.jpg" };

    /** Landscape JPEGs named NAMES, one day apart, the last the newest. */
    static File photos(File folder, int count) throws Exception {
        int[] colors = { Color.RED, Color.GREEN, Color.BLUE };
        for (int i = 0; i < count; i++) {
            // Each photo is a single-colour 400 by 300 image, so tests can check the shape after
            // rotation and the pixel colour.
            Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colors[i]);
            File file = new File(folder, NAMES[i]);
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // i * 86400000L is computed in long because of the L suffix, so the product cannot
            // overflow int.
            file.setLastModified(1700000000000L + i * 86400000L);
        }
        return folder;
    }

    static int freePort() throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed before the number is
        // returned, so the port is free only until something else binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void await(Phone phone, BooleanSupplier condition) throws Exception {
        // At most 200 rounds of 50 ms of looper time, at least ten seconds in all, before the
        // assertion fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            phone.run(50);
        }
        assertTrue(condition.getAsBoolean());
        phone.run(200); // what is in flight lands, as before a user's next tap
    }

    static HttpURLConnection request(int port, String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            // Writing to the output stream sends the request and its UTF-8 encoded body. The
            // response is read later by the caller.
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        return connection;
    }

    static byte[] read(HttpURLConnection connection) throws Exception {
        // HttpURLConnection.getInputStream throws for error statuses, so read and get suit only
        // successful responses.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toByteArray();
        }
    }

    static String get(int port, String path) throws Exception {
        return new String(read(request(port, "GET", path, null)), "UTF-8");
    }
}
