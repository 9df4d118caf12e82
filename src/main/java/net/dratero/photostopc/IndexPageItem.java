/*
 * Renders the gallery index page from the webui_index template, with links for the first 54 photos
 * of the MediaModel. The constructor only stores its inputs, and writeTo does all the work. The
 * block added depends on the photo list: "sessionsnotready" for null, "nosessions" for empty,
 * otherwise one "photo" block per item inside "sessions".
 */
package net.dratero.photostopc;

import android.content.Context;

import biz.source_code.miniTemplator.MiniTemplator;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

public class IndexPageItem extends ResponseItem {
	private MediaModel photoSource;
	protected Context context;

	public IndexPageItem(final RequestRouter router, final String uri, final MediaModel mediaModel, final Context context ) {
		super(router);
		this.fileName = uri;
		this.photoSource = mediaModel;
		this.context = context;
	    this.contentType = "text/html";
	}

	@Override
	public void writeTo(DataOutputStream outStream) throws IOException {
		final BufferedOutputStream bops = new BufferedOutputStream(outStream, 2048);

	    final MiniTemplator mTemplate = MiniTemplator.builder().build(
	            new ByteArrayInputStream(router.readRawResource(R.raw.webui_index).getBytes("UTF-8")));
	    
	    // Offset 0 and count 54 ask for the first page. A null result means the model is not ready
	    // yet, which is a different case from an empty gallery.
	    final List<MediaItem> photoList = photoSource.getPhotoRange(0, 54);
	    if (photoList == null) {
	    	mTemplate.addBlock("sessionsnotready");
	    } else if (photoList.size() == 0) {
	    	mTemplate.addBlock("nosessions");
	    } else {
	    	Logger.logDebug(this.getClass().getName(), "Gallery index page on thread %s", Thread.currentThread().getName());
	        for(final MediaItem photo : photoList) {
	        	// Both variables must be set before addBlock("photo"), because each added block
	        	// takes the current values. For id 42 and rotation 90 the links are
	        	// /thumbnail/42_90.jpg and /photodetail/42_90.html.
	        	mTemplate.setVariable("thumbnailurl", String.format("/thumbnail/%d_%d.jpg", photo.getId(), photo.getRotation()));
	            mTemplate.setVariable("detailurl", String.format("/photodetail/%d_%d.html", photo.getId(), photo.getRotation()));
	            mTemplate.addBlock("photo");
	        }
	        mTemplate.addBlock("sessions");                    
	    }
	    // expand shared data fields
        mTemplate.setVariable("deltanumber", Integer.toString(photoSource.getLoadId()));
	    
	    router.writeString(bops, mTemplate.generateOutput());
	    // Closing the buffer flushes it and also closes outStream.
	    bops.close();
	}

	@Override
	public String getItemName() {
		return "IndexPageItem";
	}
}
