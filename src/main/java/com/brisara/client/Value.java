/*
 * Shared constants: command bytes for the older reader protocol and the Unicom protocol, carrier
 * type codes, and the message codes handled by BtReaderHandler.
 */
package com.brisara.client;

/**
 * BtReaderCallback compares the older command bytes with data[3] and the Unicom ones with
 * data[13]. This matters because several values differ only by protocol position.
 */
public class Value {

	// 老的 protocol
	/**
	 * 设备类型
	 */
	public final static int DEVICE_TYPE=2;
	
	/**
	 * 上位机：设备连接检测 
	 */
	public static final byte DL_PROTO_DEVICE_CHECK 		= 0x10;
	/**
	 * 下位机：读身份信息帧上传  
	 */
	public static final byte UL_PROTO_IDCARD_UPLOAD	= 0x30;
	/**
	 * 上位机：下载设备升级帧
	 */
	public static final byte DL_PROTO_UPGRADE_FRAME	= 0x51;
	/**
	 * 上位机：读身份信息 
	 */
	public static final byte DL_PROTO_READ_IDCARD			= 0x53;
	/**
	 * 上位机：读取iccid
	 */
	public static final byte DL_PROTO_READ_IDCARD_READ_ICCID     = 0x52;
	/**
	 * 上位机：读取imsi
	 */
	public static final byte DL_PROTO_READ_IDCARD_READ_IMSI     = 0x61;
	/**
	 * BtReaderCallback stores the raw frames of replies to 0x62 and 0x63 in writeImsiResponse and
	 * smscResponse respectively.
	 */
	public static final byte DL_PROTO_READ_IDCARD_WRITE_IMSI   	 = 0x62;
	public static final byte DL_PROTO_READ_IDCARD_WRITE_SMSC     = 0x63;
	/**
	 * For 0x5B, BtReaderCallback reads eight ASCII bytes from offset 6 into lastResponse.
	 */
	public static final byte DL_PROTO_READ_IDCARD_ISKAER     = 0x5B;
	/**
	 * 上位机：修改deskey  
	 */
	public static final byte DL_PROTO_MODIFY_DESKEY		= 0x54;
	/**
	 * 上位机： 修改通信用主密钥ID号  
	 */
	public static final byte DL_PROTO_MODIFY_MAJOR_ID		= 0x55;
	/**
	 * 上位机：修改通信用辅ID号 
	 */
	public static final byte DL_PROTO_MODIFY_MINOR_ID		= 0x56;
	/**
	 * 上位机：获取主ID号 
	 */
	public static final byte DL_PROTO_GET_MAJOR_ID 		= 0x57;
	/**
	 * 上位机： 获取随机数 
	 */
	public static final byte DL_PROTO_GET_RANDOM 			= 0x58;
	/**
	 * 上位机：读身份信息(加密传输) 
	 */
	public static final byte DL_PROTO_READ_IDCARD_ENCRYPT  = 0x59;

	/**
	 * 修改读卡间隔时间
	 */
	public static final byte DL_PROTO_MODIFY_READ_IDCARD_TIME  = 0x65;
	
	// 新加的运营商读卡器 protocol
	/**
	 * 联通 ：设备连接检测 
	 */
	public static final byte UNICOM_PROTO_DEVICE_CHECK 		= 0x01;
	
	/**
	 * 联通 ：读身份信息 
	 */
	public static final byte UNICOM_PROTO_READ_IDCARD			= 0x04;
	
	//运营商类型
	public final static int TYPE_TELECOM = 1;
	public final static int TYPE_UNICOM = 2;
	

	// state
	// 正在连接本地蓝牙设备
	public static final int MESSAGE_CONNECT_BT = 1;
	// 状态改变
	public static final int MESSAGE_STATE_CHANGE = 2;
	// 读取身份证数据
	public static final int MESSAGE_IDCARD_DATA = 3;
}
