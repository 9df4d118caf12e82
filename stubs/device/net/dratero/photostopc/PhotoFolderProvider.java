// Stand-in for the phone's MediaStore provider (authority "media"), for the start and the tests:
// it lists the image files of one folder as the phone's photos and serves their bytes.
package net.dratero.photostopc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the image files of one folder, sorted by name, as photos whose ids count from 1, and
 * serves their bytes read-only.
 */
public class PhotoFolderProvider extends ContentProvider {
    static File folder;

    // The image files by name; a photo's id is its place in this list, from 1.
    static List<File> photos() {
        List<File> photos = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (mimeType(file) != null) {
                    photos.add(file);
                }
            }
        }
        return photos;
    }

    private static String mimeType(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null && type.startsWith("image/") ? type : null;
    }

    private static File photo(Uri uri) throws FileNotFoundException {
        try {
            return photos().get(Integer.parseInt(uri.getLastPathSegment()) - 1);
        } catch (RuntimeException e) {
            throw new FileNotFoundException(uri.toString());
        }
    }

    private static Object column(String name, File file, int id) {
        switch (name) {
            case MediaStore.Images.Media._ID: return id;
            case MediaStore.Images.Media.DISPLAY_NAME: return file.getName();
            case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: return file.getParentFile().getName();
            case MediaStore.Images.Media.TITLE: return file.getName().replaceFirst("\\.[^.]*$", "");
            case MediaStore.Images.Media.MIME_TYPE: return mimeType(file);
            case MediaStore.Images.Media.DATE_TAKEN: return file.lastModified();
            case MediaStore.Images.Media.DATA: return file.getAbsolutePath();
            case MediaStore.Images.Media.SIZE: return file.length();
            // Orientation is always 0 here, whereas MediaStore reports each image's stored
            // rotation.
            case MediaStore.Images.Media.ORIENTATION: return 0;
            default: return null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final List<File> photos = photos();
        List<File> sorted = new ArrayList<>(photos);
        Comparator<File> byDate = Comparator.comparingLong(File::lastModified);
        // Selection and its arguments are ignored and rows always sort by modified time, unlike
        // MediaStore, which applies both.
        sorted.sort(sortOrder != null && sortOrder.endsWith(" DESC") ? byDate.reversed() : byDate);
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File file : sorted) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = column(projection[i], file, photos.indexOf(file) + 1);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        try {
            return mimeType(photo(uri));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(photo(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert, delete and update change nothing here, unlike MediaStore, which writes rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
