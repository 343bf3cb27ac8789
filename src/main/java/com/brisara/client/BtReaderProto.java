/*
 * Builds the AA 55 frames sent to the reader and turns reply bytes into text.
 */
package com.brisara.client;

import java.nio.charset.StandardCharsets;

/**
 * 读卡器协议帧：AA 55，设备类型，命令，2字节长度(大端)，数据
 */
public class BtReaderProto {
	
	/**
	 * 组下行帧
	 * @param cmd	命令
	 * @param data	数据，可为null
	 */
	public static byte[] FormatDownLinkData(byte cmd, byte[] data) {
		int len = data == null ? 0 : data.length;
		byte[] buf = new byte[6 + len];
		buf[0] = (byte) 0xAA;
		buf[1] = (byte) 0x55;
		buf[2] = (byte) Value.DEVICE_TYPE;
		buf[3] = cmd;
		// Only the low 16 bits of the length are written, so 20 data bytes give 00 14.
		buf[4] = (byte) (len >> 8);
		buf[5] = (byte) len;
		if (len > 0) System.arraycopy(data, 0, buf, 6, len);
		return buf;
	}
	
	/**
	 * byte数组转大写HEX字符串，无空格
	 */
	public static String bytesToHexString(byte[] src) {
		if (src == null) return null;
		StringBuilder sb = new StringBuilder();
		for (byte b : src) {
			// Each byte is masked to 0 to 255 first, so 0xFF prints as FF. An empty array gives an
			// empty string.
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
	
	/**
	 * byte数组按ASCII转字符串
	 */
	public static String bytesToASCString(byte[] src) {
		return new String(src, StandardCharsets.US_ASCII);
	}
}
