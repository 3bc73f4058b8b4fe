/*
 * Implements a length-prefixed binary protocol with an access-control unit over one TCP socket, as
 * an abstract base that subclasses finish by implementing process. doReceive reads bytes into an
 * InputData until a whole PDU is present, hands it to process, then clears it for the next one. A
 * subclass answers by filling an OutputData with typed add* calls and passing it to send, which
 * sets the length byte and writes the frame. Each frame is a length byte counting the type byte
 * plus the data, then the type byte, then the data. Each enum is sent as its ordinal, so the order
 * of its constants is part of the wire format.
 */
package cz.ixrato.daisyacu.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class DaisyACUSocket {
	private Socket socket;
	private Logger logger;
	private String procName;
	
	/**
	 * The value is the type byte stored at buffer[1]; fromValue searches all constants and returns
	 * null for a byte that matches none.
	 */
	public enum pdu_types {
		DP_PDU_TYPE_HELLO_REQ(0x01),
		DP_PDU_TYPE_HELLO_RESP(0x02),
		DP_PDU_TYPE_DOOR_NOTIFICATION(0x03),
		DP_PDU_TYPE_CREDENTIAL_NTF(0x05),
		DP_PDU_TYPE_KEYPAD_NTF(0x06),
		DP_PDU_TYPE_GetSupportedDoorModesCommand(0x0A), 
		DP_PDU_TYPE_GetSupportedDoorModesResult(0x0B),
		DP_PDU_TYPE_DOOR_OPENING_CMD(0x0C),
		DP_PDU_TYPE_DOOR_OPENING_RES(0x0D),
		DP_PDU_TYPE_SetDoorModeCommand(0x0F),
		DP_PDU_TYPE_SetDoorModeResult(0x10),
		DP_PDU_TYPE_STATUS_REQ(0x11),
		DP_PDU_TYPE_STATUS_RESP(0x12),
		DP_PDU_TYPE_DTC_STATUS_NTF(0x15),
		DP_PDU_TYPE_DTC_STATUS_RESULT(0x17),
		DP_PDU_TYPE_LIST_DEVICES_RESULT(0x1B),
		DP_PDU_TYPE_TIME_NOTIFICATION(0x28),
	
		DP_PDU_TYPE_SET_TIME_CMD(0x29),
		DP_PDU_TYPE_SET_TIME_RES(0x2A),
		DP_PDU_TYPE_GET_TIME_CMD(0x2B),
		DP_PDU_TYPE_GET_TIME_RES(0x2C),
		
		DP_PDU_TYPE_DOOR_STATE_REQ(0x40),
		DP_PDU_TYPE_DOOR_STATE_RES(0x41),
		DP_PDU_TYPE_DOOR_STATE_NOTIFICATION(0x42),
		
		DP_PDU_TYPE_LOCK_STATE_REQ(0x44),
		DP_PDU_TYPE_LOCK_STATE_RES(0x45),
		DP_PDU_TYPE_LOCK_STATE_NOTIFICATION(0x46),
		
		DP_PDU_TYPE_KEY_CYLINDER_STATE_REQ(0x48),
		DP_PDU_TYPE_KEY_CYLINDER_STATE_RES(0x49),
		DP_PDU_TYPE_KEY_CYLINDER_STATE_NOTIFICATION(0x4A),
		
		DP_PDU_TYPE_HANDLE_STATE_REQ(0x4C),
		DP_PDU_TYPE_HANDLE_STATE_RES(0x4D),
		DP_PDU_TYPE_HANDLE_STATE_NOTIFICATION(0x4E),
		
		DP_PDU_TYPE_TAMPER_STATE_REQ(0x50),
		DP_PDU_TYPE_TAMPER_STATE_RES(0x51),
		DP_PDU_TYPE_TAMPER_STATE_NOTIFICATION(0x52);
		
		public int value;
		pdu_types(int v) {
			value = v;
		}
		public static pdu_types fromValue(int v) {
			for (pdu_types pt : values()) {
				if (v == pt.value)
					return pt;
			}
			return null;
		}
	};
	
	/**
	 * The constant order is the wire encoding, because writers send ordinal() and fromValue
	 * indexes values(), so inserting or reordering constants changes the protocol.
	 */
	public enum DoorSide {
		UNKNOWN,
		INSIDE,
		OUTSIDE,
		BOTH;

		/**
		 * The byte from the buffer is signed, so wire values 0x80 to 0xFF arrive negative and,
		 * like values past the last ordinal, give null.
		 */
		public static DoorSide fromValue(int v) {
			return (v >= 0 && v < DoorSide.values().length) ? DoorSide.values()[v] : null; 
		}
	}
	
	public enum DoorState {
		UNKNOWN,
		OPEN,
		CLOSED;

		public static DoorState fromValue(int v) {
			return (v >= 0 && v < DoorState.values().length) ? DoorState.values()[v] : null; 
		}
	}
	
	public enum LockState {
		UNKNOWN,
		UNLOCKED,
		LOCKED,
		SECURED,
		INDETERMINATE,
		JAMMED;

		public static LockState fromValue(int v) {
			return (v >= 0 && v < LockState.values().length) ? LockState.values()[v] : null; 
		}
	}
	
	public enum DoorMode {
		UNKNOWN,
		FREE_OPEN,
		FREE_UNLOCKED,
		INSIDEOUT_LOCKED,
		INSIDEOUT_SECURED,
		RESTRICTED_LOCKED,
		RESTRICTED_SECURED;

		public static DoorMode fromValue(int v) {
			return (v >= 0 && v < DoorMode.values().length) ? DoorMode.values()[v] : null; 
		}
	}

	public enum DeviceGroupInfoNotificationType {
		EXISTING,
		ADDED,
		REMOVED;

		public static DeviceGroupInfoNotificationType fromValue(int v) {
			return (v >= 0 && v < DeviceGroupInfoNotificationType.values().length) ? DeviceGroupInfoNotificationType.values()[v] : null; 
		}
	}
	
	public enum Status {
		UNKNOWN,
		OK,
		OK_PENDING,
		FAIL,
		UNAVAILABLE,
		FAIL_TYPE_ERROR,
		FAIL_ENUM_ERROR;

		public static Status fromValue(int v) {
			return (v >= 0 && v < Status.values().length) ? Status.values()[v] : null; 
		}
	}

	/**
	 * These two enums only have writers here, each sending the ordinal as one byte.
	 */
	public enum TimingMode {
		DEFAULT,
		TIME,
		INFINITE
	}
	public enum ExecuteMode {
		ASAP,
		IMMEDIATE,
		DOORSEQUENCE
	}

	/**
	 * Layout shared by input and output: buffer[0] is the length, buffer[1] the PDU type and data
	 * starts at 2; a one-byte length caps a frame at 256 bytes, well inside the 2048-byte array.
	 */
	protected static class BufferedACUData {
		public byte buffer[] = new byte[2048];
		protected int index;
		
		/**
		 * After a receive, index points past the PDU, so this must run before any get* call reads
		 * the data.
		 */
		public void beginProcess() {
			index = 2; // data za typem PDU
		}
		
		public pdu_types getPDU_Type() {
			return pdu_types.fromValue(buffer[1]);
		}
		
		public int getLength() {
			// The length byte is unsigned, as in InputData, so lengths of 128 to 255 stay positive.
			return buffer[0] & 0xFF;
		}
	}
	
	public static class DtcInfo {
		public int DTC_ID;
		public int time;
		public boolean failing;
		public boolean confirmed;
		public boolean completed;
	}
	
	public static class CredentialBlock {
		public int interpretation; // short
		public int length;         // short
		public int validBits;
		public byte data[];
	}

	public static class Time {
		public int timestamp; // sekundy od 2000-1-1 00:00:00
		public int timezone;  // posun platneho casoveho pasma v ctvrthodinkach (east +, west -)
		
		/**
		 * The timestamp is counted from midnight 2000-01-01 in the zone built from the offset, so
		 * the result shows local wall time for that zone.
		 */
		public Calendar getCalendar() {
			// Offset is in quarter hours, e.g. timezone 6 gives "GMT+1:30", 4 gives "GMT+1:00" and -14 gives "GMT-3:30".
			String tzi = String.format("GMT%s%d:%02d", this.timezone<0 ? "-" : "+", Math.abs(this.timezone)/4, (Math.abs(this.timezone)%4)*15);
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(tzi));
			cal.clear();
			cal.set(2000,0,1,0,0,0);
			cal.add(Calendar.SECOND,this.timestamp);
			return cal;
		}
		
		/**
		 * Inverse of getCalendar: the timestamp is the milliseconds between cal and midnight
		 * 2000-01-01 in cal's own zone, divided by 1000, e.g. 01:00:00 on 2000-01-02 gives 90000.
		 */
		public void setCalendar(Calendar cal) {
			Calendar cal0 = Calendar.getInstance(cal.getTimeZone());
			cal0.clear();
			cal0.set(2000,0,1,0,0,0);
			this.timestamp = (int)((cal.getTime().getTime()-cal0.getTime().getTime())/1000);
			// Uses the raw offset, which excludes daylight saving, converted to quarter hours,
			// e.g. 3600000 ms gives 4.
			this.timezone = cal.getTimeZone().getRawOffset()/15/60000;
		}

	}

	/**
	 * Receives one PDU at a time; index first counts bytes stored and, after beginProcess, is the
	 * read cursor that every get* advances.
	 */
	protected static class InputData extends BufferedACUData {
	
		private int len; //length bytu v aktualni buffer

		public InputData() {
			clear();
		}
		
		public void clear() {
			len = 0; // nema zadna data
			index = 0;
		}

		/**
		 * A zero byte is dropped only while no byte is stored, so the zero that send writes before
		 * each frame is skipped and the first nonzero byte becomes the length.
		 */
		public void addChar(byte b) { // pridame pouze platne znaky
			if (index == 0 && b == 0)
				return;
			buffer[index] = b;
			if (index == 0)
				len = b & 0xFF;
			index++;
		}

		/**
		 * With len 10 and index 5 the PDU holds bytes 5 to 10, so at most 6 bytes may be read; a
		 * negative or larger count throws, which doReceive turns into closing the socket.
		 */
		private int checkedLength(int n) {
			// delka dat musi lezet uvnitr aktualniho PDU
			if (n < 0 || n > len + 1 - index)
				throw new IndexOutOfBoundsException("Invalid data length " + n);
			return n;
		}
		
		/**
		 * With a length byte of 3, the PDU is ready once index reaches 4, meaning the length byte
		 * and three more bytes are stored.
		 */
		public boolean dataReady() {
			// vrati true, kdyz je nactene cele PDU podle delky v prvnim bytu
			return index >= len+1 && len > 0;  
		}
		
		public int getUint() {
			// cislo po 7 bitech, nastaveny horni bit znamena pokracovani
			int n = 0;
			byte b;
			// Bytes are big-endian groups of 7 bits, e.g. 0x82 0x2C gives (2<<7)|44 = 300; reading
			// is not limited to the PDU length.
			do {
				b = buffer[index++];
				n |= (b & 0x7f);
				if ((b & 0x80) == 0)
					break;
				n = n<<7;
			} while (true);
			return n;
		}
		
		/**
		 * Reads a signed big-endian 16-bit value, because the high byte is sign-extended when
		 * widened to int, e.g. 0x01 0x02 gives 258 and 0xFF 0xF8 gives -8.
		 */
		public int getShort() {
			int n;
			byte h, l;
			h = buffer[index++];
			l = buffer[index++];
			n = ((h & 0x80) == 0) ? 0 : 0x00FFFF00;
			n |= h;
			n = n<<8;
			n |= (l & 0xFF);
			return n;
		}

		public String getString() {
			byte ba[] = getByteArray();
			return new String(ba, StandardCharsets.UTF_8);
		}

		public String getID() {
			return getString();
		}
		public boolean getBoolean() {
			return (buffer[index++] != (byte)0);
		}

		/**
		 * Device IDs are always 12 raw bytes with no length prefix.
		 */
		public byte[] getDeviceID() {
			byte ba[] = new byte[12];
			for (int i=0; i<12; i++)
				ba[i] = buffer[index++];
			return ba;
		}
		/**
		 * A getUint length prefix followed by that many bytes; a length running past the end of
		 * the PDU throws IndexOutOfBoundsException.
		 */
		public byte[] getByteArray() {
			int len = checkedLength(getUint());
			byte ba[] = new byte[len];
			for (int i=0; i<len; i++)
				ba[i] = buffer[index++];
			return ba;
		}

		public DoorSide getDoorSide() {
			return DoorSide.fromValue(buffer[index++]);
		}
		
		public DoorState getDoorState() {
			return DoorState.fromValue(buffer[index++]);
		}

		public LockState getLockState() {
			return LockState.fromValue(buffer[index++]);
		}
		
		public DoorMode getDoorMode() {
			return DoorMode.fromValue(buffer[index++]);
		}

		public DeviceGroupInfoNotificationType getDeviceGroupInfoNotificationType() {
			return DeviceGroupInfoNotificationType.fromValue(buffer[index++]);
		}
		
		/**
		 * Wire order is two signed shorts, a getUint bit count and then length data bytes; a
		 * negative or oversized length throws in checkedLength before the array is made.
		 */
		public CredentialBlock getCredentialBlock() {
			CredentialBlock cb = new CredentialBlock();
			cb.interpretation = getShort();
			cb.length = getShort();
			cb.validBits = getUint();
			cb.data = new byte[checkedLength(cb.length)];
			for (int i=0; i<cb.length; i++)
				cb.data[i] = buffer[index++];
			return cb;
		}
		
		/**
		 * Two getUint values followed by three one-byte booleans, in that order.
		 */
		public DtcInfo getDtcInfo() {
			DtcInfo dtcInfo = new DtcInfo();
			dtcInfo.DTC_ID = getUint();
			dtcInfo.time = getUint();
			dtcInfo.failing = getBoolean();
			dtcInfo.confirmed = getBoolean();
			dtcInfo.completed = getBoolean();
			return dtcInfo;
		}
	
		public Status getStatus() {
			return Status.fromValue(buffer[index++]);
		}

		/**
		 * Mirrors OutputData.addTime: a getUint timestamp then a signed short offset, so negative
		 * quarter-hour offsets west of GMT survive.
		 */
		public Time getTime() {
			Time time = new Time();
			time.timestamp = getUint();
			time.timezone = getShort();
			return time;
		}

	}
	
	/**
	 * Builds one outgoing PDU; add* calls append at index, and send calls closeData to set the
	 * length byte.
	 */
	protected static class OutputData extends BufferedACUData {
	
		public OutputData(pdu_types type) {
			clear(type);
		}

		/**
		 * A null type writes type byte 0; the length starts at 1 for the type byte alone.
		 */
		public void clear(pdu_types type) {
			buffer[1] = type == null ? (byte)0 : (byte)type.value;
			buffer[0] = (byte)1; // vcetne typu PDU
			index = 2;		   // index data
		}

		// zapise do prvniho bytu delku PDU vcetne typu
		public void closeData() {
			// E.g. a PDU with only a type has index 2 and length 1; the length must fit one byte,
			// so at most 255 bytes may follow the length byte.
			buffer[0] = (byte)(index-1);
		}

		/**
		 * For non-negative n this is the inverse of getUint: 7-bit groups are collected low first,
		 * then written high first with the top bit set on all but the last, e.g. 300 becomes 0x82
		 * 0x2C.
		 */
		public void addUint(int n) {
			byte outbytes[] = new byte[5], len = 0;
			do {
				outbytes[len++] = (byte)(n & 0x7f);
				n = n>>7;
			} while (n != 0);
			while (--len > 0)
				buffer[index++] = (byte)(outbytes[len] | 0x80);
			buffer[index++] = outbytes[0];			
		}

		/**
		 * Writes the low 16 bits big-endian, so -8 becomes 0xFF 0xF8 and getShort restores -8.
		 */
		public void addShort(int n) {
			byte l, h;
			l = (byte)(n & 0xFF);
			n = n>>8;
			h = (byte)(n & 0xFF);
			buffer[index++] = h;
			buffer[index++] = l;
		}

		public void addByteArray(byte ba[]) {
			addUint(ba.length);
			for (int i=0; i<ba.length; i++)
				buffer[index++] = ba[i];
		}
		public void addString(String str) {
			byte ba[] = str.getBytes(StandardCharsets.UTF_8);
			addByteArray(ba);
		}
		public void addID(String id) {
			addString(id);
		}
		/**
		 * True is sent as 0xFF; getBoolean treats any nonzero byte as true.
		 */
		public void addBoolean(boolean b) {
			buffer[index++] = (b) ? (byte)0xFF : (byte)0x00;
		}
		/**
		 * Shorter IDs are padded with zero bytes and longer ones cut to 12.
		 */
		public void addDeviceID(byte[] ba) {
			for (int i=0; i<12; i++)
				buffer[index++] = (i < ba.length) ? ba[i] : (byte)0;
		}
		public void addDoorSide(DoorSide val) {
			buffer[index++] = (byte)val.ordinal();
		}
		public void addDoorState(DoorState val) {
			buffer[index++] = (byte)val.ordinal();
		}
		
		public void addLockState(LockState val) {
			buffer[index++] = (byte)val.ordinal();
		}
		public void addDoorMode(DoorMode val) {
			buffer[index++] = (byte)val.ordinal();
		}
		public void addDeviceGroupInfoNotificationType(DeviceGroupInfoNotificationType val) {
			buffer[index++] = (byte)val.ordinal();
		}
		public void addStatus(Status val) {
			buffer[index++] = (byte)val.ordinal();
		}
		public void addTimingMode(TimingMode val) {
			buffer[index++] = (byte)val.ordinal();
		}
		public void addExecuteMode(ExecuteMode val) {
			buffer[index++] = (byte)val.ordinal();
		}
		public void addTime(Time time) {
			addUint(time.timestamp);
			addShort(time.timezone);
		}
		
	} // OutputData
	
	
	/**
	 * Called with a complete PDU in the buffer; an IndexOutOfBoundsException thrown from here
	 * makes doReceive close the socket.
	 */
	protected abstract void process(InputData input);
	protected abstract boolean askServer(String doorID, String code);
	
	/**
	 * Log lines are prefixed with the name of the thread that built the object until
	 * setProcessName replaces it.
	 */
	public DaisyACUSocket(Socket socket) {
		this.socket = socket;
		logger = LogManager.getLogger();
		procName = Thread.currentThread().getName();
    }
	public void setProcessName(String name) {
		procName = name;
	}

	protected void loginfo(String fmt, Object... values) {
		logger.info(procName + ": " + fmt, values);
	}
	protected void logerror(String fmt, Object... values) {
		logger.error(procName + ": " + fmt, values);
	}
	protected void logwarn(String fmt, Object... values) {
		logger.warn(procName + ": " + fmt, values);
	}
	protected void logdebug(String fmt, Object... values) {
		logger.debug(procName + ": " + fmt, values);
	}
	/**
	 * Status responses are left out of the byte dump, but every PDU is still sent the same way.
	 */
	protected void send(OutputData data) {
		OutputStream outputstream = null;
		boolean protocol = !data.getPDU_Type().equals(pdu_types.DP_PDU_TYPE_STATUS_RESP) && this.logger.isDebugEnabled();
		// Must come before the loop because the loop writes buffer[0], the length byte set here.
		data.closeData();
		try
		{
			outputstream = socket.getOutputStream();
			StringBuilder sb = new StringBuilder();
			if (protocol)
				sb.append("Posilam: 0, ");
			// The zero before each frame separates frames; the receiving addChar discards it.
			outputstream.write((byte)0);
			for (int i=0; i<data.index; i++) {
				if (protocol) {
					if (i == 1)
						sb.append(pdu_types.fromValue(data.buffer[i]).name() + ", ");
					else
						sb.append(data.buffer[i] + ", ");
				}
				outputstream.write(data.buffer[i]);
			}
			if (protocol) {
				logdebug("{}",sb.toString());
			}
			outputstream.flush();
		}
		catch (IOException ex)
		{
			// A send failure is only logged at debug level and is not reported to the caller.
			this.logdebug("Chyba pri odesilani: {}",ex.getMessage());
		}
	}

	/**
	 * Runs on the calling thread until end of stream, a socket error or an invalid PDU; a read
	 * timeout ends it without logging.
	 */
	protected void doReceive() {
		int b;
		InputStream inputstream;
		InputData input = new InputData();

		try {
			inputstream = socket.getInputStream();
			while ((b = inputstream.read()) != -1) {
				if (b > 255 || b < 0) {
					logerror("Unrecognized char {}",b);
					socket.close();
					return;
				}
				input.addChar((byte)b);
				if (input.dataReady()) {
					try {
						process(input);
					} catch (IndexOutOfBoundsException e) {
						logerror("Invalid PDU {}",e.getMessage());
						socket.close();
						return;
					}
					// Resets the length and index so the next frame starts fresh in the same
					// buffer.
					input.clear();
				}
			}
		} 
		catch (SocketTimeoutException e) { }
		catch (SocketException ex)
		{
			this.logdebug("Chyba pri prijmu: {}",ex.getMessage());
		}
		catch (IOException ex)
		{
			this.logdebug("Chyba pri prijmu: {}",ex.getMessage());
		}
	}

}
