/*
 * Walks one ID-card read through the library on Robolectric's shadow Bluetooth, with ReaderStandIn
 * answering. The reader listens with a card already laid. connectBt is tried first and is refused.
 * The link is then made again with start() and BT's own connect, and the card is read in plain and
 * 3DES form, followed by rssi and versions. The order listen, start, connect, wait must hold,
 * because every later read needs a live link.
 */
package com.brisara.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.brisara.bluetooth.BT;
import com.brisara.client.BtReaderClient;
import com.brisara.client.IClientCallBack;
import com.brisara.client.IdCardItem;
import com.brisara.client.IdCardItemTelecom;
import com.brisara.reader.ReaderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * An app reading an ID card with the library, the reader stand-in of stubs/ answering.
 * Run: mvn -q test -Dtest=ReadIdCardExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadIdCardExample {

	@Test
	public void readIdCard() throws Exception {
		Looper.prepare();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);  // the user switches Bluetooth on
		String mac = "00:11:22:33:44:55";
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		// The rssi of 70 is the number that getVersionInfo prints below.
		ReaderStandIn reader = new ReaderStandIn("S1.2", "H3.4", 70, "89860012345678901234");
		// No client is connected yet, so layCard only stores the card here and pushes nothing.
		reader.layCard(new byte[1024], "李四", "2", "03", "19910203", "上海市黄浦区二号", "310101199102030022",
				"上海市公安局", "20150101", "20350101");
		reader.listen(device);

		BtReaderClient client = new BtReaderClient(RuntimeEnvironment.getApplication());
		client.setCallBack(new IClientCallBack() {
			public void onBtState(boolean connected) { System.out.println("link " + (connected ? "up" : "down")); }
			public void onIddataHandle(IdCardItem item) { System.out.println("card pushed: " + item.id_num); }
		});
		System.out.println("connectBt: " + client.connectBt(mac) + ", toast: " + ShadowToast.getTextOfLatestToast());

		// behind the device check
		reader.listen(device);
		// The earlier socket served the refused connection, so the reader must listen again before
		// this second link is made.
		client.start();
		BT.getInstance().connect(device);
		while (!client.getBtState()) Thread.sleep(50);

		// Name, address and office come back padded to their field widths, which is why the name
		// is trimmed.
		IdCardItem card = client.readIDCard();
		System.out.println("name " + card.name.trim() + ", sex " + card.getSexStr(card.sex_code)
				+ ", nation " + card.getNationStr(card.nation_code) + ", id " + card.id_num
				+ ", photo " + card.picBitmap.getWidth() + "x" + card.picBitmap.getHeight());
		IdCardItemTelecom telecom = client.readIDCardS();
		System.out.println("encrypted read valid " + telecom.is_valid + ", baseInfo " + telecom.baseInfo.length() + " hex digits");
		System.out.println("rssi " + client.getVersionInfo() + ", soft " + client.getSoftVer() + ", hard " + client.getHardVer());

		// stop closes the socket, and the loop below waits until getBtState reports the link down.
		client.stop();
		while (client.getBtState()) Thread.sleep(50);
	}
}
