package net.dratero.photostopc;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

public class IndexPageItem extends ResponseItem {
	private MediaModel photoSource;
	protected Context context;

	public IndexPageItem(final RequestRouter server, final String uri, final MediaModel mediaModel, final Context context ) {
		super(server);;
		this.fileName = uri;
		this.photoSource = mediaModel;
		this.context = context;
	    this.contentType = "text/html";
	}

	@Override
	public void writeTo(DataOutputStream outStream) throws IOException {
		final BufferedOutputStream bops = new BufferedOutputStream(outStream, 2048);

	    final a.a.a.e mData = new a.a.a.e();
	    mData.d = server.readRawResource(R.raw.webui_index);
	    final a.a.a.a_2 mTemplate = new a.a.a.a_2(mData);
	    
	    final List<MediaItem> photoList = photoSource.getPhotoRange(0, 54);
	    if (photoList == null) {
	    	mTemplate.b("sessionsnotready");
	    } else if (photoList.size() == 0) {
	    	mTemplate.b("nosessions");
	    } else {
	    	Logger.logDebug(this.getClass().getName(), "Gallery index page on thread %s", Thread.currentThread().getName());
	        for(final MediaItem photo : photoList) {
	        	mTemplate.a("thumbnailurl", String.format("/thumbnail/%d_%d.jpg", photo.getId(), photo.getRotation()));
	            mTemplate.a("detailurl", String.format("/photodetail/%d_%d.html", photo.getId(), photo.getRotation()));
	            mTemplate.b("photo");
	        }
	        mTemplate.b("sessions");                    
	    }
	    // expand shared data fields
        mTemplate.a("deltanumber", Integer.toString(photoSource.getLoadId()));
	    
	    server.writeString(bops, mTemplate.b());
	    bops.close();
	}

	@Override
	public String getItemName() {
		return "IndexPageItem";
	}
}
