/*
 * Answers JSON requests for a page of photos. The constructor reads an optional "offset" query
 * parameter from the request URI. writeTo asks the MediaModel for count photos from that offset.
 * It then writes an object with offset, count, deltanumber, and either a photos array of thumbnail
 * and detail URLs or an error entry.
 */
package net.dratero.photostopc;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonItem extends ResponseItem {
    /**
     * Stays -1 when the URI has no offset parameter or the parameter is not an integer, as in
     * ?offset=abc. In that case -1 is passed to getPhotoRange unchanged.
     */
    private int offset = -1;
    private int count = 54;

    private MediaModel photoSource;
    protected Context context;

	public JsonItem(final RequestRouter router, final String uri, final String filename, final MediaModel mediaModel, final Context context ) {
		super(router);
		this.fileName = uri;
		this.photoSource = mediaModel;
		this.context = context;
	    this.contentType = "application/json";
        final String offsetParam = Uri.parse(uri).getQueryParameter("offset");
        if ( offsetParam != null ) {
        	try {
                this.offset = Integer.parseInt(offsetParam);
        	} catch (NumberFormatException unused) {
        	}
        }
	}

	@Override
	public void writeTo(DataOutputStream outStream) throws IOException {
		final BufferedOutputStream bops = new BufferedOutputStream(outStream, 2048);

        final List<MediaItem> photoList = photoSource.getPhotoRange(offset, count);
        try {
           final JSONObject mapping = new JSONObject();
		   mapping.put("offset", offset);
		   mapping.put("count", count);
           // A null range produces an "error" key instead of "photos", so clients must check which
           // key is present.
           if (photoList != null) {
	           final JSONArray arrayObj = new JSONArray();
	           for(final MediaItem photo : photoList) {
	               final JSONObject mapping2 = new JSONObject();
	               mapping2.put("thumbnailurl", String.format("/thumbnail/%d_%d.jpg", photo.getId(), photo.getRotation()));
	               mapping2.put("detailurl", String.format("/photodetail/%d_%d.html", photo.getId(), photo.getRotation()));
	               arrayObj.put(mapping2);
	           }
	           mapping.put("photos", arrayObj);
           } else {
               mapping.put("error", "No photos");
           }
           mapping.put("deltanumber", Long.toString(photoSource.getLoadId()));
           router.writeString(bops, mapping.toString());
		} catch(JSONException e) {
			// Output happens only after the whole object is built, so after a JSONException
			// nothing has been written. bops is still closed below, which leaves the client with
			// an empty body.
			e.printStackTrace();
		}
	    bops.close();
	}

	@Override
	public String getItemName() {
		return "JsonItem";
	}
}
