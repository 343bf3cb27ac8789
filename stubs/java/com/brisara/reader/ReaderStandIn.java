/*
 * Stand-in for the Bluetooth ID-card reader, a device that can't be had here.
 * It takes the shadow socket that BT connects (Robolectric hands out one socket for all devices),
 * reads the client's frames on one thread of its own and answers from the state it keeps:
 * the card laid on it, the IMSIs, keys and ids written to it, its versions, rssi and ICCID.
 */
package com.brisara.reader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.brisara.client.BtReaderProto;
import com.brisara.client.BtUnicomProto;
import com.brisara.client.DesEncrypted;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.shadows.ShadowBluetoothDevice;

public class ReaderStandIn {

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/** widths of the card's text fields: name, sex, nation, birth, address, id number, office, valid from, valid to */
	private static final int[] FIELD_WIDTHS = {15, 1, 2, 8, 35, 18, 15, 8, 8};

	private final String softVer;
	private final String hardVer;
	private final int rssi;
	private final String iccid;
	private final SecureRandom random = new SecureRandom();
	private final Queue<byte[]> outbox = new ConcurrentLinkedQueue<>();

	private volatile BluetoothSocket socket;
	private volatile byte[] cardText;
	private volatile byte[] photo;
	private byte[] clock = new byte[0];
	private byte[] imsi = new byte[0];
	private byte[] smsc;
	private byte[] desKey;
	private byte[] majorId = {0, 0};
	private byte[] minorId = {0, 0};
	/** the read interval last sent with 0x65 */
	public volatile byte[] readInterval;
	/** the random bytes of the last encrypted card read (0x59), from which its key is made */
	public volatile byte[] lastRandom;
	/** while set, the reader reads the client's frames and answers none, as one that has hung */
	public volatile boolean silent;

	public ReaderStandIn(String softVer, String hardVer, int rssi, String iccid) {
		this.softVer = softVer;
		this.hardVer = hardVer;
		this.rssi = rssi;
		this.iccid = iccid;
	}

	/** Takes a fresh shadow socket for the next connect to device and serves it until the client closes it. */
	public void listen(BluetoothDevice device) throws IOException {
		ShadowBluetoothDevice.reset();
		BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
		socket = s;
		Thread thread = new Thread(() -> serve(s));
		thread.setDaemon(true);
		thread.start();
	}

	/** Lays a card on the reader: its text fields in card order, and 1024 photo bytes. Pushes it (0x30) while a client is connected. */
	public void layCard(byte[] photo, String... fields) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < FIELD_WIDTHS.length; i++) {
			text.append(String.format("%-" + FIELD_WIDTHS[i] + "s", fields[i]));
		}
		this.cardText = Arrays.copyOf(String.format("%-128s", text).getBytes(StandardCharsets.UTF_16LE), 256);
		this.photo = photo;
		BluetoothSocket s = socket;
		if (s != null && s.isConnected()) {
			send(BtReaderProto.FormatDownLinkData((byte) 0x30, concat(new byte[23], cardText, photo)));
		}
	}

	/** Sends raw bytes to the client as they are. */
	public void send(byte[] raw) {
		outbox.add(raw);
	}

	private void serve(BluetoothSocket s) {
		PipedInputStream sink = shadowOf(s).getOutputStreamSink();
		OutputStream out = shadowOf(s).getInputStreamFeeder();
		try {
			while (!s.isConnected()) {
				if (socket != s) return;
				Thread.sleep(10);
			}
			while (s.isConnected()) {
				try {
					byte[] raw = outbox.poll();
					if (raw != null) {
						out.write(raw);
					} else if (sink.available() > 0) {
						answer(readFrame(new DataInputStream(sink)), out);
					} else {
						Thread.sleep(10);
					}
					out.flush();  // wakes the client's reading at once, as a socket would
				} catch (IOException e) {
					// "Pipe broken" / "Write end dead": the client's thread that last used the pipe has ended
				}
			}
			out.close();
		} catch (InterruptedException | IOException e) {
			e.printStackTrace();
		}
	}

	private static byte[] readFrame(DataInputStream in) throws IOException {
		int first = in.read();
		byte[] head;
		int len;
		if (first == 0xAA) {
			head = new byte[6];
			in.readFully(head, 1, 5);
			len = ((head[4] & 0xff) << 8) | (head[5] & 0xff);
		} else if (first == 0x5A) {
			head = new byte[13];
			in.readFully(head, 1, 12);
			len = (head[9] & 0xff) | ((head[10] & 0xff) << 8);
		} else {
			return null;
		}
		head[0] = (byte) first;
		byte[] frame = Arrays.copyOf(head, head.length + len);
		in.readFully(frame, head.length, len);
		return frame;
	}

	private void answer(byte[] frame, OutputStream out) throws IOException {
		if (frame == null || silent) return;
		if (frame[0] == (byte) 0x5A) {
			byte cmd = frame[13];
			if (cmd == 0x01) {
				out.write(BtUnicomProto.FormatDownLinkData(cmd, new byte[] {0}));
			} else if (cmd == 0x04 && cardText != null) {
				out.write(BtUnicomProto.FormatDownLinkData(cmd, concat(new byte[15], cardText, photo)));
			}
			return;
		}
		byte cmd = frame[3];
		byte[] data = Arrays.copyOfRange(frame, 6, frame.length);
		byte[] reply = null;
		switch (cmd) {
		case 0x59:
			if (cardText != null) {
				byte[] rnd = new byte[16];
				random.nextBytes(rnd);
				lastRandom = rnd;
				reply = concat(rnd, DesEncrypted.encryptMode(concat(rnd, Arrays.copyOf(rnd, 8)), cardText), photo);
			}
			break;
		case 0x61:
			reply = concat(new byte[] {1, (byte) (imsi.length / 9)}, imsi);
			break;
		case 0x62:
			imsi = data;
			reply = new byte[] {1};
			break;
		case 0x63:
			smsc = data;
			reply = new byte[] {1};
			break;
		case 0x54:
			desKey = data;
			reply = new byte[] {0};
			break;
		case 0x55:
			majorId = data;
			reply = new byte[] {0};
			break;
		case 0x56:
			minorId = data;
			reply = new byte[] {0};
			break;
		case 0x57:
			reply = concat(majorId, minorId);
			break;
		case 0x58:
			reply = new byte[8];
			random.nextBytes(reply);
			break;
		case 0x10:
			clock = data;
			reply = concat(withLength(clock), withLength(softVer.getBytes(StandardCharsets.US_ASCII)),
					withLength(hardVer.getBytes(StandardCharsets.US_ASCII)), new byte[] {(byte) rssi});
			break;
		case 0x52:
			reply = iccid.getBytes(StandardCharsets.US_ASCII);
			break;
		case 0x65:
			readInterval = data;
			break;
		case 0x5B:
			reply = String.format("%08X", random.nextInt()).getBytes(StandardCharsets.US_ASCII);
			break;
		}
		if (reply != null) {
			out.write(BtReaderProto.FormatDownLinkData(cmd, reply));
		}
	}

	private static byte[] withLength(byte[] data) {
		return concat(new byte[] {(byte) data.length}, data);
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}
}
