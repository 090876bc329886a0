/*
 * Stand-in for an ELM327 OBD-II Bluetooth adapter on a CAN car (11-bit ids, ECU 7E8). It is not
 * the device: it attaches to the Bluetooth socket Robolectric hands out, reads the app's commands
 * and answers as an ELM327 would, with mode 01 values computed from the engine values it is given
 * (SAE J1979 encodings) and the VIN as a multi-frame reply. It can stop answering, and when the
 * app closes the socket it offers a fresh one, as a device that can be connected again.
 */
package com.dornero.mkg.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

public class Elm327StandIn implements Runnable {
	static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// engine values; the app reads them through mode 01
	public volatile int speedKmh = 0;
	public volatile int rpm = 0;
	public volatile int coolantC = 20;
	public volatile int intakeC = 20;
	public volatile int ambientC = 20;
	public volatile double mafGramsPerSecond = 0;
	public volatile int manifoldKpa = 100;
	public volatile double throttlePercent = 0;
	public volatile boolean milOn = false;
	public volatile int faultCount = 0;
	public volatile String vin = null;
	/** While true, commands are read and left unanswered. */
	public volatile boolean silent = false;
	/** Mode 01 PIDs answered; the support bitmaps 00, 20 and 40 are made from it. */
	public volatile int[] pids = {0x01, 0x05, 0x0B, 0x0C, 0x0D, 0x0F, 0x10, 0x11, 0x20, 0x40, 0x45, 0x46};

	private final BluetoothDevice device;
	private volatile boolean running = true;
	private boolean echo = true;
	private boolean headers = false;
	private int connections = 0;
	private Thread thread;
	private BluetoothSocket socket;

	public Elm327StandIn(BluetoothDevice device) {
		this.device = device;
	}

	/** Offers the first socket at once, so the app can't ask for one before it stands. */
	public void start() throws IOException {
		socket = newSocket();
		thread = new Thread(this, "Elm327StandIn");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		running = false;
		thread.interrupt();
	}

	/** How many times the app has connected to this adapter. */
	public synchronized int connections() {
		return connections;
	}

	@Override
	public void run() {
		try {
			while (running) {
				InputStream fromApp = shadowOf(socket).getOutputStreamSink();
				OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
				while (running && !socket.isConnected()) {
					Thread.sleep(5);
				}
				// like a real adapter, it takes a moment to open the link
				Thread.sleep(300);
				shadowOf(socket).unblockConnect();
				synchronized (this) {
					connections++;
				}
				echo = true;
				headers = false;
				StringBuilder command = new StringBuilder();
				// a socket the app closed is never connected again: offer a new one
				while (running && socket.isConnected()) {
					if (fromApp.available() == 0) {
						Thread.sleep(5);
						continue;
					}
					int c = fromApp.read();
					if (c != '\r') {
						command.append((char) c);
						continue;
					}
					String reply = answer(command.toString());
					command.setLength(0);
					if (!silent) {
						try {
							toApp.write(reply.getBytes());
							toApp.flush();
						} catch (IOException e) {
							// the app's reading thread has ended: the reply is lost, as on air
						}
					}
				}
				socket = newSocket();
			}
		} catch (IOException | InterruptedException e) {
			if (running) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Robolectric hands out one socket for every device until reset; connecting it waits for us. */
	private BluetoothSocket newSocket() throws IOException {
		ShadowBluetoothDevice.reset();
		BluetoothSocket fresh = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
		shadowOf(fresh).blockConnect();
		return fresh;
	}

	/** The full reply to one command, with echo and prompt. */
	String answer(String command) {
		String cmd = command.replace(" ", "").toUpperCase(Locale.US);
		StringBuilder out = new StringBuilder();
		if (echo) {
			out.append(command).append('\r');
		}
		if (cmd.startsWith("AT")) {
			if (cmd.equals("ATWS") || cmd.equals("ATZ")) {
				echo = true;
				headers = false;
				out.append("ELM327 v1.5");
			} else {
				if (cmd.equals("ATE0") || cmd.equals("ATE1")) {
					echo = cmd.equals("ATE1");
				} else if (cmd.equals("ATH0") || cmd.equals("ATH1")) {
					headers = cmd.equals("ATH1");
				}
				// Any other AT command gets OK here; an ELM327 answers ? to a command it does not
				// know.
				out.append("OK");
			}
		} else if (cmd.equals("0902") && vin != null) {
			out.append(vinFrames());
		} else {
			int[] data = (cmd.length() == 4 && cmd.startsWith("01")) ? mode01(Integer.parseInt(cmd.substring(2), 16)) : null;
			if (data == null) {
				out.append("NO DATA");
			} else {
				// The length byte is sent with headers off too; an ELM327 with its default CAN
				// formatting shows it only with headers on.
				out.append(frame(new int[] {data.length + 2, 0x41, Integer.parseInt(cmd.substring(2), 16)}, data));
			}
		}
		return out.append("\r\r>").toString();
	}

	private boolean answers(int pid) {
		for (int p : pids) {
			if (p == pid) {
				return true;
			}
		}
		return false;
	}

	private int[] mode01(int pid) {
		if (pid == 0x00 || pid == 0x20 || pid == 0x40) {
			long bitmap = 0;
			for (int p : pids) {
				if (p > pid && p <= pid + 32) {
					bitmap |= 1L << (31 - (p - pid - 1));
				}
			}
			return new int[] {(int) (bitmap >> 24) & 0xFF, (int) (bitmap >> 16) & 0xFF, (int) (bitmap >> 8) & 0xFF, (int) bitmap & 0xFF};
		}
		if (!answers(pid)) {
			return null;
		}
		switch (pid) {
		case 0x01:
			return new int[] {(milOn ? 0x80 : 0) | (faultCount & 0x7F), 0x07, 0x65, 0x00};
		case 0x05:
			return new int[] {coolantC + 40};
		case 0x0B:
			return new int[] {manifoldKpa};
		case 0x0C:
			return twoBytes(rpm * 4);
		case 0x0D:
			return new int[] {speedKmh};
		case 0x0F:
			return new int[] {intakeC + 40};
		case 0x10:
			return twoBytes((int) Math.round(mafGramsPerSecond * 100));
		case 0x11:
		case 0x45:
			return new int[] {(int) Math.round(throttlePercent * 255 / 100)};
		case 0x46:
			return new int[] {ambientC + 40};
		default:
			return null;
		}
	}

	private static int[] twoBytes(int value) {
		return new int[] {(value >> 8) & 0xFF, value & 0xFF};
	}

	/** ISO 15765 multi-frame reply: first frame 10 14 49 02 01 and three VIN bytes, then 21 and 22. */
	private String vinFrames() {
		int[] bytes = new int[17];
		for (int i = 0; i < 17; i++) {
			bytes[i] = vin.charAt(i);
		}
		int[] first = {0x10, 0x14, 0x49, 0x02, 0x01, bytes[0], bytes[1], bytes[2]};
		int[] second = new int[8];
		int[] third = new int[8];
		second[0] = 0x21;
		third[0] = 0x22;
		for (int i = 0; i < 7; i++) {
			second[i + 1] = bytes[3 + i];
			third[i + 1] = bytes[10 + i];
		}
		// The 10, 21 and 22 bytes are kept with headers off too; an ELM327 then shows a byte count
		// and lines numbered 0:, 1:, 2: instead.
		return frame(first) + "\r" + frame(second) + "\r" + frame(third);
	}

	private String frame(int[]... parts) {
		StringBuilder line = new StringBuilder(headers ? "7E8" : "");
		for (int[] part : parts) {
			for (int b : part) {
				line.append(line.length() > 0 ? " " : "").append(String.format(Locale.US, "%02X", b));
			}
		}
		return line.toString();
	}
}
