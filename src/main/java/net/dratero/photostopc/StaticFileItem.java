/*
 * Serves the bundled web assets requested under /raw/. The constructor maps a fixed set of names
 * to a raw resource id and MIME type. writeTo copies that resource through the router and closes
 * the stream. Unknown names leave the id at 0 and contentType null, and nothing is written for
 * them.
 */
package net.dratero.photostopc;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class StaticFileItem extends ResponseItem {
	/**
	 * 0 marks an unknown name; both writeTo and RequestRouter.writeRawResource skip output for it.
	 */
	protected int rawResourceId = 0;
	private String resourceName;
	
	public StaticFileItem(final RequestRouter router, final String filename, final Context context) {
		super(router);
		// Names come through RequestRouter's raw pattern, which allows only letters, digits and
		// underscores before a single dot. That is why the asset names use underscores rather than
		// extra dots or hyphens.
		this.resourceName = filename;
		if ( this.resourceName.equals( "stylesheet.css" ) ) {
			this.contentType = "text/css";
			this.rawResourceId = R.raw.stylesheet;
		}
		else if ( this.resourceName.equals( "logo.png" ) ) {
			this.contentType = "image/png";
			this.rawResourceId = R.raw.logo;
		}
		else if ( this.resourceName.equals( "download_arrow.png" ) ) {
			this.contentType = "image/png";
			this.rawResourceId = R.raw.download_arrow;
		}
		else if ( this.resourceName.equals( "jquery_1_10_2.js" ) ) {
			this.contentType = "text/javascript";
			this.rawResourceId = R.raw.jquery_1_10_2;
		}
		else if ( this.resourceName.equals( "jquery_ui_1_10_3_custom.js" ) ) {
			this.contentType = "text/javascript";
			this.rawResourceId = R.raw.jquery_ui_1_10_3_custom;
		}
		else if ( this.resourceName.equals( "main.js" ) ) {
			this.contentType = "text/javascript";
			this.rawResourceId = R.raw.main;
		}
		else if ( this.resourceName.equals( "jquery_colorbox_min.js" ) ) {
			this.contentType = "text/javascript";
			this.rawResourceId = R.raw.jquery_colorbox_min;
		}
		else if ( this.resourceName.equals( "loading.gif" ) ) {
			this.contentType = "image/gif";
			this.rawResourceId = R.raw.loading;
		}
		else if ( this.resourceName.equals( "controls.png" ) ) {
			this.contentType = "image/png";
			this.rawResourceId = R.raw.controls;
		}
		else if ( this.resourceName.equals( "photomenu_download.png" ) ) {
			this.contentType = "image/png";
			this.rawResourceId = R.raw.photomenu_download;
		}
		else if ( this.resourceName.equals( "photomenu_zoom.png" ) ) {
			this.contentType = "image/png";
			this.rawResourceId = R.raw.photomenu_zoom;
		}
		else if ( this.resourceName.equals( "photomenu_plus.png" ) ) {
			this.contentType = "image/png";
			this.rawResourceId = R.raw.photomenu_plus;
		}
		else if ( this.resourceName.equals( "photomenu_minus.png" ) ) {
			this.contentType = "image/png";
			this.rawResourceId = R.raw.photomenu_minus;
		}		
	}

	@Override
	public void writeTo(DataOutputStream outStream) throws IOException {
	  // An unknown name still yields an item, but its body is empty and outStream is not closed
	  // here.
	  if (this.rawResourceId != 0) {
		  final BufferedOutputStream bops = new BufferedOutputStream(outStream, 2048);
		  try {
			  router.writeRawResource(bops, this.rawResourceId);
		  } catch(Exception ex) {
			  // Read failures are only logged, and any bytes already written stay sent.
			  Logger.logError(this.getClass().getName(), "Exception writing raw file %d", ex, rawResourceId);
		  }
		  finally {
			  bops.close();
		  }
	  }
	}
}
