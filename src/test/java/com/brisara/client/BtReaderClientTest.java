/*
 * Tests BtReaderClient against ReaderStandIn, which answers over Robolectric's shadow Bluetooth
 * socket from the state it keeps. Most tests call linkUp first. They then lay a card or send raw
 * frames from the reader, and check the client's return values, filled fields, toasts and what the
 * reader stored. events records link booleans and pushed cards in arrival order, so a link that
 * comes up and drops reads as [true, false]. tearDown waits for the link to fall, which leaves the
 * shared BT instance idle for the next test.
 */
package com.brisara.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.brisara.bluetooth.BT;
import com.brisara.reader.ReaderStandIn;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BtReaderClientTest {

	private static final String MAC = "00:11:22:33:44:55";
	/**
	 * These are nine text fields in the order layCard pads them: name, sex, nation, birth date,
	 * address, id number, office, valid from and valid to.
	 */
	private static final String[] CARD = {"张三", "1", "01", "19800102", "北京市东城区一号", "110101198001020011",
			"北京市公安局", "20100101", "20300101"};

	private final List<Object> events = new CopyOnWriteArrayList<>();
	private final byte[] photo = new byte[1024];
	private ReaderStandIn reader;
	private BluetoothAdapter adapter;
	private BtReaderClient client;

	@Before
	public void setUp() {
		// Looper.prepare throws when the thread already has a Looper, so it runs only when there
		// is none.
		if (Looper.myLooper() == null) Looper.prepare();
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		for (int i = 0; i < photo.length; i++) photo[i] = (byte) i;
		reader = new ReaderStandIn("S1.2", "H3.4", 77, "89860012345678901234");
		client = new BtReaderClient(RuntimeEnvironment.getApplication());
		client.setCallBack(new IClientCallBack() {
			public void onBtState(boolean connected) { events.add(connected); }
			public void onIddataHandle(IdCardItem item) { events.add(item); }
		});
	}

	@After
	public void tearDown() throws Exception {
		client.stop();
		waitFor(() -> !client.getBtState());
	}

	/**
	 * It tries at most 100 times at 50 ms, about five seconds. The final assert then fails the
	 * test instead of letting it hang.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	/** The link made behind the device check: start() and BT's connect, as the example does. */
	private BluetoothDevice linkUp() throws Exception {
		BluetoothDevice device = adapter.getRemoteDevice(MAC);
		// listen must run before connect, because it prepares the shadow socket that the next
		// connect to this device receives.
		reader.listen(device);
		client.setBtMac(MAC);
		client.start();
		BT.getInstance().connect(device);
		waitFor(client::getBtState);
		return device;
	}

	@Test
	public void connectBtIsRefusedByTheDeviceCheck() throws Exception {
		reader.listen(adapter.getRemoteDevice(MAC));
		assertFalse(client.connectBt(MAC));
		// ReaderStandIn answers command 0x5B with a random int formatted as %08X, which is always
		// eight characters long, the length checked here.
		assertEquals(8, client.lastResponse.length());
		assertEquals("请使用Acme设备", ShadowToast.getTextOfLatestToast());
		// The link came up before the refusal, so the callback sees true and then false.
		waitFor(() -> events.size() == 2);
		assertEquals(List.of(true, false), events);
	}

	@Test
	public void connectBtFailsWithBluetoothOffOrNoMac() {
		assertFalse(client.connectBt(null));
		shadowOf(adapter).setEnabled(false);
		assertFalse(client.connectBt(MAC));
	}

	@Test
	public void startBroadcastsAndItsLoopDropsAPartFrame() throws Exception {
		BluetoothDevice device = linkUp();
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("com.brisara.client.GET_MAC", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// a head and a length with no payload: the loop drops it after a second
		reader.send(new byte[] {(byte) 0xAA, 0x55, 2, 0x30, 5, 0});
		// Two seconds outlasts BT's 1000 ms limit. The length bytes 05 00 ask for 1280 payload
		// bytes that never come. If the six bytes were kept, the 0x57 reply would be swallowed as
		// that payload.
		Thread.sleep(2000);
		assertTrue(client.getMajorMinorId());
		client.stop();
		waitFor(() -> !client.getBtState());
		assertFalse(client.running);
		// started again, the stopped client hears the link and its answers once more
		reader.listen(device);
		client.start();
		BT.getInstance().connect(device);
		waitFor(client::getBtState);
		assertTrue(client.getMajorMinorId());
	}

	@Test
	public void linkStateReachesTheCaller() throws Exception {
		BluetoothDevice device = linkUp();
		shadowOf(device).setName("Reader 7");
		assertEquals(MAC, client.getBtMac());
		assertEquals("Reader 7", client.getBtName());
		client.disconnectBt();
		waitFor(() -> events.size() == 2);
		assertEquals(List.of(true, false), events);
	}

	@Test
	public void readIDCardReadsTheUnicomFrames() throws Exception {
		linkUp();
		// The reader answers 5A A5 frames only for commands 0x01 and 0x04, and 0x04 carries the
		// card. Laying the card while linked also pushes a 0x30 frame.
		reader.layCard(photo, CARD);
		IdCardItem item = client.readIDCard();
		assertEquals(0, item.result_code);
		// Fields come back padded to their width, 15 for the name, hence the trim. birth_year is
		// the first four digits of 19800102.
		assertEquals("张三", item.name.trim());
		assertEquals("1", item.sex_code);
		assertEquals("01", item.nation_code);
		assertEquals("1980", item.birth_year);
		assertEquals("北京市东城区一号", item.address.trim());
		assertEquals("110101198001020011", item.id_num);
		assertEquals("北京市公安局", item.sign_office.trim());
		assertEquals("20100101", item.useful_s_date);
		assertEquals("20300101", item.useful_e_date);
		assertEquals(126, item.picBitmap.getHeight());
		assertEquals(0xFF050505, item.picBitmap.getPixel(5, 0));
	}

	@Test
	public void aCardPushedByTheReaderReachesTheCallbackOnce() throws Exception {
		linkUp();
		// an ID frame shorter than a card is ignored
		reader.send(BtReaderProto.FormatDownLinkData(Value.UL_PROTO_IDCARD_UPLOAD, new byte[300]));
		reader.layCard(photo, CARD);
		waitFor(() -> events.size() == 2);
		IdCardItem item = (IdCardItem) events.get(1);
		assertEquals("110101198001020011", item.id_num);
		assertSame(item, client.getIdcardInfo());
		// The pushed card is handed out only once, and a second call finds nothing.
		assertNull(client.getIdcardInfo());
	}

	@Test
	public void readIDCardSDecryptsTheCard() throws Exception {
		linkUp();
		// With no card laid, the reader leaves 0x59 unanswered and the read ends with code 2.
		assertEquals(2, client.readIDCardS().result_code);
		reader.layCard(photo, CARD);
		IdCardItemTelecom card = client.readIDCardS();
		assertTrue(card.is_valid);
		assertEquals("北京市公安局", card.sign_office.trim());
		assertEquals("2030", card.useful_e_date_year);
		assertEquals(102, card.picBitmap.getWidth());
		// baseInfo: the card's XML under 3DES with the frame's key, in hex
		byte[] rnd = reader.lastRandom;
		// The key is the 16 random bytes followed by their first 8, built the same way as
		// ReaderStandIn's key for the card text.
		byte[] key = new byte[24];
		System.arraycopy(rnd, 0, key, 0, 16);
		System.arraycopy(rnd, 0, key, 16, 8);
		byte[] enc = new byte[card.baseInfo.length() / 2];
		// Each pair of hex digits is one byte, so the bytes must fill whole 8-byte blocks for
		// NoPadding.
		for (int i = 0; i < enc.length; i++) enc[i] = (byte) Integer.parseInt(card.baseInfo.substring(2 * i, 2 * i + 2), 16);
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
		String xml = new String(cipher.doFinal(enc), StandardCharsets.UTF_8).replace("\0", "");
		assertTrue(xml, xml.startsWith("<name>张三"));
		assertTrue(xml, xml.contains("<idNum>110101198001020011</idNum>"));
		assertTrue(xml, xml.endsWith("<birthDay>02</birthDay>"));
	}

	@Test
	public void readICCIDReturnsTheReplyFrameInHex() throws Exception {
		linkUp();
		// The expected hex is head AA 55, type 02, command 52, length 00 14 = 20, then the 20
		// ICCID digits as ASCII.
		assertEquals("AA5502520014" + "3839383630303132333435363738393031323334", client.readICCID());
	}

	@Test
	public void writtenImsiReadsBackAndSmscIsWritten() throws Exception {
		linkUp();
		byte[] imsi1 = "460011234567890".getBytes(StandardCharsets.US_ASCII);
		byte[] imsi2 = "460039876543210".getBytes(StandardCharsets.US_ASCII);
		assertEquals(1, client.WriteIMSI(imsi1, imsi2));
		byte[] count = new byte[1], ascii = new byte[18], len = new byte[1], ascii2 = new byte[18], len2 = new byte[1];
		// ReaderStandIn answers 0x61 with 1, the stored byte count divided by 9, and the bytes
		// that WriteIMSI stored.
		assertEquals(1, client.ReadIMSI((byte) 1, count, ascii, len, ascii2, len2));
		assertEquals("809460011234567890", new String(ascii, StandardCharsets.US_ASCII));
		assertEquals("809460039876543210", new String(ascii2, StandardCharsets.US_ASCII));
		assertEquals(15, len2[0]);
		assertEquals(1, client.WriteSMSC("13800100500", (byte) 1));
		// an unanswered write times out; the next call still waits its whole time for a late answer
		reader.silent = true;
		assertEquals(0, client.WriteIMSI(imsi1, null));
		byte[] late = BtReaderProto.FormatDownLinkData(Value.DL_PROTO_READ_IDCARD_READ_ICCID, new byte[] {0x38});
		Executors.newSingleThreadScheduledExecutor().schedule(() -> reader.send(late), 1, TimeUnit.SECONDS);
		// The late frame has length 00 01 and the single byte 38, so the expected hex is its six
		// head bytes followed by 38.
		assertEquals("AA550252000138", client.readICCID());
	}

	@Test
	public void getVersionInfoReturnsRssiAndVersions() throws Exception {
		linkUp();
		// 77 is the last byte of the 0x10 reply, after the length-prefixed clock and the soft and
		// hard versions.
		assertEquals(77, client.getVersionInfo());
		assertEquals("S1.2", client.getSoftVer());
		assertEquals("H3.4", client.getHardVer());
	}

	@Test
	public void readerIdsAndKeysAreWrittenAndReadBack() throws Exception {
		linkUp();
		assertTrue(client.modifyDesKey(new byte[24]));
		assertTrue(client.modifyMajorId(new byte[] {0x12, 0x34}));
		assertTrue(client.modifyMinorId(new byte[] {(byte) 0x86, 0x78}));
		assertTrue(client.getMajorMinorId());
		assertEquals(0x1234, client.getMajorId());
		// 0x86 has its top bit set, yet 0x8678 is expected, so the id is read as unsigned.
		assertEquals(0x8678, client.getMinorId());
		byte[] random = client.getRandomData();
		assertEquals(8, random.length);
		// Each byte maps to one ISO-8859-1 char, so two equal 8-byte draws would have a 1 in 2^64
		// chance.
		assertNotEquals(new String(random, StandardCharsets.ISO_8859_1),
				new String(client.getRandomData(), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void changeBtTimeSendsTheInterval() throws Exception {
		linkUp();
		client.changeBtTime((byte) 0x2C, (byte) 0x01);
		// 0x65 gets no reply, so the test polls the data the reader stored instead.
		waitFor(() -> reader.readInterval != null);
		assertArrayEquals(new byte[] {2, 0x2C, 1}, reader.readInterval);
	}

	@Test
	public void framesSplitOverReadsOrSharingOneAreJoined() throws Exception {
		linkUp();
		byte[] ids = BtReaderProto.FormatDownLinkData(Value.DL_PROTO_GET_MAJOR_ID, new byte[] {0x01, 0x02, 0x03, 0x04});
		// 00 13 is junk before the head. BT drops it and holds AA 55 02 until the rest arrives 200
		// ms later.
		byte[] junkAndHead = {0x00, 0x13, ids[0], ids[1], ids[2]};
		reader.send(junkAndHead);
		Thread.sleep(200);
		reader.send(java.util.Arrays.copyOfRange(ids, 3, ids.length));
		waitFor(() -> client.getMajorId() == 0x0102 && client.getMinorId() == 0x0304);

		byte[] random = BtReaderProto.FormatDownLinkData(Value.DL_PROTO_GET_RANDOM, new byte[] {9, 8, 7});
		byte[] ids2 = BtReaderProto.FormatDownLinkData(Value.DL_PROTO_GET_MAJOR_ID, new byte[] {0, 5, 0, 6});
		byte[] both = new byte[random.length + ids2.length];
		System.arraycopy(random, 0, both, 0, random.length);
		System.arraycopy(ids2, 0, both, random.length, ids2.length);
		// Both frames in this single write must be handled, because BT keeps looping until less
		// than a frame is left.
		reader.send(both);
		waitFor(() -> client.getMinorId() == 6);
		assertArrayEquals(new byte[] {9, 8, 7}, client.randomData);
	}

	@Test
	public void callsWithoutALinkAnswerNotConnected() {
		// Without a link each call fails at once with its own not-connected value: -2, result code
		// 3, false, null or an empty string.
		assertEquals(-2, client.ReadIMSI((byte) 0, new byte[1], new byte[18], new byte[1], new byte[18], new byte[1]));
		assertEquals(-2, client.WriteIMSI("460011234567890".getBytes(), null));
		assertEquals(-2, client.WriteSMSC("13800100500", (byte) 1));
		assertEquals(3, client.readIDCard().result_code);
		assertEquals(3, client.readIDCardS().result_code);
		assertFalse(client.ckeckConnectState());
		assertFalse(client.modifyMajorId(new byte[2]));
		assertNull(client.getRandomData());
		assertEquals("", client.readICCID());
		client.changeBtTime((byte) 1, (byte) 0);
		assertEquals("蓝牙未连接", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cardFieldCodesNameSexAndNation() {
		IdCardItem item = new IdCardItem(0);
		assertEquals("男", item.getSexStr("1"));
		assertEquals("女", item.getSexStr("2"));
		assertEquals("未知", item.getSexStr("0"));
		assertEquals("未说明", item.getSexStr("9"));
		assertEquals("汉", item.getNationStr("01"));
		assertEquals("基诺", item.getNationStr("56"));
		assertEquals("Acme", client.getFactoryName());
	}
}
