package com.torrira.ucdroid.api;

/**
 * 16進数文字列に変換するクラスです。
 */
public class HexUtils {

	/**
	 * バイト配列を16進数文字列に変換します。
	 * @param bytes バイト配列
	 * @return　16進数
	 */
	public static final String toHex(byte[] bytes){
		StringBuilder out = new StringBuilder(32);
		for(byte b : bytes){
			// Masking before shifting keeps the index in 0–15 despite byte sign extension, so -1
			// gives "FF". An empty array gives "".
			out.append("0123456789ABCDEF".charAt((b&0xF0)>>4)); //$NON-NLS-1$
			out.append("0123456789ABCDEF".charAt(b&0x0F)); //$NON-NLS-1$
		}
		return out.toString();
	}

}
