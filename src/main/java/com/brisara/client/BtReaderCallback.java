package com.brisara.client;

import com.brisara.bluetooth.BT;

final class BtReaderCallback implements BT.IBtCallback {
	
	private BtReaderClient sc;
	
	BtReaderCallback(BtReaderClient sc) {
		this.sc = sc;
	}

	@Override
	public final void onState(boolean isConnect) {// 连接状态改变
					
	}

	@Override
	public final void onDataHandle(byte[] data) {
		// 处理 返回的数据
		
		BtReaderClient.log(sc, "BT RCV CMD = "+data[3]);
		
		switch (data[3]) {
		case Value.DL_PROTO_DEVICE_CHECK:
			BtReaderClient.parseReaderVersion(sc, data);
			break;
		case Value.DL_PROTO_READ_IDCARD:
			BtReaderClient.formatIdcardInfo(sc, data,false);
			break;
		case Value.DL_PROTO_READ_IDCARD_READ_ICCID:
			sc.Resultkaika=BtReaderProto.bytesToHexString(data);			
			break;				
		case Value.UL_PROTO_IDCARD_UPLOAD: {
			BtReaderClient.formatIdcardInfo(sc, data,false);
			break;
		}
		case Value.DL_PROTO_READ_IDCARD_ENCRYPT: {
			BtReaderClient.formatIdcardInfo(sc, data,true);
			break;
		}
		case Value.DL_PROTO_READ_IDCARD_ISKAER:
		{
			byte[] resultotp=new byte[8];
			System.arraycopy(data, 6,resultotp, 0, 8);
			sc.lastResponse=BtReaderProto.bytesToASCString(resultotp);	
		}
			break;
		case Value.DL_PROTO_READ_IDCARD_READ_IMSI:
			sc.imsiResponse=data;			
			break;
		case Value.DL_PROTO_READ_IDCARD_WRITE_IMSI:
			sc.writeImsiResponse=data;			
			break;
		case Value.DL_PROTO_READ_IDCARD_WRITE_SMSC:
			sc.smscResponse=data;			
			break;
		case Value.DL_PROTO_MODIFY_DESKEY:
			sc.desKeyResult = data[6];
			break;
		case Value.DL_PROTO_MODIFY_MAJOR_ID:
		case Value.DL_PROTO_MODIFY_MINOR_ID:
			sc.idResult = data[6];
			break;
		case Value.DL_PROTO_GET_MAJOR_ID:
			int nMajorId = (data[6] << 8) + (data[7] & 0xFF) & 0xFFFF;
			int nMinorId = (data[8] << 8) + (data[9] & 0xFF) & 0xFFFF;
			sc.majorId = nMajorId;
			sc.minorId = nMinorId;
			BtReaderClient.setMajorMinorResult(sc, 0);
			break;
		case Value.DL_PROTO_GET_RANDOM:
			int random_data_len = ((data[4] & 0xFF) << 8) + (data[5] & 0xFF);
			if (random_data_len > data.length - 6) {
				BtReaderClient.log(sc, "GET_RANDOM frame length mismatch");
				break;
			}
			sc.randomData = new byte[random_data_len];
			System.arraycopy(data, 6, sc.randomData, 0, random_data_len);
			BtReaderClient.setRandomResult(sc, 0);
			break;
		}
	}
	
	@Override
	public final void onDataHandle_Unicom(byte[] data) {
		//处理返回的数据
		BtReaderClient.log(sc, "BT RCV CMD = "+data[13]);		
		switch(data[13]){
		case Value.UNICOM_PROTO_DEVICE_CHECK:			
			byte result = data[14];
			if (result == 0x00){
				BtReaderClient.log(sc, "DEVICE check succ!");
				sc.connectCheckResult=result;
			}else{
				BtReaderClient.log(sc, "DEVICE check fail!");
			}
			break;
			
		case Value.UNICOM_PROTO_READ_IDCARD:
			BtReaderClient.formatUnicomIdcardInfo(sc, data,true);
			break;
		}
	}
	
	@Override
	public final void onRcvHead() {
		if (sc.waitCount != 0) {
			BtReaderClient.setWaitCount(sc, 5);
		}
	}
	
}
