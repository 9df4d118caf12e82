/*
 * Renders the HTML page for one photo from the webui_detail template. The constructor looks the
 * photo up in the given MediaModel. writeTo either adds "photodoesntexist" or fills "photodetail"
 * with a preview URL, date and time taken, name, formatted size and a download URL. It then writes
 * the page and closes the stream.
 */
package net.dratero.photostopc;

import biz.source_code.miniTemplator.MiniTemplator;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PhotoDetailItem extends ResponseItem {
	private MediaItem photo;
	
	public PhotoDetailItem(final RequestRouter router, final long photoId, final int rotation, final MediaModel imageModel) {
		super(router);
		photo = imageModel.getPhotoById(photoId);
	    this.contentType = "text/html";
        if ( photo != null ) {
        	this.fileName = photo.getName();
        }
	}

	@Override
	public void writeTo(DataOutputStream outStream) throws IOException {
		
		final BufferedOutputStream bops = new BufferedOutputStream(outStream, 2048);

	    final MiniTemplator mTemplate = MiniTemplator.builder().build(
	            new ByteArrayInputStream(router.readRawResource(R.raw.webui_detail).getBytes("UTF-8")));
	    if ( photo == null ) {
	    	mTemplate.addBlock("photodoesntexist");
	    } else {
	        // The date and time formats follow the device settings read through router.context.
	        // getDateTaken is treated as milliseconds for java.util.Date.
	        final java.text.DateFormat dateFmt = android.text.format.DateFormat.getMediumDateFormat(router.context);
	        final java.text.DateFormat timeFmt = android.text.format.DateFormat.getTimeFormat(router.context);
	        final java.util.Date dateTaken = new java.util.Date(photo.getDateTaken());

	        // RequestRouter routes the /toenail/ URL to a MINI_KIND ThumbnailItem and the
	        // /original/ URL below to an OriginalItem.
	        mTemplate.setVariable("toenailurl", String.format("/toenail/%d_%d.jpg", photo.getId(), photo.getRotation()));
	        mTemplate.setVariable("photodate", dateFmt.format(dateTaken));
	        mTemplate.setVariable("phototime",  timeFmt.format(dateTaken));
	        mTemplate.setVariable("displayname", photo.getName());
	        mTemplate.setVariable("filesize", RequestRouter.formatSize(photo.getSize()));
	        mTemplate.setVariable("downloadurl", String.format("/original/%d_%d.jpg", photo.getId(), photo.getRotation()));
	        mTemplate.addBlock("photodetail"); // do expansion
	    }
	    router.writeString(bops, mTemplate.generateOutput());
	    bops.close();		
	}
	
	@Override
	public String getItemName() {
		return "DetailItem";
	}
}
