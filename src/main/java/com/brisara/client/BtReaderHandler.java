/*
 * Runs on the supplied Looper and turns two message types into Bluetooth actions. A connect
 * request opens the device whose MAC is in client.btMac through client.btService. A state-change
 * message is reduced to connected or not connected and passed to the client. Other message codes
 * are ignored.
 */
package com.brisara.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class BtReaderHandler extends Handler {
	
	private BtReaderClient client;
	
	BtReaderHandler(BtReaderClient client, Looper looper) {
		super(looper);
		this.client = client;
	}

	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case Value.MESSAGE_CONNECT_BT:// 连接蓝牙设备				
			BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
			// Connects only when an adapter exists and is enabled, a MAC is set and no link is up.
			// Exceptions, such as from a malformed MAC, are logged and not rethrown.
			if(bta != null && bta.isEnabled() == true){
				if(client.btMac != null && BtReaderClient.is_bt_connect == false){
					try {
						BluetoothDevice device = bta.getRemoteDevice(client.btMac);
						client.btService.connect(device);						
					} catch (Exception e) {
						BtReaderClient.log(client, "MESSAGE_CONNECT_BT bt connect Exception!!!");
						e.printStackTrace();
					}
				}
			}
			break;
		case Value.MESSAGE_STATE_CHANGE:// 连接状态改变
			// If a newer state change is still queued on client.handler, this one is skipped, so
			// only the latest state reaches the client.
			if(client.handler.hasMessages(Value.MESSAGE_STATE_CHANGE)){
				break;// 还有更新的状态在队列中，以最新的为准
			}
			switch (msg.arg1) {
			case 0:// 未连接
				BtReaderClient.onBtStateChange(client, false);	
				break;
			case 1:// 正在监听
				BtReaderClient.onBtStateChange(client, false);	
				break;
			case 2:// 正在连接
				BtReaderClient.onBtStateChange(client, false);	
				break;
			// Only state 3 counts as connected; states 0–2 all report false.
			case 3:// 已连接
				BtReaderClient.onBtStateChange(client, true);	
				break;
			}
			break;
		}
	}	
	
}
