/*
 * Keeps one shared Bluetooth SPP link to the reader and cuts its byte stream into frames. connect
 * opens the socket on its own thread, which reads until the link ends and then calls stop unless
 * the socket was replaced. Each state change goes to the Handler as MESSAGE_STATE_CHANGE and to
 * the callback. Each complete AA 55 or 5A A5 frame goes to onDataHandle or onDataHandle_Unicom.
 * rcvBuf, rcvLen and headReceived are guarded by this object's lock, which the reading thread,
 * rcvTimeHandle and stop all take.
 */
package com.brisara.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.brisara.client.Value;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * 与读卡器的蓝牙串口(SPP)连接：连接、发送，按帧头和长度把收到的数据组成帧
 */
public class BT {
	
	/**
	 * 连接状态及收到的帧的回调
	 */
	public interface IBtCallback {
		void onState(boolean isConnect);
		void onDataHandle(byte[] data);
		void onDataHandle_Unicom(byte[] data);
		void onRcvHead();
	}
	
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	// 连接状态，BtReaderHandler 按此处理
	private static final int STATE_NONE = 0;
	private static final int STATE_CONNECTING = 2;
	private static final int STATE_CONNECTED = 3;
	// 半帧超过此时间没有新数据则丢弃
	private static final long RCV_TIMEOUT_MS = 1000;
	
	private static BT instance = null;
	
	private Context context = null;
	private volatile Handler handler = null;
	private volatile IBtCallback callback = null;
	private volatile BluetoothSocket socket = null;
	private volatile int state = STATE_NONE;
	
	private byte[] rcvBuf = new byte[2048];
	private int rcvLen = 0;
	private boolean headReceived = false;
	private long lastRcvTime = 0;
	
	public static synchronized BT getInstance() {
		if (instance == null) {
			instance = new BT();
		}
		return instance;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public void setCallBack(IBtCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * 在独立线程中连接设备，连接后接收数据直到连接断开
	 */
	public void connect(final BluetoothDevice device) {
		new Thread() {
			@Override
			public void run() {
				BluetoothSocket s = null;
				try {
					setState(STATE_CONNECTING);
					s = device.createRfcommSocketToServiceRecord(SPP_UUID);
					// The socket is stored before connect() so that stop() on another thread can
					// close one that is still connecting.
					socket = s;
					s.connect();
					setState(STATE_CONNECTED);
					InputStream in = s.getInputStream();
					byte[] buf = new byte[1024];
					int n;
					// The loop ends when read returns -1 or throws after the socket is closed.
					while ((n = in.read(buf)) > 0) {
						receive(buf, n);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// 未被stop或新的连接取代时，关闭本连接
				if (socket == s) {
					stop();
				}
			}
		}.start();
	}
	
	/**
	 * 已连接时发送数据
	 */
	public void write(byte[] data) {
		BluetoothSocket s = socket;
		// Writes made while connecting or after stop are dropped without error.
		if (s == null || state != STATE_CONNECTED) return;
		try {
			s.getOutputStream().write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 关闭连接
	 */
	public void stop() {
		BluetoothSocket s = socket;
		// The field is nulled first so the reading thread sees socket != s and does not run stop a
		// second time.
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		synchronized (this) {
			rcvLen = 0;
			headReceived = false;
		}
		setState(STATE_NONE);
	}
	
	/**
	 * 定时调用：半帧超时未收齐则丢弃，下一帧头重新开始
	 */
	public synchronized void rcvTimeHandle() {
		if (rcvLen > 0 && System.currentTimeMillis() - lastRcvTime > RCV_TIMEOUT_MS) {
			rcvLen = 0;
			headReceived = false;
		}
	}
	
	private void setState(int newState) {
		if (state == newState) return;
		state = newState;
		Handler h = handler;
		if (h != null) {
			// arg1 carries the raw state value, 0, 2 or 3.
			h.obtainMessage(Value.MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
		}
		IBtCallback cb = callback;
		if (cb != null) {
			cb.onState(newState == STATE_CONNECTED);
		}
	}
	
	/**
	 * Runs on the reading thread, and frame callbacks run while this lock is held, so
	 * rcvTimeHandle and stop's buffer reset wait for them. The buffer grows to the exact size
	 * needed, for example 2040 buffered bytes plus a 20-byte read give 2060, and it never shrinks.
	 */
	private synchronized void receive(byte[] data, int n) {
		if (rcvLen + n > rcvBuf.length) {
			rcvBuf = Arrays.copyOf(rcvBuf, rcvLen + n);
		}
		System.arraycopy(data, 0, rcvBuf, rcvLen, n);
		rcvLen += n;
		lastRcvTime = System.currentTimeMillis();
		
		while (true) {
			// 丢弃帧头之前的字节
			int start = 0;
			while (start < rcvLen && !isHeadAt(start)) start++;
			drop(start);
			// A single byte left over can be the start of a head split across two reads, so it is
			// kept.
			if (rcvLen < 2) return;
			
			IBtCallback cb = callback;
			if (!headReceived) {
				headReceived = true;
				if (cb != null) cb.onRcvHead();
			}
			// AA 55: 长度在4-5(大端)，数据自6起；5A A5: 长度在9-10(小端)，自13起
			boolean unicom = rcvBuf[0] == (byte) 0x5A;
			int headLen = unicom ? 13 : 6;
			if (rcvLen < headLen) return;
			// Example: AA 55 02 57 00 04 gives 6 + 4 = 10 bytes. A 5A A5 head with bytes 9 and 10
			// equal to 02 00 gives 13 + 2 = 15.
			int total = unicom
					? headLen + ((rcvBuf[9] & 0xff) | ((rcvBuf[10] & 0xff) << 8))
					: headLen + (((rcvBuf[4] & 0xff) << 8) | (rcvBuf[5] & 0xff));
			if (rcvLen < total) return;
			
			byte[] frame = Arrays.copyOf(rcvBuf, total);
			drop(total);
			headReceived = false;
			if (cb != null) {
				if (unicom) cb.onDataHandle_Unicom(frame);
				else cb.onDataHandle(frame);
			}
		}
	}
	
	/**
	 * i处是否帧头(AA 55 或 5A A5)，末字节可能是帧头的开始
	 */
	private boolean isHeadAt(int i) {
		boolean last = i + 1 == rcvLen;
		return (rcvBuf[i] == (byte) 0xAA && (last || rcvBuf[i + 1] == (byte) 0x55))
				|| (rcvBuf[i] == (byte) 0x5A && (last || rcvBuf[i + 1] == (byte) 0xA5));
	}
	
	private void drop(int n) {
		System.arraycopy(rcvBuf, n, rcvBuf, 0, rcvLen - n);
		rcvLen -= n;
	}
}
