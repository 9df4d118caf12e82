/*
 * Streams the selected photos as a ZIP download. The constructor pulls photo ids out of p_list,
 * keeps the ones the MediaModel knows, and builds a timestamped base name. writeTo stores each
 * file under a folder with that base name, taking entry names from UniqueNameZipOutputStream.
 * getDisposition offers the archive as an attachment.
 */
package net.dratero.photostopc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;

import net.dratero.photostopc.data.UniqueNameZipOutputStream;

public class ZipArchiveItem extends ResponseItem {
	
	private ArrayList<MediaItem> photos;
	private String zipBaseName;

	public ZipArchiveItem(final RequestRouter router, final String p_list, final MediaModel photoSource) {
		super(router);
		this.contentType = "application/zip";
		photos = new ArrayList<MediaItem>();
		final Matcher idMatcher = RequestRouter.selectedIdsPattern.matcher(p_list);
		// Unknown ids are skipped silently, and an id listed twice is added twice. If no id is
		// known, the archive has no entries.
		while(idMatcher.find()) {
			final long selected = Integer.parseInt(idMatcher.group(1));
			final MediaItem photo = photoSource.getPhotoById(selected);
			if ( photo != null ) {
				photos.add(photo);
				Logger.logDebug(this.getClass().getName(), "ZIP photo: %d", photo.getId());
			}
		}
        // The pattern is year, month and day, then hours, minutes and seconds. The same base name
        // is used for the attachment name and for the folder inside the archive.
        final SimpleDateFormat formatter = new SimpleDateFormat("yMMdd_HHmmss");
		zipBaseName = String.format("Photos To PC %s", formatter.format(new Date()));
		this.fileName = String.format("%s.zip", zipBaseName);
		Logger.logDebug(this.getClass().getName(), "baseZipname STR: %s", zipBaseName);
	}

	@Override
	public void writeTo(DataOutputStream outStream) {
		try {
			final byte buffer[] = new byte [2048];
			final UniqueNameZipOutputStream zos = new UniqueNameZipOutputStream(new BufferedOutputStream(outStream, 2048));
			zos.setLevel(Deflater.DEFAULT_COMPRESSION);

			for(final MediaItem photo : photos) {
				final String filename = String.format("%s/%s", zipBaseName, photo.getName());
				FileInputStream fis;
				try {
					// The file is opened before its entry is created, so a missing file is logged
					// and skipped without leaving an empty entry.
					fis = new FileInputStream(photo.getPath());
				    final BufferedInputStream bis = new BufferedInputStream(fis,2048);
				    try {
		                zos.putNextEntry(new ZipEntry(zos.makeUniqueName(filename)));
		                int bytesRead;
		                while ( (bytesRead = bis.read(buffer, 0, 2048) ) != -1) {
		                    zos.write(buffer, 0, bytesRead);
		                }
				    } finally {
		                bis.close();
				    }
		            zos.closeEntry();
				} catch (FileNotFoundException e) {
					Logger.logError(this.getClass().getName(), "FileNotFoundException during Zipping", e);
				}
			}
			// finish writes the archive's central directory, and close then also closes outStream.
			// Any other exception aborts the archive and is only logged.
			zos.finish();
			zos.close();
		} catch (Exception ex) {
			Logger.logError(this.getClass().getName(), "Exception Zipping file", ex);
		}
	}

	@Override
	public String getDisposition() {
		return String.format("attachment; filename=\"%s\"", fileName);
	}

	@Override
	public String getItemName() {
		return "ZipItem";
	}
}
