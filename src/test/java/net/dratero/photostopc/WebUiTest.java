/*
 * Tests, from a browser's side, the pages, images, downloads and JSON the server returns while
 * TransferService runs. serve launches the app through Phone with Wi-Fi connected, the given
 * number of Fixture photos and a free port. It waits for the third step to be current, then gives
 * the photo list time to load. Photos are addressed by id and rotation in paths such as
 * /thumbnail/3_0.jpg. With Fixture's photos, id 1 is beach.jpg, 2 is dog.jpg and 3 is sunset.jpg,
 * the newest.
 */
package net.dratero.photostopc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static net.dratero.photostopc.Fixture.await;
import static net.dratero.photostopc.Fixture.get;
import static net.dratero.photostopc.Fixture.read;
import static net.dratero.photostopc.Fixture.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The browser's side: the app's web server as TransferService runs it. */
@RunWith(RobolectricTestRunner.class)
public class WebUiTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Phone phone = new Phone();
    private int port;

    private void serve(int photos) throws Exception {
        phone.connectWifi("HomeWifi");
        phone.installPhotos(Fixture.photos(folder.getRoot(), photos));
        port = Fixture.freePort();
        phone.setPort(Integer.toString(port));
        MainActivity activity = phone.launch().get();
        // The third step becomes current once the server listens with Wi-Fi connected.
        await(phone, () -> Phone.stepState(Phone.step(activity, R.id.third_text)) == StepView.STATE_CURRENT);
        // The photo list loads separately from the server, so without this pause the first request
        // could still find it empty.
        phone.run(300); // the photo list loads beside the server
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    @Test
    public void galleryListsThumbnailsNewestFirstLinkingTheirDetailPages() throws Exception {
        serve(3);
        String page = get(port, "/");
        // The newest photo, sunset with id 3, must come before beach with id 1. indexOf returns -1
        // when a string is missing, so sunset > 0 also proves that both are present.
        int sunset = page.indexOf("<a class=\"photo\" href=\"/photodetail/3_0.html\"><img src=\"/thumbnail/3_0.jpg\"");
        int beach = page.indexOf("<a class=\"photo\" href=\"/photodetail/1_0.html\"><img src=\"/thumbnail/1_0.jpg\"");
        assertTrue(sunset > 0 && beach > sunset);
        assertTrue(page.contains("/raw/main.js"));
    }

    @Test
    public void galleryWithoutPhotosOrBeforeTheyLoad() throws Exception {
        serve(0);
        assertTrue(get(port, "/").contains("There are no photos on this phone."));

        // A freshly created MediaModel in a new RequestRouter, written straight into a buffer
        // without any server, yields the loading message instead of the empty one.
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        new RequestRouter(new MediaModel(phone.application, null), phone.application)
                .createItem("/", null).writeTo(new DataOutputStream(page));
        assertTrue(page.toString("UTF-8").contains("The photos are still loading."));
    }

    @Test
    public void thumbnailsAreJpegsOfThePhotoRotatedAsAsked() throws Exception {
        serve(1);
        HttpURLConnection micro = request(port, "GET", "/thumbnail/1_0.jpg", null);
        Bitmap thumbnail = BitmapFactory.decodeStream(micro.getInputStream());
        assertEquals("image/jpg", micro.getContentType());
        // The thumbnail keeps the landscape shape and is at most 102 pixels wide. Its pixel must
        // be red within 8 levels, allowing for JPEG loss.
        assertTrue(thumbnail.getWidth() > thumbnail.getHeight() && thumbnail.getWidth() <= 102);
        assertTrue(Math.abs(android.graphics.Color.red(thumbnail.getPixel(10, 10)) - 255) < 8);

        // Rotation 90 in the path turns the 400 by 300 photo into a 300 by 400 toenail.
        byte[] mini = read(request(port, "GET", "/toenail/1_90.jpg", null));
        Bitmap toenail = BitmapFactory.decodeByteArray(mini, 0, mini.length);
        assertEquals(300, toenail.getWidth());
        assertEquals(400, toenail.getHeight());
    }

    @Test
    public void detailPageShowsThePhotoOrSaysItDoesNotExist() throws Exception {
        serve(2);
        String page = get(port, "/photodetail/2_0.html");
        assertTrue(page.contains("<img class=\"toenail\" src=\"/toenail/2_0.jpg\""));
        assertTrue(page.contains("<dd>dog.jpg</dd>"));
        assertTrue(page.contains("<dd>Nov 15, 2023</dd>"));
        // The expected size is formatSize applied to dog.jpg's file length, so the page must use
        // the same formatting.
        assertTrue(page.contains("<dd>" + RequestRouter.formatSize(new File(folder.getRoot(), "dog.jpg").length()) + "</dd>"));
        assertTrue(page.contains("href=\"/original/2_0.jpg\""));

        // Id 7 is not among the two installed photos.
        assertTrue(get(port, "/photodetail/7_0.html").contains("This photo doesn't exist."));
    }

    @Test
    public void originalIsTheFileAsAnAttachment() throws Exception {
        serve(1);
        HttpURLConnection original = request(port, "GET", "/original/1_0.jpg", null);
        assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "beach.jpg").toPath()), read(original));
        // The original is sent as an attachment under its own file name, with the JPEG type.
        assertEquals("attachment; filename=\"beach.jpg\"", original.getHeaderField("Content-Disposition"));
        assertEquals("image/jpeg", original.getContentType());
    }

    @Test
    public void zipHoldsThePickedPhotosWithUniqueNames() throws Exception {
        serve(2);
        // The form holds three p[] values, 1, 2 and 1 again, URL-encoded, so the repeated photo
        // must appear twice in the zip.
        HttpURLConnection zip = request(port, "POST", "/download.zip", "p%5B%5D=1&p%5B%5D=2&p%5B%5D=1");
        List<String> names = new ArrayList<>();
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(read(zip)))) {
            for (ZipEntry entry; (entry = entries.getNextEntry()) != null; ) {
                // Entries sit in a folder named "Photos To PC" followed by digits and underscores.
                // That prefix is removed so only the file names are compared.
                names.add(entry.getName().replaceFirst("^Photos To PC [0-9_]+/", ""));
                if (names.size() == 1) {
                    // The first entry must hold the photo's exact bytes.
                    assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "beach.jpg").toPath()), entries.readAllBytes());
                }
            }
        }
        // The second copy of beach.jpg gets " (2)" before its extension.
        assertEquals(List.of("beach.jpg", "dog.jpg", "beach (2).jpg"), names);
        assertEquals("application/zip", zip.getContentType());
    }

    @Test
    public void staticFilesAreServedWithTheirTypes() throws Exception {
        serve(0);
        HttpURLConnection css = request(port, "GET", "/raw/stylesheet.css", null);
        // The stylesheet is recognised by a selector it contains, and the PNG must decode to an
        // image.
        assertTrue(new String(read(css), "UTF-8").contains("#photos"));
        assertEquals("text/css", css.getContentType());
        HttpURLConnection logo = request(port, "GET", "/raw/logo.png", null);
        assertEquals("image/png", logo.getContentType());
        byte[] png = read(logo);
        assertTrue(BitmapFactory.decodeByteArray(png, 0, png.length) != null);
    }

    @Test
    public void jsonListsThePhotosFromTheOffset() throws Exception {
        serve(3);
        // offset=1 skips the newest photo, leaving id 2 and then id 1, newest first.
        JSONObject page = new JSONObject(get(port, "/json/photos/?offset=1"));
        assertEquals(1, page.getInt("offset"));
        assertEquals(2, page.getJSONArray("photos").length());
        assertEquals("/thumbnail/2_0.jpg", page.getJSONArray("photos").getJSONObject(0).getString("thumbnailurl"));
        assertEquals("/photodetail/1_0.html", page.getJSONArray("photos").getJSONObject(1).getString("detailurl"));
    }

    @Test
    public void otherMethodsAreNotImplemented() throws Exception {
        serve(0);
        // PUT is neither GET nor POST, and the server answers it with status 501.
        assertEquals(501, request(port, "PUT", "/", null).getResponseCode());
    }
}
