/*
 * Serves a MediaStore thumbnail for a photo id as JPEG. The bitmap is fetched, and rotated if
 * needed, in the constructor, so that work runs when the router creates the item. writeTo only
 * compresses the bitmap.
 */
package net.dratero.photostopc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.provider.MediaStore;

import java.io.DataOutputStream;

public class ThumbnailItem extends ResponseItem {
	private long photoId;
	private Bitmap thumbnail;
	private Context context;
	
	public ThumbnailItem(final RequestRouter router, final long photoId, final int rotation, final String extension, final boolean micro, final Context context) {
		super(router);
		this.fileName = String.format("%d.%s", photoId, extension);
		this.context = context;
		this.photoId = photoId;
		this.contentType = "image/" + extension;
	    try {
	        // micro selects MICRO_KIND, otherwise MINI_KIND is used. If the lookup or rotation
	        // throws, for example getWidth on a null bitmap, the error is logged and thumbnail may
	        // stay null.
	        thumbnail = MediaStore.Images.Thumbnails.getThumbnail(this.context.getContentResolver(), this.photoId,
	        		micro ? MediaStore.Images.Thumbnails.MICRO_KIND : MediaStore.Images.Thumbnails.MINI_KIND, null);
	        // Only right-angle turns are applied; 0 or any other value keeps the bitmap as stored.
	        if(rotation == 90 || rotation == 180 || rotation == 270) {
	           final Matrix matrix = new Matrix();
	           matrix.setRotate(rotation);
	           thumbnail = Bitmap.createBitmap( thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
	        }
	    } catch(Exception ex) {
	    	Logger.logError(this.getClass().getName(), "System exception in getThumbnail %d", ex, photoId);
	    }
	}

	@Override
	public void writeTo(DataOutputStream outStream) {
        if (thumbnail != null) {
	        try {
	            // Uses quality 80. Unlike the other items, outStream is neither buffered nor
	            // closed here.
	            thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
	        } catch (Exception ex) {
		    	Logger.logError(this.getClass().getName(), "System exception in bitmap compress %d", ex, photoId);
	        }
        }
	}
}
