package net.dratero.photostopc;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PhotoDetailItem extends ResponseItem {
	private MediaItem photo;
	
	public PhotoDetailItem(final RequestRouter server, final long photoId, final int rotation, final MediaModel imageModel) {
		super(server);
		photo = imageModel.getPhotoById(photoId);
	    this.contentType = "text/html";
        if ( photo != null ) {
        	this.fileName = photo.getName();
        }
	}

	@Override
	public void writeTo(DataOutputStream outStream) throws IOException {
		
		final BufferedOutputStream bops = new BufferedOutputStream(outStream, 2048);

	    final a.a.a.e mData = new a.a.a.e();
	    mData.d = server.readRawResource(R.raw.webui_detail);
	    final a.a.a.a_2 mTemplate = new a.a.a.a_2(mData);
	    if ( photo == null ) {
	    	mTemplate.b("photodoesntexist");
	    } else {
	        final java.text.DateFormat dateFmt = android.text.format.DateFormat.getMediumDateFormat(server.context);
	        final java.text.DateFormat timeFmt = android.text.format.DateFormat.getTimeFormat(server.context);
	        final java.util.Date dateTaken = new java.util.Date(photo.getDateTaken());

	        mTemplate.a("toenailurl", String.format("/toenail/%d_%d.jpg", photo.getId(), photo.getRotation()));
	        mTemplate.a("photodate", dateFmt.format(dateTaken));
	        mTemplate.a("phototime",  timeFmt.format(dateTaken));
	        mTemplate.a("displayname", photo.getName());
	        mTemplate.a("filesize", RequestRouter.formatSize(photo.getSize()));
	        mTemplate.a("downloadurl", String.format("/original/%d_%d.jpg", photo.getId(), photo.getRotation()));
	        mTemplate.b("photodetail"); // do expansion
	    }
	    server.writeString(bops, mTemplate.b());
	    bops.close();		
	}
	
	@Override
	public String getItemName() {
		return "DetailItem";
	}
}
