/*
 * Drives a Bluetooth card reader for the app: start or connectBt points a BT service at this
 * client's handler and callback and starts a TimerThread that ticks it, and connectBt also opens
 * the link, waits for it and runs a one-byte challenge through a native check. Most request
 * methods clear a reply field, write a command framed by BtReaderProto or BtUnicomProto, then
 * sleep in 200 ms steps (100 ms in ckeckConnectState) until that field changes or a counter passes
 * its limit. The static helpers at the end write results into those same fields of a client, which
 * ends the matching wait. is_bt_connect and clientCallback are static and so shared by every
 * instance.
 */
package com.brisara.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.brisara.bluetooth.BT;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BtReaderClient {
	
	/**
	 * Static, so one listener serves every client; stop() clears it, and onBtStateChange and the
	 * card parsers call it only when it is non-null.
	 */
	public static IClientCallBack clientCallback = null;
	/**
	 * Changed only through onBtStateChange in this class; the public command methods check it
	 * first and return early while it is false.
	 */
	public static boolean is_bt_connect = false;
	
	/*
	 * Handler of messages from the bluetooth service.
	 */
	Handler handler = new BtReaderHandler(this, Looper.getMainLooper());
	boolean enabled = true;				//日志输出开关
	/**
	 * Keeps start and connectBt from building a second setup and keeps TimerThread looping; stop()
	 * clears it, which ends that thread.
	 */
	boolean running = false;			//功能模块是否开启
	private Context context = null;
	String btMac = null;
	private String savedMac = null;
	private BluetoothAdapter bluetoothAdapter;
	
	BT btService = null;
	private TimerThread timerThread;
	
	int heartbeatCounter = 0;
	int rssi = 0;
	String softVer = "";
	String hardVer = "";
	int majorId = 0;
	int minorId = 0;
	/**
	 * Reply flags for the blocking requests: each method sets its flag to 255 before writing,
	 * treats any other value as an answer and only 0 as success.
	 */
	int desKeyResult;
	int majorMinorResult;
	int idResult;
	byte[] randomData;
	int randomResult;
	
	static{
		// Loads the native libraries when the class is first initialised, before any instance
		// exists, so iskaerNativeMethod can be bound.
		System.loadLibrary("wlt2bmp");
        System.loadLibrary("iskaer");
	}
	/**
	 * Set by readIDCard for the length of a read and cleared again on each of its exit paths.
	 */
	public static boolean isUnicomRead=false;
	/**
	 * authenticate clears this before sending and waits until it becomes non-null, then hands it
	 * to the native check.
	 */
	String lastResponse = null;
	IdCardItem idCard = null;
	/**
	 * readICCID clears it before sending and returns whatever is here when its wait ends, null
	 * after a timeout.
	 */
	public String  Resultkaika=null;
	byte[] imsiResponse = null;
	byte[] writeImsiResponse = null;
	byte[] smscResponse = null;
	/**
	 * One counter shared by every wait loop in this class and by setWaitCount.
	 */
	int waitCount = 0;
	IdCardItemTelecom telecomCard = null;
	int connectCheckResult;
	
	/**
	 * 回调接口的实现
	 */
	private BT.IBtCallback btCallback = new BtReaderCallback(this);
	
	private static final SecureRandom secureRandom = new SecureRandom();
	
	/*
	 * Create a reader client bound to the given context
	 */
	public BtReaderClient(Context activity){
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		context = activity;

		btMac = null;
		savedMac = null;
		// Null on a device without Bluetooth; connectBt and getBtName check for that.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	/**
	 * 设置上层的回调函数
	 * 
	 * @api
	 */
	public void setCallBack(IClientCallBack cb) {
		clientCallback = cb;
	}
	
	/**
	 * 设置连接的蓝牙mac
	 * 
	 * @api
	 */
	public void setBtMac(String mac) {
		btMac = mac;
	}
	
	/**
	 * @api
	 * 停止服务，关闭蓝牙连接
	 */
	public void stop() {
		running = false;
		if (btService != null) {
			btService.stop();
			btService.setHandler(null);
			btService.setCallBack(null);
			// The listener is cleared only when a service exists, so stop() before any start
			// leaves it in place.
			clientCallback = null;
		}
	}
	
	/**
	 * 启动登录蓝牙启动，任务循环
	 * 
	 * @api
	 */
	public boolean start() {
		// A second start while running does nothing, so only one TimerThread ticks the service.
		if (running == true) return true;
		
		//上层获取初始化操作
		Intent intent = new Intent("com.brisara.client.GET_MAC"); 
		context.sendBroadcast(intent);
		
		if (btService == null) {
			btService = BT.getInstance();
		}
		// Context, handler and callback are set again on every start because stop() detaches
		// handler and callback from the service.
		btService.setContext(context);
		btService.setHandler(handler);
		btService.setCallBack(btCallback);
		running = true;
		// A new thread per start; the previous one leaves its loop once stop() sets running to
		// false.
		timerThread = new TimerThread(this);
		timerThread.start();
		return true;
	}
	
	
	/**
	 * @api
	 * 连接蓝牙
	 */
	public boolean connectBt(String mac) {
		// 已经连接则不用再次连接
		if (is_bt_connect) {
			return true;
		}
		
		// When already running, only context, handler and callback are re-attached and no second
		// TimerThread is started.
		if (running) {
			//已经start，直接将回调和handler设置一次
			btService.setContext(context);
			btService.setHandler(handler);
			btService.setCallBack(btCallback);
		} else {
			btMac = mac;
			//上层获取初始化操作
			Intent intent = new Intent("com.brisara.client.GET_MAC"); 
			context.sendBroadcast(intent);
			//初始化蓝牙服务
			if (btService == null) {
				btService = BT.getInstance();
			}
			btService.setContext(context);
			btService.setHandler(handler);
			btService.setCallBack(btCallback);
			running = true;
			timerThread = new TimerThread(this);
			timerThread.start();
		}
		
		// 连接Bluetooth
		btMac = mac;
		// A null MAC fails at once; btMac is assigned just above because the running branch skips
		// the earlier assignment.
		if (btMac != null) {
			if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
				return false;
			}
			
			if (btMac != null && is_bt_connect == false) {
				try {
					// getRemoteDevice throws on a malformed address; the exception is printed and
					// the wait below then runs out.
					BluetoothDevice device = bluetoothAdapter.getRemoteDevice(btMac);
					btService.connect(device);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
			
			//等待蓝牙连接结果
			int checkCnt = 0;
			try {
				do {
					// Sleeps 200 ms at most 41 times, about 8.2 seconds, stopping early once
					// onBtStateChange sets is_bt_connect.
					Thread.currentThread().sleep(200);
				} while (is_bt_connect == false && ++checkCnt <= 40);
			}catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// A link whose reply fails the challenge, or brings no reply, is closed and reported
			// as false.
			if (is_bt_connect == true) {
				if (authenticate() != 1) {
					disconnectBt();
					Toast.makeText(context, "请使用Acme设备", Toast.LENGTH_LONG).show();
					return false;
				}
			}
			
			// False when the wait ran out, true when the link came up and passed the check.
			return is_bt_connect;
		} else {
			return false;
		}
		
		
	}
	
	/**
	 * 改变蓝牙心跳时间
	 */
	public void changeBtTime(byte timeLog, byte timeHigh) {
		if (!(is_bt_connect)) {
			Toast.makeText(context,"蓝牙未连接", Toast.LENGTH_LONG).show();
			return;
		}
		
		// The payload is a fixed first byte 0x02 followed by the two time bytes in the order
		// given.
		byte[] data = new byte[3];
		data[0] = 0x02;
		data[1] = timeLog;
		data[2] = timeHigh;
		byte[] sendBuf = BtReaderProto.FormatDownLinkData(Value.DL_PROTO_MODIFY_READ_IDCARD_TIME, data);
		lastResponse = null;
		btService.write(sendBuf);
		System.out.println(""+BtReaderProto.bytesToHexString(sendBuf));
	}
	
	/**
	 * 请求认证，发送随机数并由本地库校验设备应答
	 * @return	1:成功，	0:超时或认证错误
	 */
	private int authenticate() {
		// nextInt(127) yields 0 to 126, so the challenge byte is never negative.
		byte random = (byte) secureRandom.nextInt(127);
		byte[] randbuf=new byte[1];
		randbuf[0]=random;
		// Command 91 carries the one-byte challenge.
		byte[] sendBuf = BtReaderProto.FormatDownLinkData((byte) 91, randbuf);
		// Cleared before the write so that a reply left from an earlier request cannot end the
		// wait.
		lastResponse = null;
		waitCount = 0;
		btService.write(sendBuf);
		try{
			while (true) {
				Thread.currentThread().sleep(200);
				if(lastResponse != null) break;
				else waitCount++;

				// Gives up after 31 empty polls, about 6.2 seconds, returning 0.
				if (waitCount > 30) {
					return 0;
				}
			}
		}catch (InterruptedException e) {
		    e.printStackTrace();
		}
		waitCount = 0;
		int result = 0;
		// The native routine judges the reply text; its value is passed straight through, and
		// connectBt accepts only 1.
		result = iskaerNativeMethod(lastResponse);
		return result;
	}
	private native int iskaerNativeMethod(String BTInput);
	
	
	/**
	 * 手动关闭蓝牙连接
	 * 
	 * @api
	 */
	public void disconnectBt() {
		if (btService != null) {
			btService.stop();
		}
	}
	
	/**
	 * 计算IMSI需要发送的数据
	 * 
	 * @param imsi	待计算IMSI
	 * @return		待发送数据包
	 */
	private byte[] packImsi(byte[] imsi){
		int i;
		// Turns ASCII digits into values 0 to 9 by subtracting '0'; for example '4' becomes 4.
		byte newImsi[] = new byte[imsi.length];
		for(i=0;i<imsi.length;i++){
			newImsi[i] = (byte) (imsi[i]-0x30);
		}
		
		imsi = newImsi;
		// Prefixes 0x08, 0 and 9 to the first 15 digits, giving 18 nibbles; imsi needs at least 15
		// bytes or arraycopy throws.
		byte[] newImsis = new byte[18];
		newImsis[0] = 0x08;
		newImsis[1] = 0;
		newImsis[2] = 9;
		System.arraycopy(imsi, 0, newImsis, 3, 15);
		
		byte[] buf = new byte[9];
		for(i=0;i<buf.length;i++){
			// Packs each pair low nibble first: buf[0] is 0 shifted up plus 8, giving 0x08, and
			// buf[1] is the first digit shifted up plus 9, so a leading 4 gives 0x49.
			buf[i] = (byte) ((newImsis[(i<<1) + 1]<<4) + newImsis[i<<1]);
		}
		return buf;
	}
	
	/**
	 * Packs 12 ASCII digits two per byte, first digit in the high nibble, into 6 bytes; the last
	 * byte takes only buf[11] under 0xF, so "2143658709f1" becomes 21 43 65 87 09 F1.
	 */
	private static byte[] toBcd(byte[] buf){
		byte[] bytes = new byte[6];
		for(int i=0;i<bytes.length;i++){
			if(i != 5) bytes[i] = (byte) ((((buf[i<<1] - 0x30) << 4) + (buf[(i<<1)+1]-0x30)));
			else bytes[i] = (byte) ((0xf0 + buf[(i<<1)+1] - 0x30));
		}
		
		return bytes;
	}
	
	/**
	 * byte数组转HEX
	 */
	private static byte[] bytesToHexAscii(byte[] buf){
		// Writes two characters per input byte, low nibble first, so buf may hold at most 9 bytes;
		// 0x21 gives '1','2', a whole 0xFF gives "FF", and other nibbles above 9 come out as the
		// ASCII characters after '9'.
		byte[] hex = new byte[18];
		
		for (int i = 0; i < buf.length; i++) {
			if (buf[i] == (byte) 0xff) {
				hex[i<<1] = 'F';
				hex[(i<<1)+1] = 'F';
			} else {
				hex[(i<<1)+1] = (byte)((buf[i]+0x100)%0x100/16 + '0');
				hex[i<<1] = (byte)((buf[i]+0x100)%0x100%16 + '0');
			}
		}
		
		return hex;
	}
	
	/**
	 * 读取ICCID
	 * 
	 * @api
	 */
	public String readICCID() {
		if (!is_bt_connect) {
			return "";
		}
		waitCount = 0;
		Resultkaika = null;
		byte[] sendBuf = BtReaderProto.FormatDownLinkData(Value.DL_PROTO_READ_IDCARD_READ_ICCID, null);
		btService.write(sendBuf);
		try{
			while (true) {
				Thread.currentThread().sleep(200);
				if(Resultkaika != null) break;
				else waitCount++;

				if (waitCount > 30) {
					break;
				}
			}
		}catch (InterruptedException e) {
		    e.printStackTrace();
		}
		waitCount = 0;
		
		return Resultkaika;
	}
	
	/**
	 * 读取电信卡 IMSI码
	 * 
	 * @api
	 */
	public int ReadIMSI(byte type ,byte [] imsi,byte [] imsiasii , byte [] imsi_long ,
			byte [] imsiasii2 ,byte [] imsilong2 	) {
		if (!is_bt_connect) {
			return -2;
		}
		// type is the whole payload; a value of 1 also makes the method decode a second IMSI
		// below.
		byte[] sendBuf = new byte[1];
		sendBuf[0] = type;
		waitCount = 0;
		imsiResponse = null;
		sendBuf = BtReaderProto.FormatDownLinkData(Value.DL_PROTO_READ_IDCARD_READ_IMSI, sendBuf);
		btService.write(sendBuf);
		Log.i("resultReadIMSI","resultReadIMSI 发送信息:"+ BtReaderProto.bytesToHexString(sendBuf));
		try{
			while (true) {
				Thread.currentThread().sleep(200);
				if(imsiResponse != null) break;
				else waitCount++;

				// Waits up to 51 polls of 200 ms, about 10.2 seconds.
				if (waitCount > 50) {
					break;
				}
			}
		}catch (InterruptedException e) {
		    e.printStackTrace();
		}
		
		// 0 means no reply arrived; -2 above means no link.
		if(imsiResponse == null) return 0;
		
		waitCount = 0;
		byte[] buf = new byte[9];
		// Byte 6 of the reply is the status and 1 means success; byte 7 goes to imsi[0] and bytes
		// 8 to 16 become 18 characters in imsiasii, while any other status is returned unchanged.
		if(imsiResponse != null && imsiResponse[6] == 1){
			System.arraycopy(imsiResponse, 8, buf, 0, 9);
			byte[] hexBuf = bytesToHexAscii(buf);
			
			imsi[0] = imsiResponse[7];
			imsi_long[0] = 15;
			System.arraycopy(hexBuf, 0, imsiasii, 0, 18);
			
			if(type==1){
				// For type 1 a second nine-byte block at bytes 17 to 25 fills imsiasii2.
				System.arraycopy(imsiResponse, 17, buf, 0, 9);
				hexBuf = bytesToHexAscii(buf);
				imsilong2[0] = 15;
				System.arraycopy(hexBuf, 0, imsiasii2, 0, 18);
			}
			
			return 1;
		} else {
			return imsiResponse[6];
		}
	}
	
	/**
	 * 写电信卡 IMSI
	 * 
	 * @api
	 */
	public int WriteIMSI(byte [] imsilong ,byte [] imsilong2 ) {

		if (!is_bt_connect) {
			return -2;
		}
		// Each IMSI packs to nine bytes, so the payload is 9 bytes, or 18 when a second IMSI is
		// given.
		byte[] buf1 = packImsi(imsilong);
		byte[] buf2 = null;
		if(imsilong2 != null){
			buf2 = packImsi(imsilong2);
			byte[] buf3 = new byte[buf1.length+buf2.length];
			System.arraycopy(buf1, 0, buf3, 0, buf1.length);
			System.arraycopy(buf2, 0, buf3, buf1.length, buf2.length);
			buf1=buf3;
		}else {
			byte[] buf3 = new byte[buf1.length];
			System.arraycopy(buf1, 0, buf3, 0, buf1.length);
			buf1=buf3;
		}
		
		waitCount = 0;
		writeImsiResponse = null;
		byte[] sendBuf = BtReaderProto.FormatDownLinkData(Value.DL_PROTO_READ_IDCARD_WRITE_IMSI, buf1);
		btService.write(sendBuf);
		Log.i("resultWriteIMSI","resultWriteIMSI 发送信息:"+ BtReaderProto.bytesToHexString(sendBuf));
		try{
			while (true) {
			Thread.currentThread().sleep(200);
			
			if(writeImsiResponse != null) {
				break;
			} else waitCount++;
			
			// Gives up after 31 polls, about 6.2 seconds; the result then follows the same status
			// rule as ReadIMSI.
			if(waitCount>30) break;
		 }
		}catch (InterruptedException e) {
		        	e.printStackTrace();
		}
		if(writeImsiResponse == null) return 0;
		waitCount = 0;
		if(writeImsiResponse != null && writeImsiResponse[6] == 1) return 1;
		else return writeImsiResponse[6];
		
	}
	
	/**
	 * 写SMSC
	 * 
	 * @api
	 */
	public int WriteSMSC(String SMScStr , byte DataType) {
		if (!is_bt_connect) {
			return -2;
		}
		
		// The appended 'f' pads the number so the pair swap has an even count: "12345678901"
		// becomes "12345678901f", swaps to "2143658709f1" and toBcd packs it to 21 43 65 87 09 F1.
		SMScStr = SMScStr+"f";
		byte[] buf1;
		try {
			buf1 = SMScStr.getBytes("UTF-8");
			byte[] buf2 = new byte[buf1.length];
			// Swaps neighbouring characters; the padded length must be even or buf1[i+1] reads
			// past the end, and toBcd needs at least 12 bytes.
			for(int i=0;i<buf1.length;i+=2){
				buf2[i] = buf1[i+1];
				buf2[i+1] = buf1[i];
			}
			buf1 = toBcd(buf2);
			
			// A 13-byte template with DataType first; bytes 4 to 9 are overwritten by the six
			// packed bytes and the rest go out as listed.
			buf2 = new byte[] {
				DataType, 0x08, (byte) 0x91, 0x68, 0x10, 
				0x32, 0x54, 0x76, (byte)0x98, (byte)0xf8, (byte)0xff, (byte)0xff, (byte)0xff
			};
			System.arraycopy(buf1, 0, buf2, 4, 6);
			
			waitCount = 0;
			smscResponse = null;
			byte[] sendBuf = BtReaderProto.FormatDownLinkData(Value.DL_PROTO_READ_IDCARD_WRITE_SMSC, buf2);
			btService.write(sendBuf);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		// Up to 41 polls, about 8.2 seconds; the reply status is read as in WriteIMSI.
		try{
			while (true) {
				Thread.currentThread().sleep(200);				
				if(smscResponse != null) break;
				else waitCount++;
				if(waitCount>40) break;
	         }
		}catch (InterruptedException e) {
		        	e.printStackTrace();
		}
		if(smscResponse == null) return 0;
		waitCount = 0;
		if(smscResponse != null && smscResponse[6] == 1) return 1;
		else return smscResponse[6];
	}
	
	/**
	 * 返回读卡器软件版本号
	 * 
	 * @return 返回软件版本号
	 * 
	 * @api
	 */
	public String getSoftVer() {
		return this.softVer;
	}
	
	/**
	 * 返回当前蓝牙中心硬件版本号
	 * 
	 * @return 返回硬件版本号
	 * 
	 * @api
	 */
	public String getHardVer() {
		return this.hardVer;
	}
	
	/**
	 * 返回蓝牙连接状况
	 * 
	 * @return is_bt_connect
	 * 
	 * @api
	 */
	public boolean getBtState() {
		return is_bt_connect;
	}
	
	public String getBtName() {
		if (btMac == null || bluetoothAdapter == null) return null;
		// getRemoteDevice throws on a malformed MAC, and getName returns null when the name cannot
		// be read.
		return bluetoothAdapter.getRemoteDevice(btMac).getName();
	}
	
	/**
	 * 读取联通老国标身份证内容
	 * 
	 * @return IDCardItem
	 * 
	 * @api
	 */
	public IdCardItem getIdcardInfo() {
		// Hands over the card stored by the last successful parse once; a second call returns null
		// until another card is parsed.
		if (idCard != null) {
			IdCardItem ret = idCard;
			idCard = null;
			return ret;
		} else 
			return null;
	}
	
	/**
	 * @api
	 * 读取电信卡内容
	 */
	public IdCardItemTelecom readIDCardS() {
		if (!is_bt_connect) {
			// Returns an item built with 3 when disconnected and with 2 when no card was parsed
			// within 16 polls, about 3.2 seconds, never null.
			return new IdCardItemTelecom(3);
		}
		
		waitCount = 0;
		telecomCard = null;
		byte[] sendBuf = BtReaderProto.FormatDownLinkData(Value.DL_PROTO_READ_IDCARD_ENCRYPT, null);
		btService.write(sendBuf);
		try{
			while (true) {
				Thread.currentThread().sleep(200);
				
				if(telecomCard != null) break;
				else waitCount++;
				
				if(waitCount>15) break;
	         }
		}catch (InterruptedException e) {
		        	e.printStackTrace();
		}
		waitCount = 0;
		
		IdCardItemTelecom ret = null;
		if (telecomCard != null) {
			ret = telecomCard;
		} else {
			ret = new IdCardItemTelecom(2);
		}
		
		return ret;
	}
	
	/**
	 * @api
	 * 更新版本信息到APP
	 */
	public int getVersionInfo() {
		// Without a link the last stored rssi is returned and nothing is sent.
		if (!is_bt_connect) {
			return this.rssi;
		}
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date curDate = new Date(System.currentTimeMillis());
		String timeStr = formatter.format(curDate);
		// The payload is the local time as 14 ASCII digits.
		byte sendBuf[] = BtReaderProto.FormatDownLinkData(Value.DL_PROTO_DEVICE_CHECK, timeStr.getBytes());
		btService.write(sendBuf);
		//阻塞一段时间，等待rssi get
		try {
			// No reply flag here: after a fixed 1.5 seconds the rssi is whatever
			// parseReaderVersion last stored.
			Thread.currentThread().sleep(1500);
		}catch (InterruptedException e) {
		        	e.printStackTrace();
		}
		return this.rssi;
	}
	

	/**
	 * @api
	 * 修改蓝牙DES密钥
	 */
	public boolean modifyDesKey(byte[] desKeys) {
		if (!is_bt_connect) {
			return false;
		}
		
		waitCount = 0;
		desKeyResult = 255;
		byte sendBuf[] = BtReaderProto.FormatDownLinkData(Value.DL_PROTO_MODIFY_DESKEY, desKeys);
		btService.write(sendBuf);
		//阻塞等待回应
		try {
			while (true) {
				Thread.currentThread().sleep(200);
				if (desKeyResult != 255) {
					break;
				} else {
					waitCount++;
				}
				
				// Up to 11 polls, about 2.2 seconds; a timeout leaves 255, which gives false.
				if (waitCount > 10) break;	
			}
		}catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if (desKeyResult == 0)
			return true;
		else
			return false;
	}
	
	/**
	 * @api
	 * 修改蓝牙MajorId
	 */
	public boolean modifyMajorId(byte[] majorIds) {
		if (!is_bt_connect) {
			return false;
		}
		
		waitCount = 0;
		// idResult is shared with modifyMinorId.
		idResult = 255;
		byte sendBuf[] = BtReaderProto.FormatDownLinkData(Value.DL_PROTO_MODIFY_MAJOR_ID, majorIds);
		btService.write(sendBuf);
		//阻塞等待回应
		try {
			while (true) {
				Thread.currentThread().sleep(200);
				if (idResult != 255) {
					break;
				} else {
					waitCount++;
				}
				
				if (waitCount > 10) break;	
			}
		}catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if (idResult == 0)
			return true;
		else
			return false;
	}
	
	/**
	 * @api
	 * 修改蓝牙MinorId
	 */
	public boolean modifyMinorId(byte[] minorIds) {
		if (!is_bt_connect) {
			return false;
		}
		
		waitCount = 0;
		idResult = 255;
		byte sendBuf[] = BtReaderProto.FormatDownLinkData(Value.DL_PROTO_MODIFY_MINOR_ID, minorIds);
		btService.write(sendBuf);
		//阻塞等待回应
		try {
			while (true) {
				Thread.currentThread().sleep(200);
				if (idResult != 255) {
					break;
				} else {
					waitCount++;
				}
				
				if (waitCount > 10) break;	
			}
		}catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if (idResult == 0)
			return true;
		else
			return false;
	}
	
	/**
	 * @api
	 * 获取当前的蓝牙id
	 */
	public boolean getMajorMinorId() {
		if (!is_bt_connect) {
			return false;
		}
		
		waitCount = 0;
		// setMajorMinorResult stores 0 when the reply arrives, so any reply ends this wait with
		// true.
		majorMinorResult = 255;
		byte sendBuf[] = BtReaderProto.FormatDownLinkData(Value.DL_PROTO_GET_MAJOR_ID, null);
		btService.write(sendBuf);
		//阻塞等待回应
		try {
			while (true) {
				Thread.currentThread().sleep(200);
				if (majorMinorResult != 255) {
					break;
				} else {
					waitCount++;
				}
				
				if (waitCount > 10) break;	
			}
		}catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if (majorMinorResult == 0)
			return true;
		else
			return false;
	}
	
	/**
	 * @api
	 * 获取随机数
	 */
	public byte[] getRandomData() {
		if (!is_bt_connect) {
			return null;
		}
		
		waitCount = 0;
		randomData = null;
		randomResult = 255;
		byte sendBuf[] = BtReaderProto.FormatDownLinkData(Value.DL_PROTO_GET_RANDOM, null);
		btService.write(sendBuf);
		//阻塞等待回应
		try {
			while (true) {
				Thread.currentThread().sleep(200);
				if (randomResult != 255) {
					break;
				} else {
					waitCount++;
				}
				
				if (waitCount > 10) break;	
			}
		}catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Null when nothing filled randomData before the wait ended.
		return randomData;
	}
	
	/**
	 * @api
	 * 获得majorId
	 */
	public int getMajorId() {
		return majorId;
	}
	
	/**
	 * @api
	 * 获得minorId
	 */
	public int getMinorId() {
		return minorId;
	}
	
	
	/**
	 * 获得连接的蓝牙mac地址
	 * 
	 * @api
	 */
	public String getBtMac() {
		return btMac;
	}
	
	/**
	 * 获得厂商名字
	 * 
	 * @api
	 */
	public String getFactoryName() {
		return "Acme";
	}
	
	/**
	 * @api
	 * 连接开启操作
	 */
	public boolean ckeckConnectState() {

		if (!is_bt_connect) {
			return false;
		}
		
		connectCheckResult = 255;
		waitCount = 0;
		
		byte sendBuf[] = new byte[1];
		// The check uses BtUnicomProto framing with the one-byte payload 0x53.
		sendBuf[0] = 0x53;
		sendBuf = BtUnicomProto.FormatDownLinkData(Value.UNICOM_PROTO_DEVICE_CHECK, sendBuf);
		btService.write(sendBuf);
		//阻塞等待回应
		try {
			while (true) {
				// Polls every 100 ms, at most 16 times, about 1.6 seconds.
				Thread.currentThread().sleep(100);
				if (connectCheckResult != 255) {
					break;
				} else {
					waitCount++;
				}
				
				if (waitCount > 15) break;	
			}
		}catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if (connectCheckResult == 0)
			return true;
		else
			return false;
	}
	
	
	/**
	 * 读取联通身份证信息
	 * 
	 * @api
	 */
	public IdCardItem readIDCard() {

		// Read id card
		isUnicomRead = true;
		if (!is_bt_connect) {
			IdCardItem ret = new IdCardItem(3);
			isUnicomRead=false;
			return ret;
		}
		
		// A failed check returns an item built with 2, the same as a read that runs out of time.
		boolean getCheckStateResult=this.ckeckConnectState();
		if(!getCheckStateResult){
			Log.i("check_woshou","wo shou shi bai");
			isUnicomRead=false;
			return new IdCardItem(2);
		}
		
		waitCount = 0;
		// Cleared so only a card parsed after this request ends the wait.
		idCard = null;
		byte[] sendBuf = BtUnicomProto.FormatDownLinkData(Value.UNICOM_PROTO_READ_IDCARD, null);
		btService.write(sendBuf);
		try{
			while (true) {
				Thread.currentThread().sleep(200);
				
				if(idCard != null) break;
				else waitCount++;
				
				// Up to 51 polls, about 10.2 seconds; setWaitCount can push the end back.
				if(waitCount>50) break;
	         }
		}catch (InterruptedException e) {
		        	e.printStackTrace();
		}
		waitCount = 0;
		isUnicomRead=false;
		IdCardItem ret = null;
		if (idCard != null) {
			// idCard stays set after this returns, so getIdcardInfo can hand the same card out
			// once more.
			ret = idCard;
		} else {
			ret = new IdCardItem(2);
		}
		
		return ret;
	}
	
	/**
	 * 调试日志，当前不输出
	 */
	static void log(BtReaderClient client, String msg) {
		boolean debug = client.enabled;
	}
	
	/**
	 * 蓝牙连接状态变化处理
	 */
	static void onBtStateChange(BtReaderClient client, boolean connected) {
		// Only real transitions notify; the callback runs before the flag changes, so during it
		// is_bt_connect still holds the old value.
		if (is_bt_connect != connected) {
			if (clientCallback != null) {
				clientCallback.onBtState(connected);
			}
			is_bt_connect = connected;
			log(client, "onBtStateChange is_connect=" + connected);
		}
	}
	
	/**
	 * 解析读卡器返回的版本信息和rssi
	 */
	static void parseReaderVersion(BtReaderClient client, byte[] recvBuf) {
		// From byte 6: a length byte and an info block that is skipped, a length and the software
		// version, a length and the hardware version, then the rssi byte; with lengths 2, 3 and 1
		// the software version sits at 10 to 12, the hardware version at 14 and rssi at 15.
		int infoLen = recvBuf[6] & 0xff;
		if (infoLen != 0) {
			byte[] buf = new byte[infoLen];
			for (int k = 0; k < infoLen; k++) {
				buf[k] = recvBuf[k + 7];
			}
		}
		int softLen = recvBuf[infoLen + 7] & 0xff;
		if (softLen != 0) {
			byte[] buf = new byte[softLen];
			for (int k = 0; k < softLen; k++) {
				buf[k] = recvBuf[infoLen + 8 + k];
			}
			// Each version keeps its previous value when its length byte is 0.
			client.softVer = BtReaderProto.bytesToASCString(buf);
		}
		int hardLen = recvBuf[softLen + infoLen + 8] & 0xff;
		if (hardLen != 0) {
			byte[] buf = new byte[hardLen];
			for (int k = 0; k < hardLen; k++) {
				buf[k] = recvBuf[infoLen + softLen + 9 + k];
			}
			client.hardVer = BtReaderProto.bytesToASCString(buf);
		}
		client.rssi = recvBuf[infoLen + softLen + 9 + hardLen] & 0xff;
		log(client, "getReaderVersion mSoftVer=" + client.softVer + "  mHardVer=" + client.hardVer
				+ "  rssi=" + client.rssi);
	}
	
	/**
	 * 解析身份证数据，telecom为true时按电信卡格式解析
	 */
	static void formatIdcardInfo(BtReaderClient client, byte[] recvBuf, boolean telecom) {
		// The length is big-endian in bytes 4 and 5; frames under 1280 are left unparsed.
		int len = ((recvBuf[4] & 0xff) << 8) + (recvBuf[5] & 0xff);
		if (len >= 1280) {
			log(client, "BT formatIdcardInfo len = " + len);
			// A valid telecom item is stored without the callback; a valid plain item is stored
			// and also passed to clientCallback.
			if (telecom) {
				IdCardItemTelecom telecomItem = new IdCardItemTelecom(recvBuf);
				if (telecomItem.is_valid) {
					log(client, "BT formatIdcardInfo valid");
					client.telecomCard = telecomItem;
					return;
				}
			} else {
				IdCardItem item = new IdCardItem(recvBuf);
				if (item.is_valid) {
					log(client, "BT formatIdcardInfo valid");
					client.idCard = item;
					if (clientCallback != null) {
						clientCallback.onIddataHandle(item);
					}
				}
			}
		}
	}
	
	/**
	 * 获取majorId/minorId的应答已收到
	 */
	static void setMajorMinorResult(BtReaderClient client, int result) {
		// The value stored is always 0, so any reply ends getMajorMinorId's wait with success.
		client.majorMinorResult = 0;
	}
	
	/**
	 * 获取随机数的应答已收到
	 */
	static void setRandomResult(BtReaderClient client, int result) {
		// Storing 0 ends getRandomData's wait.
		client.randomResult = 0;
	}
	
	/**
	 * 解析联通协议返回的身份证数据
	 */
	static void formatUnicomIdcardInfo(BtReaderClient client, byte[] recvBuf, boolean telecom) {
		// Here the length is little-endian in bytes 9 and 10, and at least 1296 is needed before
		// an item is built.
		int len = ((recvBuf[10] & 0xff) << 8) + (recvBuf[9] & 0xff);
		IdCardItem item;
		if (len >= 1296 && (item = new IdCardItem(recvBuf)).is_valid) {
			client.idCard = item;
			if (clientCallback != null) {
				clientCallback.onIddataHandle(item);
			}
		}
	}
	
	/**
	 * 将等待计数设为5
	 */
	static void setWaitCount(BtReaderClient client, int count) {
		// Resets the shared counter to 5, so a wait in progress gets more polls: readIDCard at
		// count 40 drops back to 5 and may poll 46 more times.
		client.waitCount = 5;
	}
}
