/*
 * Routes each frame received from the Bluetooth reader to the client. The frame's command byte
 * picks a handler, which either calls a static BtReaderClient helper or stores the payload in a
 * client field for a waiting caller to read. Older-protocol frames carry the command at index 3
 * and the payload from index 6. Unicom frames carry the command at index 13 and the result at 14.
 * When a frame header arrives, onRcvHead refreshes the client's wait counter.
 */
package com.brisara.client;

import com.brisara.bluetooth.BT;

final class BtReaderCallback implements BT.IBtCallback {
	
	private BtReaderClient client;
	
	BtReaderCallback(BtReaderClient client) {
		this.client = client;
	}

	@Override
	public final void onState(boolean isConnect) {// 连接状态改变
					
	}

	@Override
	public final void onDataHandle(byte[] data) {
		// 处理 返回的数据
		
		BtReaderClient.log(client, "BT RCV CMD = "+data[3]);
		
		// Command bytes that match no case are ignored, so no client field changes.
		switch (data[3]) {
		case Value.DL_PROTO_DEVICE_CHECK:
			BtReaderClient.parseReaderVersion(client, data);
			break;
		case Value.DL_PROTO_READ_IDCARD:
			BtReaderClient.formatIdcardInfo(client, data,false);
			break;
		case Value.DL_PROTO_READ_IDCARD_READ_ICCID:
			client.Resultkaika=BtReaderProto.bytesToHexString(data);			
			break;				
		case Value.UL_PROTO_IDCARD_UPLOAD: {
			BtReaderClient.formatIdcardInfo(client, data,false);
			break;
		}
		case Value.DL_PROTO_READ_IDCARD_ENCRYPT: {
			BtReaderClient.formatIdcardInfo(client, data,true);
			break;
		}
		case Value.DL_PROTO_READ_IDCARD_ISKAER:
		{
			// The reply is eight ASCII bytes starting at offset 6, decoded into
			// client.lastResponse.
			byte[] resultotp=new byte[8];
			System.arraycopy(data, 6,resultotp, 0, 8);
			client.lastResponse=BtReaderProto.bytesToASCString(resultotp);	
		}
			break;
		case Value.DL_PROTO_READ_IDCARD_READ_IMSI:
			client.imsiResponse=data;			
			break;
		case Value.DL_PROTO_READ_IDCARD_WRITE_IMSI:
			client.writeImsiResponse=data;			
			break;
		case Value.DL_PROTO_READ_IDCARD_WRITE_SMSC:
			client.smscResponse=data;			
			break;
		case Value.DL_PROTO_MODIFY_DESKEY:
			client.desKeyResult = data[6];
			break;
		case Value.DL_PROTO_MODIFY_MAJOR_ID:
		case Value.DL_PROTO_MODIFY_MINOR_ID:
			client.idResult = data[6];
			break;
		case Value.DL_PROTO_GET_MAJOR_ID:
			// This is a big-endian 16-bit value; the trailing & 0xFFFF undoes the sign extension
			// of data[6]. Example: 0xFF,0x02 gives -256+2 = -254, which is 0xFF02 = 65282 after
			// masking.
			int nMajorId = (data[6] << 8) + (data[7] & 0xFF) & 0xFFFF;
			int nMinorId = (data[8] << 8) + (data[9] & 0xFF) & 0xFFFF;
			client.majorId = nMajorId;
			client.minorId = nMinorId;
			BtReaderClient.setMajorMinorResult(client, 0);
			break;
		case Value.DL_PROTO_GET_RANDOM:
			// The declared payload length is big-endian in bytes 4–5. If it exceeds the bytes
			// present after offset 6, the frame is dropped; randomData and the random result are
			// then left untouched, which avoids an out-of-bounds copy.
			int random_data_len = ((data[4] & 0xFF) << 8) + (data[5] & 0xFF);
			if (random_data_len > data.length - 6) {
				BtReaderClient.log(client, "GET_RANDOM frame length mismatch");
				break;
			}
			client.randomData = new byte[random_data_len];
			System.arraycopy(data, 6, client.randomData, 0, random_data_len);
			BtReaderClient.setRandomResult(client, 0);
			break;
		}
	}
	
	@Override
	public final void onDataHandle_Unicom(byte[] data) {
		//处理返回的数据
		BtReaderClient.log(client, "BT RCV CMD = "+data[13]);		
		// Unicom frames put the command byte at index 13.
		switch(data[13]){
		case Value.UNICOM_PROTO_DEVICE_CHECK:			
			byte result = data[14];
			// Only a zero result is written to connectCheckResult; a failure is logged and the
			// field keeps its previous value.
			if (result == 0x00){
				BtReaderClient.log(client, "DEVICE check succ!");
				client.connectCheckResult=result;
			}else{
				BtReaderClient.log(client, "DEVICE check fail!");
			}
			break;
			
		case Value.UNICOM_PROTO_READ_IDCARD:
			BtReaderClient.formatUnicomIdcardInfo(client, data,true);
			break;
		}
	}
	
	@Override
	public final void onRcvHead() {
		// The counter is reset to 5 only while a wait is already running, so a stray header cannot
		// start one.
		if (client.waitCount != 0) {
			BtReaderClient.setWaitCount(client, 5);
		}
	}
	
}
