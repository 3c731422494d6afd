package com.torrira.ucdroid.core;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class UCode implements Parcelable {
	/**
	 * Parcelable implementation of UCode.
	 */
	public static final Parcelable.Creator<UCode> CREATOR = new Creator<UCode>() {
		public UCode createFromParcel(Parcel source) {
			byte[] payload = new byte[16];
			source.readByteArray(payload);
			try {
				return new UCode(payload);
			} catch (UCodeException e) {
				return null;
			}
		}
		public UCode[] newArray(int size) {
			return new UCode[size];
		}
	};
	
	/**
	 * Stores the raw 16-byte ucode value. Note that it is not intended to be
	 * modified after the instance is created.
	 */
	private byte[] rawBytes = new byte[16];
	
	/**
	 * Stores the data associated with the ucode value.
	 * It is set by verify() or fetchDataFrom(); it stays null until then.
	 */
	private String data;
	
	/**
	 * Stores the current status of the ucode value. It is updated each time
	 * verify() is called.
	 */
	private int status = 1;
	
	/**
	 * Create a new ucode object from a ucode string.
	 * @param ucode A ucode of 32 hexadecimal digits, possibly prefixed with "ucode:".
	 * @throws UCodeException
	 */
	public UCode(String ucode) throws UCodeException {
		if (ucode == null) {
			throw new UCodeException("Invalid ucode.");
		}

		// Copy data.
		rawBytes = new byte[16];
		int offset = ucode.startsWith("ucode:") ? 6 : 0;
		if (ucode.length() != offset + 32) {
			throw new UCodeException("Invalid ucode.");
		}
		for (int i = 0; i < 16; ++i) {
			int upp = Character.digit(ucode.charAt(offset++), 0x10);
			int low = Character.digit(ucode.charAt(offset++), 0x10);
			if (upp < 0 || low < 0) {
				throw new UCodeException("Invalid ucode.");
			}
			rawBytes[i] = (byte)((upp << 4) + low);
		}
	}

	/**
	 * Create a ucode object from a 16-byte array.
	 * @param bytes A ucode represented as a byte array. Must be of 16 bytes.
	 * @throws UCodeException
	 */
	public UCode(byte[] bytes) throws UCodeException {
		if (bytes.length != 16) {
			throw new UCodeException("Invalid ucode.");
		}
		System.arraycopy(bytes, 0, rawBytes, 0, 16);
	}
	
	/**
	 * Returns the value of this ucode as a 16-byte array.
	 */
	public byte[] getBytes() {
		return rawBytes;
	}
	
	/**
	 * Returns a clone of this ucode. The status of the clone is reset to its initial value.
	 * @return a clone of this ucode, or null if somehow an error occurred.
	 */
	@Override
	public UCode clone() {
		try {
			return new UCode(rawBytes);
		} catch (UCodeException e) {
			return null;
		}
	}
	
	/**
	 * @return The current ucode status.
	 */
	public int getStatus() {
		return status;
	}
	
	/**
	 * Fetch data from the default gateway service. This method blocks.
	 * @return Data fetched, or null if none was returned.
	 */
	public String fetchData() throws IOException {
		return fetchDataFrom(null);
	}
	
	/**
	 * Fetch data from any server. This method blocks. 
	 * @param uri The URI which the fetch request shall be sent to. 
	 * @return Data fetched, or null if none was returned.
	 */
	public String fetchDataFrom(String uri) throws IOException {
		// Only fetch data while the ucode is unverified and no data is cached.
		// Otherwise, just return the data fetched earlier.
		if (status == 1 && data == null) {
			Uri.Builder builder;
			if (uri != null) {
				builder = Uri.parse(uri).buildUpon();
			} else {
				builder = Uri.parse("https://rs.vendor.example/cgi-bin/gw").buildUpon();
				builder.appendQueryParameter("X-UIDC-UCODE", toString());
			}
			
			try {
				HttpURLConnection conn = (HttpURLConnection)(new URL(builder.toString())).openConnection();
				conn.setInstanceFollowRedirects(false);
				conn.connect(); // Actually executes.
				return data = conn.getHeaderField("X-UIDC-DATA");
			} catch (MalformedURLException e) {
				return null;
			}
		} else {
			return data;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Compares the equality of two ucode objects. Two ucode values are considered
	 * equal if their raw bytes are equal.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof UCode &&
				Arrays.equals(rawBytes, ((UCode)other).rawBytes);
	}
	
	/**
	 * Validate the ucode against the gateway service. This method blocks.
	 * @param serviceUrl Connect to the service endpoint via the specified URL. If
	 * 					 null, communicate with the default endpoint.
	 * @param signature The signature used to check the integrity of the
	 *                  query data. It can also be null if not used.
	 * @param algorithm The algorithm used to calculate the signature.
	 *                  It can also be null if not used.
	 * @return True if the verification succeeded.
	 */
	public boolean verify(String serviceUrl, String signature, String algorithm) {
		if (status == 1) {
			// Construct the service request URL.
			Uri.Builder builder;
			if (serviceUrl != null) {
				builder = Uri.parse(serviceUrl).buildUpon();
			} else {
				builder = Uri.parse("https://rs.vendor.example/cgi-bin/gw").buildUpon();
				builder.appendQueryParameter("X-UIDC-UCODE", toString());
				
				if (null != signature)
					builder.appendQueryParameter("X-UIDC-SIGNATURE", signature);
				if (null != algorithm)
					builder.appendQueryParameter("X-UIDC-ALGORITHM", algorithm);
			}
	
			// Send the request.
			try {
				HttpURLConnection conn = (HttpURLConnection)(new URL(builder.toString())).openConnection();
				conn.setInstanceFollowRedirects(false);
				conn.connect();
				String header;
				if (null == (header = conn.getHeaderField("X-UIDC-GWSTATUS"))) {
					// No gateway status was returned.
					status = 3;
				} else if (!header.startsWith("0x00")) {
					// Invalid code detected.
					status = 3;
				} else if (null == (data = conn.getHeaderField("X-UIDC-DATA"))) {
					// Valid code, but no data.
					status = 2;
				} else {
					return 0 == (status = 0);
				}
			} catch (MalformedURLException e) {
				// Invalid service URL.
				status = 4;
			} catch (IOException e) {
				// Server connection error.
				status = 4;
			}
		} else {
			// If it is already verified, just return.
			return status == 0;
		}
		return false;
	}
	
	/**
	 * Builds a hash from the last four bytes of the tag.
	 */
	@Override
	public int hashCode() {
		return (rawBytes[13] << 24) | (rawBytes[12] << 16) | (rawBytes[14] << 8) | rawBytes[15]; 
	}
	
	/**
	 * Returns the hexadecimal representation of the tag.
	 * For example, "0102030405060708090A0B0C0D0E0F10" 
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(32);
		for (byte b : rawBytes) {
			builder.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4));
			builder.append("0123456789ABCDEF".charAt((b & 0x0F)));
		}
		return builder.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByteArray(rawBytes);
	}
}
