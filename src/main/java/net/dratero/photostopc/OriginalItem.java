/*
 * Streams a photo's original file as a download. The constructor resolves the id through the
 * router's MediaModel and takes the file name and MIME type from the photo. writeTo copies the
 * file at the photo's path in 2048-byte chunks. getDisposition marks the response as an attachment
 * under that name.
 */
package net.dratero.photostopc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class OriginalItem extends ResponseItem {
	private long photoId;
	private MediaItem photo;
	
	public OriginalItem(final RequestRouter router, final long photoId, final int rotation, final String extension) {
		super(router);
		this.photoId = photoId;
		photo = router.photoSource.getPhotoById(photoId);
        // For an unknown id, photo stays null, fileName and contentType keep their defaults, and
        // writeTo writes nothing.
        if ( photo != null ) {
			this.fileName = photo.getName();
			this.contentType = photo.getMimeType();
        }
	}

	@Override
	public void writeTo(DataOutputStream outStream) throws IOException {
        if(photo != null) {
	        final BufferedOutputStream bops = new BufferedOutputStream(outStream, 2048);
	        try {
    	        final byte buffer[] = new byte [2048];
    	        final File rawFile = new File(photo.getPath());
    	        final FileInputStream fis = new FileInputStream(rawFile);
    	  	    final BufferedInputStream bis = new BufferedInputStream(fis,2048);
    	  	    try {
    	  	  	    int bytesRead;
    	  	        while ( (bytesRead = bis.read(buffer, 0, 2048)) != -1) {
    	  	    	     bops.write(buffer, 0, bytesRead);
    	  	        }
    	  	    } finally {
    	  	        bis.close();
    	  	    }
	        } catch (Exception ex) {
	        	// Open and read failures are only logged, so part of the file may already have
	        	// been sent. bops is closed either way, which also closes outStream.
	        	Logger.logError(this.getClass().getName(), "Exception writing raw file %d", ex, photoId);
	        }
	        finally {
	        	bops.close();
	        }
        }
	}

	@Override
	public String getDisposition() {
		return String.format("attachment; filename=\"%s\"", fileName);
	}

	@Override
	public String getItemName() {
		return "OriginalItem";
	}
}
