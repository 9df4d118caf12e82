/*
 * Keeps an install id, a license date and a license id in SharedPreferences, and sets licensed
 * when the stored id equals the SHA-1 hex of the install id and date. The constructor reads the
 * three values, fills in missing ones, computes the flag and writes back only when it generated
 * something.
 */
package net.dratero.photostopc.data;

import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;

public class LicenseManager {
	private String installId;
	private String licenseId;
	private long licenseDate;
	private boolean licensed = false;

	public LicenseManager(SharedPreferences prefs) {
		boolean shouldStore = false;
		installId = prefs.getString("LicenseManager.KEY_PREFS_INSTALLID", "");
		if ("".equals(installId)) {
			installId = UUID.randomUUID().toString();
			shouldStore = true;
		}
		licenseId = prefs.getString("LicenseManager.KEY_PREFS_LICENSEID", "");
		licenseDate = prefs.getLong("LicenseManager.KEY_PREFS_LICENSEDATE", -1);
		// On first run the date is -1, so renewLicenseDate sets it to now and builds a matching
		// license id, which makes licensed true below.
		if (licenseDate == -1) {
			renewLicenseDate();
			shouldStore = true;
		}
		licensed = licenseId.equals(buildLicenseKey(installId, licenseDate));
		
		if (shouldStore) {
			SharedPreferences.Editor ed = prefs.edit();
			// persist a newly generated install id and/or license date
			ed.putString("LicenseManager.KEY_PREFS_INSTALLID", installId);
			ed.putString("LicenseManager.KEY_PREFS_LICENSEID", licenseId);
			ed.putLong("LicenseManager.KEY_PREFS_LICENSEDATE", licenseDate);
			ed.commit();
		}
	}
		
	private String buildLicenseKey(String iid, long ld) {
		return sha1Hex(String.format("%srandstr%d", iid, ld));
	}
	
	/**
	 * Only the fields change; this neither stores them nor recomputes licensed.
	 */
	public void renewLicenseDate() {
		licenseDate = (new Date()).getTime();
		licenseId = buildLicenseKey(installId, licenseDate);
	}
	
	/**
	 * Returns the 40 uppercase hex digits of the digest, or null if SHA-1 or UTF-8 is unavailable,
	 * in which case licensed stays false.
	 */
	private String sha1Hex(String key) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] bytes = key.getBytes("UTF-8");
			md.update(bytes, 0, bytes.length);
			bytes = md.digest();
			
			StringBuilder hex = new StringBuilder();
			for (byte b: bytes) {
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
