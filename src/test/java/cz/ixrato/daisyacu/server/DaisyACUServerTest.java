/*
 * Starts the real server through its main entry point with a generated configuration and plays the
 * ACU over TLS, while a subprocess running stubs/AttendanceServer.java answers card queries. start
 * prepares a temporary directory, the attendance stub, a self-signed keystore and the properties
 * file, launches the server and waits until both ports accept connections. Each test opens a Hub
 * connection, sends frames built with OutputData and reads replies into InputData. Tests that
 * expect silence rely on assertNoCommand: the first frame to arrive after a STATUS_REQ must be its
 * STATUS_RESP.
 */
package cz.ixrato.daisyacu.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cz.ixrato.daisyacu.server.DaisyACUSocket.pdu_types;

/**
 * Spusti server jako uzivatel (main s konfiguraci) a hraje roli ACU pres TLS.
 * Dochazkovy system zastupuje stubs/AttendanceServer.java spusteny jako podproces.
 */
class DaisyACUServerTest {

	private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
	/**
	 * Matches goldcard=A1B2C3D4 in the generated configuration, byte for byte.
	 */
	private static final byte[] GOLD_CARD = {(byte)0xA1, (byte)0xB2, (byte)0xC3, (byte)0xD4};
	/**
	 * Matches the planned line "door-1 0012345678" in the attendance file, so only door-1 accepts
	 * this card.
	 */
	private static final byte[] PLANNED_CARD = {0x12, 0x34, 0x56, 0x78};
	private static int port;
	private static Process attendance;
	private static SSLSocketFactory tls;

	@BeforeAll
	static void start() throws Exception {
		Path dir = Files.createTempDirectory("acu");
		int attendancePort = freePort();
		// The one planned action: card 0012345678 at door-1.
		Path planned = Files.writeString(dir.resolve("attendance.txt"), "door-1 0012345678 Prichod\n");
		attendance = new ProcessBuilder(JAVA, "stubs/AttendanceServer.java", "" + attendancePort, planned.toString())
				.inheritIO().start();

		Path keystore = dir.resolve("ACUKeystore");
		// The same keystore serves as the server's key and, in the client's trust store, as the
		// only trusted certificate, so the self-signed certificate passes the handshake.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "acu", "-keyalg", "RSA", "-dname", "CN=localhost",
				"-keystore", keystore.toString(), "-storepass", "secret").inheritIO().start();
		// Exit code 0 is required before the server is started, since the server reads this
		// keystore.
		assertEquals(0, keytool.waitFor());

		port = freePort();
		Path config = Files.writeString(dir.resolve("ACU.properties"),
				"url=http://localhost:" + attendancePort + "/\ntcpport=" + port + "\nkeystore=" + keystore
				+ "\nkeystorePassword=secret\ngoldcard=A1B2C3D4\nmaxConnections=3\ntimeOutServer=5\nlogfile=log4j2.xml\n");
		// Daemon thread, so a main that never returns does not keep the test JVM alive.
		Thread main = new Thread(() -> DaisyACUServer.main(new String[] {"config=" + config}));
		main.setDaemon(true);
		main.start();

		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		trusted.load(new FileInputStream(keystore.toFile()), "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		tls = ctx.getSocketFactory();
		// Both listeners start asynchronously; the tests would fail on connect if they ran before
		// these return.
		waitForPort(port);
		waitForPort(attendancePort);
	}

	@AfterAll
	static void stop() {
		// Only the subprocess needs stopping; the server thread ends with the JVM.
		attendance.destroy();
	}

	@Test
	void helloAndStatusAreAnswered() throws IOException {
		try (Hub hub = new Hub()) {
			hub.send(pdu_types.DP_PDU_TYPE_HELLO_REQ, m -> {});
			DaisyACUSocket.InputData hello = hub.receive(pdu_types.DP_PDU_TYPE_HELLO_RESP);
			// The test expects exactly these four unsigned values, read in order from the
			// HELLO_RESP.
			assertArrayEquals(new int[] {1, 2, 0, 8}, new int[] {hello.getUint(), hello.getUint(), hello.getUint(), hello.getUint()});
			hub.assertNoCommand();
		}
	}

	@Test
	void goldCardOpensDoorAndUnknownCardTypeDoesNot() throws IOException {
		try (Hub hub = new Hub()) {
			hub.sendCard("door-1", 1, GOLD_CARD);
			assertDoorOpened(hub, "door-1");
			// Same card, but card type 2 in the first credential block: the server must send
			// nothing.
			hub.sendCard("door-1", 2, GOLD_CARD);
			hub.assertNoCommand();
		}
	}

	@Test
	void goldCardOpensDoorWithLongFrame() throws IOException {
		// A 110-character door ID lengthens both the CREDENTIAL_NTF and the DOOR_OPENING_CMD that
		// echoes it.
		String door = "d".repeat(110);
		try (Hub hub = new Hub()) {
			hub.sendCard(door, 1, GOLD_CARD);
			assertDoorOpened(hub, door);
		}
	}

	@Test
	void attendanceSystemDecidesOtherCards() throws IOException {
		try (Hub hub = new Hub()) {
			hub.sendCard("door-1", 1, PLANNED_CARD);
			assertDoorOpened(hub, "door-1");
			// door-2 has no planned action, so the stub answers ROW3: 0.
			hub.sendCard("door-2", 1, PLANNED_CARD);
			hub.assertNoCommand();
			// Last byte 0x79 instead of 0x78 gives a card number the stub does not know.
			hub.sendCard("door-1", 1, new byte[] {0x12, 0x34, 0x56, 0x79});
			hub.assertNoCommand();
		}
	}

	@Test
	void unreachableAttendanceSystemRefuses() throws IOException {
		DaisyACUServer server = new DaisyACUServer(null);
		server.url = "http://localhost:" + freePort() + "/";
		// Nothing listens on a port that freePort has just released, so the failed connection must
		// turn into a refusal.
		assertFalse(server.askServer("door-1", "0012345678"));
	}

	@Test
	void cardCodeOfMifareClassicAndDesfire() {
		DaisyACUServer server = new DaisyACUServer(null);
		// A 4-byte MIFARE Classic UID is read big-endian: A1 B2 C3 D4 gives 0xA1B2C3D4.
		assertEquals(0xA1B2C3D4L, server.getCardCode(new DaisyACUSocket.CredentialBlock[] {block(512, 32, GOLD_CARD)}));
		byte[] desfire = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
		// For the 7-byte DESFire UID the expected code is bytes 1 to 5 in reverse order, 0x55 0x44
		// 0x33 0x22 0x11, leaving out 0x04 and 0x66.
		assertEquals(0x5544332211L, server.getCardCode(new DaisyACUSocket.CredentialBlock[] {block(512, 56, desfire)}));
	}

	@Test
	void doorNotificationAsksForDoorModes() throws IOException {
		try (Hub hub = new Hub()) {
			hub.send(pdu_types.DP_PDU_TYPE_DOOR_NOTIFICATION, m -> {
				m.addID("door-7");
				m.addString("Vstup");
				m.addString("Prizemi");
				m.addDeviceGroupInfoNotificationType(DaisyACUSocket.DeviceGroupInfoNotificationType.ADDED);
			});
			assertEquals("door-7", hub.receive(pdu_types.DP_PDU_TYPE_GetSupportedDoorModesCommand).getID());
		}
	}

	@Test
	void lockWithoutTimeGetsServerTime() throws IOException {
		byte[] deviceID = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
		try (Hub hub = new Hub()) {
			hub.send(pdu_types.DP_PDU_TYPE_TIME_NOTIFICATION, m -> {
				m.addDeviceID(deviceID);
				m.addTime(new DaisyACUSocket.Time());
			});
			DaisyACUSocket.InputData set = hub.receive(pdu_types.DP_PDU_TYPE_SET_TIME_CMD);
			assertArrayEquals(deviceID, set.getDeviceID());
			// The server's time only has to fall within one minute of the test's clock.
			long drift = set.getTime().getCalendar().getTimeInMillis() - System.currentTimeMillis();
			assertTrue(Math.abs(drift) < 60000, "drift " + drift);

			hub.send(pdu_types.DP_PDU_TYPE_SET_TIME_RES, m -> {
				m.addDeviceID(deviceID);
				m.addStatus(DaisyACUSocket.Status.OK);
			});
			// After the lock confirms SET_TIME with OK, the server reads the time back.
			assertArrayEquals(deviceID, hub.receive(pdu_types.DP_PDU_TYPE_GET_TIME_CMD).getDeviceID());
		}
	}

	@Test
	void reportsAreOnlyLogged() throws IOException {
		byte[] deviceID = new byte[12];
		try (Hub hub = new Hub()) {
			hub.send(pdu_types.DP_PDU_TYPE_KEYPAD_NTF, m -> {
				m.addID("door-1");
				m.addDoorSide(DaisyACUSocket.DoorSide.OUTSIDE);
				m.addString("1234");
			});
			hub.send(pdu_types.DP_PDU_TYPE_GetSupportedDoorModesResult, m -> {
				m.addID("door-1");
				m.addUint(2);
				m.addDoorMode(DaisyACUSocket.DoorMode.FREE_OPEN);
				m.addDoorMode(DaisyACUSocket.DoorMode.RESTRICTED_LOCKED);
			});
			hub.send(pdu_types.DP_PDU_TYPE_DOOR_OPENING_RES, m -> {
				m.addID("door-1");
				m.addStatus(DaisyACUSocket.Status.OK);
			});
			hub.send(pdu_types.DP_PDU_TYPE_DTC_STATUS_NTF, m -> {
				m.addDeviceID(deviceID);
				m.addUint(300);
				m.addUint(5);
				m.addBoolean(true);
				m.addBoolean(false);
				m.addBoolean(true);
			});
			hub.send(pdu_types.DP_PDU_TYPE_GET_TIME_RES, m -> {
				m.addDeviceID(deviceID);
				m.addTime(new DaisyACUSocket.Time());
			});
			hub.send(pdu_types.DP_PDU_TYPE_DOOR_STATE_RES, m -> {
				m.addID("door-1");
				m.addDoorState(DaisyACUSocket.DoorState.CLOSED);
			});
			hub.send(pdu_types.DP_PDU_TYPE_LOCK_STATE_RES, m -> {
				m.addID("door-1");
				m.addLockState(DaisyACUSocket.LockState.LOCKED);
			});
			hub.send(pdu_types.DP_PDU_TYPE_LIST_DEVICES_RESULT, m -> m.addUint(7));
			// Raw bytes written straight to the socket, bypassing OutputData and send.
			hub.socket.getOutputStream().write(new byte[] {0, 2, 0x7E, 1});
			hub.assertNoCommand();
		}
	}

	@Test
	void brokenFrameClosesConnectionOnly() throws IOException {
		try (Hub hub = new Hub()) {
			// KEYPAD_NTF normally carries an ID, a door side and a string; a lone uint makes the
			// frame unreadable for the server.
			hub.send(pdu_types.DP_PDU_TYPE_KEYPAD_NTF, m -> m.addUint(100));
			// The server must close this connection, so the read ends in EOF instead of a status
			// reply.
			assertThrows(EOFException.class, () -> hub.receive(pdu_types.DP_PDU_TYPE_STATUS_RESP));
		}
		// A fresh connection still gets answers, so the broken frame did not stop the server.
		try (Hub hub = new Hub()) {
			hub.assertNoCommand();
		}
	}

	private static void assertDoorOpened(Hub hub, String door) throws IOException {
		DaisyACUSocket.InputData cmd = hub.receive(pdu_types.DP_PDU_TYPE_DOOR_OPENING_CMD);
		assertEquals(door, cmd.getID());
		// The two booleans are skipped unchecked; only the fields after them are asserted.
		cmd.getBoolean();
		cmd.getBoolean();
		// The timing mode is read as one raw byte and compared with the enum's ordinal, so the
		// order of TimingMode constants matters here.
		assertEquals(DaisyACUSocket.TimingMode.TIME.ordinal(), cmd.buffer[cmd.index++]);
		assertEquals(60, cmd.getUint());
	}

	/**
	 * Builds the block in memory only; sendCard serialises its fields itself.
	 */
	private static DaisyACUSocket.CredentialBlock block(int interpretation, int validBits, byte[] data) {
		DaisyACUSocket.CredentialBlock cb = new DaisyACUSocket.CredentialBlock();
		cb.interpretation = interpretation;
		cb.length = data.length;
		cb.validBits = validBits;
		cb.data = data;
		return cb;
	}

	private static int freePort() throws IOException {
		// Port 0 lets the OS choose; the socket is closed at once so the server can bind the
		// returned number.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void waitForPort(int p) throws InterruptedException {
		// Tries a plain TCP connect every 200 ms for up to 60 seconds; the first connect that
		// succeeds ends the wait.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			try (Socket s = new Socket("localhost", p)) {
				return;
			} catch (IOException e) { }
		}
		throw new IllegalStateException("port " + p + " neodpovida");
	}

	/** ACU: posila ramce pres OutputData a send, odpovedi cte do InputData. */
	private static class Hub extends DaisyACUSocket implements AutoCloseable {
		private final Socket socket;

		Hub() throws IOException {
			this(tls.createSocket("localhost", port));
		}

		private Hub(Socket socket) throws IOException {
			super(socket);
			this.socket = socket;
			// A missing reply fails the read after 20 seconds instead of hanging the test.
			socket.setSoTimeout(20000);
		}

		void send(pdu_types type, Consumer<OutputData> data) {
			OutputData message = new OutputData(type);
			data.accept(message);
			send(message);
		}

		/** CREDENTIAL_NTF se SourceDetails (typ karty) a daty karty. */
		void sendCard(String door, int cardType, byte[] card) {
			send(pdu_types.DP_PDU_TYPE_CREDENTIAL_NTF, m -> {
				m.addID(door);
				m.addDoorSide(DoorSide.OUTSIDE);
				m.addUint(2);
				// Two blocks, matching the count 2 written above: interpretation 256 with 8 valid
				// bits holds the card type and the value 1, interpretation 512 holds the card
				// bytes, e.g. 4 bytes with 32 valid bits.
				for (CredentialBlock cb : new CredentialBlock[] {block(256, 8, new byte[] {(byte)cardType, 1}), block(512, card.length * 8, card)}) {
					m.addShort(cb.interpretation);
					m.addShort(cb.length);
					m.addUint(cb.validBits);
					for (byte b : cb.data)
						m.buffer[m.index++] = b;
				}
			});
		}

		InputData receive(pdu_types expected) throws IOException {
			InputData input = new InputData();
			InputStream in = socket.getInputStream();
			// Feeds one byte at a time until InputData reports a whole frame, so no bytes of a
			// following frame are consumed.
			while (!input.dataReady()) {
				int b = in.read();
				if (b < 0)
					throw new EOFException();
				input.addChar((byte)b);
			}
			input.beginProcess();
			// Any other frame type, e.g. an unexpected command, fails the test here.
			assertEquals(expected, input.getPDU_Type());
			return input;
		}

		/** Server neposlal zadny prikaz: prvni odpoved prichazi na nasledny STATUS_REQ. */
		void assertNoCommand() throws IOException {
			send(pdu_types.DP_PDU_TYPE_STATUS_REQ, m -> {});
			assertEquals(DaisyACUSocket.Status.OK, receive(pdu_types.DP_PDU_TYPE_STATUS_RESP).getStatus());
		}

		@Override
		protected void process(InputData input) { }

		@Override
		protected boolean askServer(String doorID, String code) {
			// Hub plays the ACU and never queries the attendance system.
			return false;
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}
