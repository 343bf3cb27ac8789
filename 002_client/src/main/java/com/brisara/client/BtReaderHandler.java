package com.brisara.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class BtReaderHandler extends Handler {
	
	private BtReaderClient sc;
	
	BtReaderHandler(BtReaderClient sc, Looper looper) {
		super(looper);
		this.sc = sc;
	}

	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case Value.MESSAGE_CONNECT_BT:// 连接蓝牙设备				
			BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
			if(bta != null && bta.isEnabled() == true){
				if(sc.btAddress != null && BtReaderClient.is_bt_connect == false){
					try {
						BluetoothDevice device = bta.getRemoteDevice(sc.btAddress);
						sc.btUtil.connect(device);						
					} catch (Exception e) {
						sc.log("MESSAGE_CONNECT_BT bt connect Exception!!!");
						e.printStackTrace();
					}
				}
			}
			break;
		case Value.MESSAGE_STATE_CHANGE:// 连接状态改变
			if(sc.handler.hasMessages(Value.MESSAGE_STATE_CHANGE)){
				sc.handler.removeMessages(Value.MESSAGE_STATE_CHANGE);
			}
			switch (msg.arg1) {
			case 0:// 未连接
				sc.onConnectStateChanged(false);	
				break;
			case 1:// 正在监听
				sc.onConnectStateChanged(false);	
				break;
			case 2:// 正在连接
				sc.onConnectStateChanged(false);	
				break;
			case 3:// 已连接
				sc.onConnectStateChanged(true);	
				break;
			}
			break;
		}
	}	
	
}
