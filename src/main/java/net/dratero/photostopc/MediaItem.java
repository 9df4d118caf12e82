package net.dratero.photostopc;

/**
 * One photo of the MediaStore list, as SessionsTask reads it from the cursor. The items use
 * neither its folder name nor its title.
 */
public class MediaItem {
    private final int id;
    private final String name;
    private final String mimeType;
    private final long dateTaken;
    private final String path;
    private final long size;
    private final int rotation;

    public MediaItem(int id, String name, String bucketName, String title, String mimeType, long dateTaken, String path, long size, int rotation) {
        this.id = id;
        this.name = name;
        this.mimeType = mimeType;
        this.dateTaken = dateTaken;
        this.path = path;
        this.size = size;
        this.rotation = rotation;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public int getRotation() {
        return rotation;
    }
}
