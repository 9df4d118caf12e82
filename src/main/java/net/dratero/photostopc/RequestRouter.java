/*
 * Maps a request URI to the ResponseItem that produces the response. createItem tests anchored
 * patterns in a fixed order and passes this router to the item it builds. Items then use the
 * router's write and read helpers and its context and photoSource fields. formatSize is a static
 * helper that turns byte counts into readable sizes.
 */
package net.dratero.photostopc;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 	Routes content requests to an appropriate ResponseItem handler.
 * 	Routing is basically based on the content request URI and
 * 	some extra query parameters (if any).
 */
public class RequestRouter {
	
    /**
     * Encodes with the platform default charset and does not flush; callers close the buffer
     * afterwards.
     */
    protected void writeString(BufferedOutputStream bops, final String content) throws IOException {
        bops.write(content.getBytes());
    }

    /**
     * An id of 0 writes nothing, and StaticFileItem leaves its id at 0 for unknown names.
     * Otherwise the resource is copied in 2048-byte chunks and its stream is closed.
     */
    protected void writeRawResource(BufferedOutputStream bops, final int resourceId) throws IOException {
    	if ( resourceId != 0 ) {
            final int bufferSize  = 2048;
	        final byte buffer[] = new byte [bufferSize];
	        final InputStream fis = context.getResources().openRawResource(resourceId);
	  	    final BufferedInputStream bis = new BufferedInputStream(fis, bufferSize);
	  	    try {
	  	    	int bytesRead;
	  	    	while ( (bytesRead = bis.read(buffer, 0, bufferSize)) != -1 ) {
	  	    		 bops.write(buffer, 0, bytesRead);
	  	    	}
	  	    } finally {
	  	    	bis.close();
	  	    }
    	}
    }

    /**
     * The \A delimiter matches only at the start of input, so next() returns the whole resource as
     * one string. An empty resource makes next() throw NoSuchElementException.
     */
    protected String readRawResource(final int resourceId) {
        final InputStream fis = context.getResources().openRawResource(resourceId);
        final Scanner s = new Scanner(fis);
        try {
            return s.useDelimiter("\\A").next();
        } finally {
            s.close();
        }
    }
    
	/**
	 * While size exceeds 1 MiB it is shifted right by 10 bits and each step is counted. It is then
	 * divided once more by 1024 if above 1 KiB. For example, 5,000,000 shifts once to 4882, and
	 * dividing by 1024 gives "4.8 MB". 500 keeps quotient 0, whose letter is a space, so the
	 * result is "500.0  B".
	 */
	public static String formatSize(long size) {
		final int offset = 10;
		int quotient = 0;
		while ( size > ( 1 << 20 ) ) {
			size >>= offset;
			quotient ++;
		}
		float shown = size;
		if ( size > (1<<10) ) {
			quotient ++;
			shown = size / 1024.0f;
		}
		return String.format("%.1f %cB", shown, " KMGTPE".charAt(quotient));
	}

	Context context;
	MediaModel photoSource;
	
	public RequestRouter(final MediaModel photoSource, final Context context ) {
		this.photoSource = photoSource;
		this.context = context;
	}
	
	/**
	 * Creates the response item that handles the given request URI.
	 */
    public ResponseItem createItem(final String uri, final String p_list) {
    	ResponseItem newItem;
    	
        // The order is photo files, detail pages, ZIP, raw files, JSON, and finally the index page
        // for any other URI. In "/thumbnail/42_90.jpg", "thumbnail" selects the micro kind, 42 is
        // the id, 90 the rotation and "jpg" the extension. "toenail" selects the larger kind
        // instead.
        Matcher matcher = photoFilePattern.matcher(uri);
  	    if (matcher.find()) {
  	    	final String type = matcher.group(1);
  	    	final long photoId = Long.parseLong(matcher.group(2));
  	    	final int rotation = Integer.parseInt(matcher.group(3));
            final String extension = matcher.group(4);
            if ( type.equals("original") ) {
            	newItem = new OriginalItem(this, photoId, rotation, extension);
            } else {
                boolean micro = type.equals("thumbnail");
            	newItem = new ThumbnailItem(this, photoId, rotation, extension, micro, this.context);
            }
        } else {
        	matcher = detailPagePattern.matcher(uri);
        	if ( matcher.find() ) {
	            final long photoId = Long.parseLong(matcher.group(1));
	            final int rotation = Integer.parseInt(matcher.group(2));
		  	    newItem = new PhotoDetailItem(this, photoId, rotation, photoSource);
        	} else {
        		matcher = downloadZipPattern.matcher(uri);
        		// /download.zip with a null or empty p_list falls through the remaining patterns
        		// and ends at the index page.
        		if ( matcher.find() && p_list != null && ! "".equals(p_list) ) {
                    newItem = new ZipArchiveItem(this, p_list, photoSource);
        		} else {
        			matcher = rawFilePattern.matcher(uri);
        			if ( matcher.find() ) {
                        newItem = new StaticFileItem(this, matcher.group(1), this.context);
        			} else {
        				matcher = jsonPathPattern.matcher(uri);
        				if ( matcher.find() ) {
                            newItem = new JsonItem(this, uri, matcher.group(1), photoSource, this.context);
        				} else {
                            newItem = new IndexPageItem(this, uri, photoSource, this.context);
        				}
        			}
        		}
        	}
        }
    	return newItem;
    }

    /**
     * Captures each digit run after a "p%5B%5D=" key; ZipArchiveItem walks every match.
     */
    static final Pattern selectedIdsPattern = Pattern.compile("p%5B%5D=([0-9]+)");
	private static final Pattern photoFilePattern = Pattern.compile("^/(thumbnail|toenail|original)/([0-9]+)_([0-9]+)\\.(.+)$");
	private static final Pattern downloadZipPattern = Pattern.compile("^/download\\.zip$");
	private static final Pattern rawFilePattern = Pattern.compile("^/raw/([a-zA-Z_0-9]+\\.[A-Za-z]+)$");
    /**
     * This pattern has no end anchor, so anything after the second slash, such as a query string,
     * still matches.
     */
    private static final Pattern jsonPathPattern = Pattern.compile("^/json/([a-zA-Z]+)/");
    private static final Pattern detailPagePattern = Pattern.compile("^/photodetail/([0-9]+)_([0-9]+)\\.html$");

}
