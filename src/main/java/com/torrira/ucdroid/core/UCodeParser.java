/*
 * Extracts a ucode, with an optional signature and algorithm, from raw input in one of four forms,
 * and records which form was used in sourceType. Status starts at 2 and becomes 1 only when a
 * UCode is built; resolve() then verifies the ucode and takes on its status.
 */
package com.torrira.ucdroid.core;

import android.net.Uri;
import android.util.Base64;

import java.util.List;

public class UCodeParser {
	private UCode ucode;
	private String signature;
	private String algorithm;
	private String rawUrl = null;
	private int status = 2;
	private int sourceType;

	public UCodeParser(String rawInput) {
		if (rawInput == null) {
			return;
		}
		
		Uri uri = Uri.parse(rawInput);
		String query = null;
		// Scheme-less input such as "X-UIDC-UCODE=<hex>,X-UIDC-SIGNATURE=s" becomes a query string
		// on the default gateway URL once its commas are replaced with ampersands.
		if (uri.getScheme() == null) {
			// Comma-separated parameters without a scheme.
			uri = Uri.parse("https://rs.vendor.example/cgi-bin/gw?" + rawInput.replace(',', '&'));
			query = uri.getQueryParameter("X-UIDC-UCODE");
			if (query != null) {
				sourceType = 1;
			}
		} else {
			query = uri.getQueryParameter("X-UIDC-UCODE");
			if (query != null) {
				sourceType = 2;
			} else {
				// Otherwise the last two path segments decide the form, either ".../ucode/<hex>"
				// or ".../u64/<base64url>"; a decoded u64 value that is not 16 bytes is rejected
				// by UCode, so the status stays 2.
				List<String> paths = uri.getPathSegments();
				int n = paths.size();
				if (n >= 2) {
					String spec = paths.get(n - 2);
					String data = paths.get(n - 1);
					if (spec.equals("ucode")) {
						query = data;
						rawUrl = rawInput;
						sourceType = 3;
					} else if (spec.equals("u64")) {
						try {
							query = base64UrlToHex(data);
						} catch (IllegalArgumentException e) {
							// Not base64; the status stays unchanged.
						}
						rawUrl = rawInput;
						sourceType = 4;
					}
				}
			}
		}
		if (query != null) {
			try {
				ucode = new UCode(query);
				signature = uri.getQueryParameter("X-UIDC-SIGNATURE");
				algorithm = uri.getQueryParameter("X-UIDC-ALGORITHM");
				status = 1;
			} catch (UCodeException e) {
				// Cannot parse the ucode; the status stays unchanged.
			}
		}
	}

	private String base64UrlToHex(String encoded64) {
		StringBuilder builder = new StringBuilder(32);
		String base64 = encoded64.replace('-', '+').replace('_', '/');
		for (byte b : Base64.decode(base64, Base64.DEFAULT)) {
			builder.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4));
			builder.append("0123456789ABCDEF".charAt((b & 0x0F)));
		}
		return builder.toString();
	}

	public int getStatus() {
		return status;
	}
	
	public UCode getUcode() {
		return ucode;
	}

	/**
	 * Only a parsed ucode is verified. rawUrl is null for both query forms, so those go to the
	 * default gateway with the ucode appended.
	 */
	public int resolve() {
		if (status == 1) {
			ucode.verify(rawUrl, signature, algorithm);
			status = ucode.getStatus();
		}
		return status;
	}
}
