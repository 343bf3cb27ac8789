/*
 * Builds the 5A A5 request frames.
 */
package com.brisara.client;

/**
 * 联通读卡器协议帧：5A A5，7字节0，2字节长度(小端，自命令字节起)，2字节0，命令，数据
 */
public class BtUnicomProto {
	
	/**
	 * 组下行帧
	 * @param cmd	命令
	 * @param data	数据，可为null
	 */
	public static byte[] FormatDownLinkData(byte cmd, byte[] data) {
		int len = data == null ? 0 : data.length;
		byte[] buf = new byte[14 + len];
		buf[0] = (byte) 0x5A;
		buf[1] = (byte) 0xA5;
		// The length counts the command byte, so 3 data bytes give 04 00 and BT reads a frame of
		// 13 + 4 = 17 bytes.
		buf[9] = (byte) (len + 1);
		buf[10] = (byte) ((len + 1) >> 8);
		buf[13] = cmd;
		if (len > 0) System.arraycopy(data, 0, buf, 14, len);
		return buf;
	}
}
