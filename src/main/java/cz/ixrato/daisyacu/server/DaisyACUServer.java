/*
 * Runs a TLS server for door terminals and their card readers. main loads a properties file,
 * configures Log4j, reads the gold cards, the connection limit and the port, and opens the server
 * socket. It then starts a fixed number of listener threads that share that socket, and each
 * listener serves one connection at a time through its own DaisyACUServer instance. Incoming PDUs
 * are dispatched in process: card credentials become a card number, which is checked against the
 * gold cards or the attendance server over HTTP, and an approved card gets a door-opening command.
 * The static config and goldCards are shared by all threads and are set in main before any
 * listener starts.
 */
package cz.ixrato.daisyacu.server;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Each accepted TCP connection gets its own instance, which overrides process and askServer;
 * config and goldCards are static and read by every listener thread.
 */
public class DaisyACUServer extends DaisyACUSocket {
	
	/***
	 * Teoreticky je mozno mit vice TCP spojeni najednou.
	 * Tato trida pro kazde TCP spojeni rucne spusti jeden thread ktery pak
	 * tvori jednu instanci objektu DaisyACUSocket
	 */
	private static class Listener implements Runnable {
		
		/**
		 * All listeners hold the same ServerSocket and block in accept on it together, so each
		 * incoming connection goes to one idle listener; the number of listeners caps how many
		 * connections are served at once.
		 */
		private ServerSocket serverSocketF;
		private Logger mainlogF;
		private Thread thread;
		/**
		 * Volatile because run sets it on the new thread while the main thread reads it in
		 * isAlive.
		 */
		private volatile boolean isStarted;
		/**
		 * Used only to name threads LISTENER-0, LISTENER-1 and so on; it is incremented only from
		 * main, so numbers keep growing across restarts.
		 */
		private static int listenerNr = 0;
		
		private Listener(ServerSocket serverSocket,Logger mainlog) {
			serverSocketF = serverSocket;
			mainlogF = mainlog;
		}
		
		/**
		 * Builds the listener and starts its thread at once; isStarted is cleared before start so
		 * isAlive can tell a thread that has not yet run from one that has finished.
		 */
		public static Listener createNewListener(ServerSocket serverSocket,Logger mainlog) {
			Listener listener = new Listener(serverSocket,mainlog);
			listener.isStarted = false;
			listener.thread = new Thread(null, listener ,"LISTENER-"+(listenerNr++) );
			listener.thread.start();
			return listener;
		}
		
		/** Tava informace zda prave bezi thread objektu DaisyACUServer */
		public boolean isAlive() {
			// Until run has begun the listener counts as alive, so the watchdog in main does not
			// replace a thread that is still starting.
			if(!isStarted)
				return true;
			return thread.isAlive(); 
		}
		
		@Override
		public void run() {
			isStarted = true;
			try {
				// Tato rada spousti nekonecne dokola a pri kazdem spojeni vytvori instanci DaisyACU
				while(true) {
					mainlogF.info("{}: ceka na spojeni",Thread.currentThread().getName()); 
					// accept blocks until a client connects; after doReceive returns the loop
					// accepts the next client, so one listener serves connections one after
					// another.
					Socket socket = serverSocketF.accept();
					// Reads on the accepted socket wait at most 60 seconds; a
					// SocketTimeoutException is an IOException, so if it reaches this method it
					// ends the thread.
					socket.setSoTimeout(60000);
					String remote = socket.getInetAddress().getHostAddress()+":"+socket.getPort();
					mainlogF.info("{}: TCP spojeni zahajeno {}", Thread.currentThread().getName(), remote);
					DaisyACUServer server = new DaisyACUServer(socket);
					server.doReceive();
					mainlogF.info("{}: TCP spojeni ukonceno {}", Thread.currentThread().getName(), remote);
				}
			}
			catch (IOException e) {
				// Any IOException from accept or the connection ends this thread; main notices
				// within about a second and starts a replacement listener.
				mainlogF.error("{}: {}", Thread.currentThread().getName(), e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	// Lze vytvorit vice TCP spojeni ale vsechna nastrelujeme na jednu URL serveru dochazkoveho systemu.
	protected String url=config.getProperty("url","http://localhost/");
	/**
	 * The instance field url is initialised from this, so config must be loaded in main before any
	 * DaisyACUServer is constructed.
	 */
	protected static DaisyACUConfig config;
	/**
	 * Card numbers, parsed from hex in main, that open the door without asking the attendance
	 * server.
	 */
	protected static Set<Long> goldCards;

	public static void main(String[] args) {
		
		String configFile = "ACU.properties";
		try {
			// With the arguments config=a.properties and config=b.properties the later one wins;
			// substring(7) strips the seven characters of "config=". A missing file yields an
			// empty configuration, so every default below applies; only a read error stops the
			// program.
			for(String arg:args)
				if(arg.startsWith("config="))
					configFile = arg.substring(7);
			config = new DaisyACUConfig(configFile);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		ConfigurationSource source;
		try {
			// Until Configurator.initialize runs there is no configured logger, which is why the
			// earlier errors go to printStackTrace; a missing Log4j file ends the program.
			String log4jConfigFile = config.getProperty("logfile", "log4j2.xml");
			source = new ConfigurationSource(new FileInputStream(log4jConfigFile));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		Configurator.initialize(null, source);
		Logger mainlog = LogManager.getLogger();

		// Same result as getProperty with a default: an absent key gives the file name
		// ACUKeystore.
		String keystoreFile = config.getProperties().getProperty("keystore");
		if(keystoreFile==null) 
			keystoreFile = "ACUKeystore";
		String keystorePassword = config.getProperty("keystorePassword", "KEYSTORE_PASSWORD");
		
		// GoldCard - zlatá karta - musí být zastoupena v konfiguraci jako hexa(16) čísla oddělená čárkou.
		// Zlaté karty mají přednost při kontrole a pokud jsou k dispozici, není dotazován server.
		goldCards = new HashSet<>();
		String goldCardsConfig = config.getProperty("goldcard","");
		// Entries are hex and are not trimmed, so "4A1B2C3D,0A0B0C0D0E" yields 0x4A1B2C3D and
		// 0x0A0B0C0D0E, while " 4A" with a space fails and is only logged. An empty setting splits
		// to one empty string, which the check below skips.
		for(String gc : goldCardsConfig.split(",")) {
			if(gc.isEmpty())
				continue;
			long code;
			try {
				code = Long.valueOf(gc,16);
				goldCards.add(code);
			}
			catch(NumberFormatException e) {
				mainlog.warn("Chyba v parametru goldcard: {}",gc); 
			}
		}
		
		// Udava maximalni pocet soucasne pripojenych terminalu.
		String maxConnectionsConfig = config.getProperty("maxConnections","50");
		// An unparsable value keeps 50; zero starts no listeners at all.
		int maxConnectionsCount = 50;
		try {
			maxConnectionsCount = Integer.valueOf(maxConnectionsConfig,10);
		}
		catch(NumberFormatException e) {
			mainlog.warn("Chyba v parametru maxConnections: {}",maxConnectionsConfig); 
		}
		
		// Udava TCP port na kterem server ceka na spojeni.
		String tcpportstr = config.getProperty("tcpport","9997");
		// Unlike the other numeric settings, a bad port ends startup instead of falling back to
		// 9997.
		int port;
		try {
			port = Integer.parseInt(tcpportstr);
		}
		catch(NumberFormatException e) {
			mainlog.error("Chyba v parametru tcpport: {}",tcpportstr); 
			e.printStackTrace();
			return;
		}

		// Start serveru. 
		mainlog.info("Start ACU Server "+Version.getVersionForProject("DaisyACU"));
		ServerSocket serverSocket;
		try {
			// Always opens the TLS variant; any failure, such as a wrong keystore password,
			// arrives as IllegalStateException and ends main.
			serverSocket = mkACUServerSocket(port, true, keystoreFile, keystorePassword);
		} catch(Exception e) {
			mainlog.error("Chyba pri otevirani TCP portu {}: {}", tcpportstr, e.getMessage());
			e.printStackTrace();
			return;
		}
		mainlog.info("TCP socket otevren, port "+serverSocket.getLocalPort()+", max. spojeni "+maxConnectionsCount);
		
		// Spusteni threadu ktere budou obsluhovat jednotlive TCP spojeni se ovladacimi terminaly. Maximalni pocet je limitovan.
		Listener[] listeners = new Listener[maxConnectionsCount];
		// Every listener shares serverSocket, so up to maxConnectionsCount terminals are served at
		// the same time.
		for(int i =0;i<maxConnectionsCount;i++)
			listeners[i] = Listener.createNewListener(serverSocket,mainlog);
		
		// Instance bez TCP spojeni.
		new DaisyACUServer(null);
		
		// Jednou za vterinu kontrola zda nektere pripojeni nebylo ukonceno a je potreba znova vytvorit novy thread obsluhy spojeni.
		while(!Thread.currentThread().isInterrupted()) {
			// Each second, every listener whose thread has finished is replaced by a new one with
			// the next thread number; the loop ends only when the main thread is interrupted.
			for(int i = 0;i<maxConnectionsCount;i++) {
				if(!listeners[i].isAlive()) {
					mainlog.info(listeners[i].thread.getName()+" ukoncen");
					listeners[i] = Listener.createNewListener(serverSocket,mainlog);
				}
			}
			try {
				Thread.sleep(1000); 
			} catch (InterruptedException e) { break; }
		}
		mainlog.info("ACU server ukoncen"); 
	}

	/**
	 * With ssl the keystore file supplies the server key and certificate for a TLS context,
	 * otherwise a plain socket is opened; checked failures are wrapped in IllegalStateException so
	 * the caller handles a single exception type.
	 */
	private static ServerSocket mkACUServerSocket(int portNumber, boolean ssl, String sslFile, String sslPass)
			throws IllegalStateException {
		ServerSocket serverSocket;
		if(ssl) {
			try {
				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// The same password opens the keystore and, in kmf.init, the private key, so both
				// must match it.
				keyStore.load(new FileInputStream(sslFile), sslPass.toCharArray());
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(keyStore);
				SSLContext ctx = SSLContext.getInstance("TLS");
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keyStore, sslPass.toCharArray());
				// Null trust managers and a null random source let the JSSE defaults apply; only
				// the key managers come from the keystore.
				ctx.init(kmf.getKeyManagers(), null, null);
				SSLServerSocketFactory factory = ctx.getServerSocketFactory();
				serverSocket = factory.createServerSocket(portNumber);
			}
			catch(Exception e) {
				e.printStackTrace();
				throw new IllegalStateException(e);
			}
		}
		else {
			try {
				serverSocket = new ServerSocket(portNumber);
				// In the plain branch accept gives up after 15 seconds with a
				// SocketTimeoutException, which ends a listener thread until the watchdog replaces
				// it.
				serverSocket.setSoTimeout(15000);
			} catch (IOException e) {
				e.printStackTrace();
				throw new IllegalStateException(e);
			}
		}
		return serverSocket;
	}

	/**
	 * Seconds that askServer keeps reading the attendance server's answer; set per instance in the
	 * constructor.
	 */
	protected int timeOutServer;
	
	/*** Constructor */
	public DaisyACUServer(Socket socket) {
		super(socket);
		// A value that is not a base-10 integer keeps the default of 5 seconds and logs a warning.
		String timeOutServerConfig = config.getProperty("timeOutServer","5");
		timeOutServer = 5;
		try {
			timeOutServer = Integer.valueOf(timeOutServerConfig,10);
		}
		catch(NumberFormatException e) {
			logwarn("Chyba v parametru timeOutServer: {}",timeOutServerConfig); 
		}
	}
	
	/** Prevede predano pole bytu na textovou hex reprezentaci (pro zaznam v logu). */ 
	protected static String deviceId2String(byte[] deviceID) {
		// Each byte becomes two upper-case hex digits, negative bytes as their unsigned value:
		// {0x0A, (byte)0xFF} gives "0AFF", and an empty array gives "".
		StringBuilder sb = new StringBuilder();
		for(int i = 0;i<deviceID.length;i++)
			sb.append(String.format("%02X",deviceID[i]));
		return sb.toString();
	}

	/** SourceDetails */
	private static enum cardtype {
		mifare_classic_1k,
		mifare_desfire
	};
	
	/**
	 * Z predanych CredentialBlock vybere kod karty.
	 */
	protected Long getCardCode(CredentialBlock[] cb) {
		// The type comes from the first SourceDetails block (interpretation 256) if there is one,
		// otherwise from the data length of the card block.
		cardtype type = null;
		// 256 = SourceDetails (typ karty)
		for(CredentialBlock b:cb)
			if(b.interpretation==256) {
				if(b.length!=2||b.validBits!=8||b.data.length!=2) {
					logwarn("CredentialBlock SourceDetails neodpovida dokumentaci length={}, validBits={}", b.length, b.validBits);
					return null;
				}
				// Only data[0]==1 is accepted; data[1] of 1 or 4 picks the type, and any other
				// value leaves type null so the data length decides below.
				if(b.data[0]!=1) {
					logwarn("Neznamy typ karty {} {}",b.data[0],b.data[1]);
					return null;
				}
				if(b.data[1]==1)
					type = cardtype.mifare_classic_1k;
				else if(b.data[1]==4) 
					type = cardtype.mifare_desfire;
				break;
			}
		// 512 = data karty
		for(CredentialBlock b:cb)
			if(b.interpretation==512) {
				// Only the first block with interpretation 512 is used; seven bytes mean DESFire
				// and four mean Classic 1K, and a known type with the other length is rejected.
				if(type==null) {
					if(b.data.length==7) 
						type=cardtype.mifare_desfire;
					else if(b.data.length==4) 
						type=cardtype.mifare_classic_1k;
					else {
						logwarn("Chybi SourceDetails, neznama delka dat CredentialBlock ({}) -> nelze urcit typ karty",b.data.length); 
						return null;
					}
				}
				else {
					if( (type==cardtype.mifare_classic_1k && b.data.length!=4) || (type==cardtype.mifare_desfire && b.data.length!=7)) {
						logwarn("Neodpovida typ karty ({}) a delka dat CredentialBlock ({})",type.name(),b.data.length); 
						return null;
					}
				}
				long code;
				switch(type) {
				case mifare_classic_1k:
					code = 0;
					// Classic 1K reads four bytes big-endian, so data 04 A1 B2 C3 gives
					// 0x04A1B2C3; the & 0xFF keeps negative bytes from filling the upper bits with
					// ones.
					for(int k = 0;k<=3;k++) {
						code <<= 8;
						code |= b.data[k] & 0xFF;
					}
					break;
				case mifare_desfire:
					code = 0;
					// DESFire takes bytes 5 down to 1 in reverse and ignores bytes 0 and 6, so
					// data 00 11 22 33 44 55 66 gives 0x5544332211, at most 40 bits, which fits
					// the ten hex digits of %010X in process.
					for(int k = 5;k>=1;k--) {
						code <<= 8;
						code |= b.data[k] & 0xFF;
					}
					break;
				default:
					throw new IllegalStateException(String.format("Typ karty neni implementovan ({})", type!=null?type.name():"null"));
				}
				return code;
			}
		// With no card-data block there is no code, and process then sends nothing.
		return null;
	}

	/**
	 * Odesle dotaz na dochazkovy system, zda pro predane cislo karty je platna dochazkova akce.
	 * @return Vraci true pokud pro dany kod karty existuje platna dochazkova akce na vybranem terminalu
	 */
	@Override
	protected boolean askServer(String doorID, String code) {
			
		// Pro zadany kod ctecky se ptame serveru, zda ma nastavenou nejakou planovou dochazkovou akci co odpovida zadanemu cislu ctecky a nasnimane karte.
		String requestUrl = this.url + "?readerID=APERIO" + "&actionID=" + doorID + "&data=" + code;
		// Only the base URL is logged; readerID is fixed, and doorID and code are appended as
		// given.
		logdebug("> {}", this.url);

		HTTPPage page = new HTTPPage(requestUrl);
		// The exception is ignored, leaving the HTTPPage encoding unchanged.
		try {page.setEncoding("UTF-8");}catch(UnsupportedEncodingException e) {}
		try {
			InputStreamReader isr = page.get(); 
			boolean returnvalue = false;
			if(isr!=null) {
				try (BufferedReader inp = new BufferedReader(isr)) {
					String line;
					// Lines are read until a ROW3 line arrives or timeOutServer seconds (5000 ms
					// with the default) have passed. The clock is checked only after each readLine
					// returns, so a single blocking read is not cut short. After end of stream
					// readLine keeps returning null and the loop repeats until the time has
					// passed.
					long startMilis = System.currentTimeMillis();
					while(true) {
						line = inp.readLine();
						if(startMilis+this.timeOutServer*1000<System.currentTimeMillis()) 
							break;
						if(line==null)
							continue;
						logdebug("< {}",line); 
						// ROW1 text is only logged and does not change the result.
						if(line.startsWith("ROW1: ")&&line.length()>6) {
							String row1 = line.substring(6);
							loginfo("Hlaseni serveru: {} pro {}/{}",row1,code,doorID);
						}
						// The length check guarantees row3 has at least one character. The first
						// ROW3 line decides and ends reading: "ROW3: 2" allows the card, while
						// "ROW3: 0" or "ROW3: A" refuses it.
						if(line.startsWith("ROW3: ")&&line.length()>6) {
							String row3 = line.substring(6);
							if(row3.charAt(0)>='1'&&row3.charAt(0)<='9')
								returnvalue = true;
							break;
						}
					}
				}
			}
			return returnvalue;
		} catch (HTTPPage.HTTPPageException ex) {
			logwarn("Nelze komunikovat se serverem dochazky: {}",ex.getMessage());
		} catch (IOException ex) {
			logwarn("Chyba pri komunikaci se serverem dochazky: {}",ex.getMessage());
		}
		return false;

	}

	/**
	 * Zpracuje prijate data, pripadne odesle odpoved. 
	 */
	@Override
	protected void process(InputData input) {
		// A fresh message is made for each PDU; each replying case clears it with the response
		// type before adding fields, and cases that only log never send it.
		OutputData message = new OutputData(null);
		
		input.beginProcess();
		pdu_types type = input.getPDU_Type();
		int len=input.getLength();
	
		// For an unknown type, buffer[1] is logged as the type and buffer[0] as the length, and
		// nothing is answered.
		if(type==null) {
			logwarn("Neznamy PDU: {} [len={}]",input.buffer[1],input.buffer[0]);
			return;
		}
		// Status requests are answered below but kept out of the debug log.
		if(!type.equals(pdu_types.DP_PDU_TYPE_STATUS_REQ))
			logdebug("Prijato: {}/{} [len={}]",type.name(),type.value,len);

		switch(type) {
		
			// HELLO is answered with four fixed unsigned values.
			case DP_PDU_TYPE_HELLO_REQ: {
				message.clear(pdu_types.DP_PDU_TYPE_HELLO_RESP);
				message.addUint(1);
				message.addUint(2);
				message.addUint(0);
				message.addUint(8);
				send(message);
				break;
			}
		
			case DP_PDU_TYPE_KEYPAD_NTF: {
				String deviceGroupID = input.getID();
				DoorSide doorSide = input.getDoorSide();
				String keys = input.getString();
				logdebug("deviceGroupID={} doorSide={} keys={}",deviceGroupID,doorSide.name(),keys);
				break;
			}
	
			// Ctecka nahlasila pouziti karty. 
			case DP_PDU_TYPE_CREDENTIAL_NTF: {
				String deviceGroupID = input.getID();
				DoorSide doorSide = input.getDoorSide();
				int cbCount = input.getUint();
				// The count is checked against the PDU length before allocating, so a count of 300
				// in a PDU with len 40 is logged and the PDU ignored.
				if(cbCount<0||cbCount>len) {
					logwarn("Neplatny pocet CredentialBlock: {} [len={}]",cbCount,len);
					break;
				}
				CredentialBlock[] cb = new CredentialBlock[cbCount];
				for(int i = 0;i<cbCount;i++)
					cb[i] = input.getCredentialBlock();
				logdebug("deviceGroupID={} doorSide={}",deviceGroupID,doorSide.name());
				for(int i = 0;i<cbCount;i++) {
					StringBuilder sb = new StringBuilder();
					sb.append("Credential: interpretation="+cb[i].interpretation+" validBits="+cb[i].validBits);
					// The dump stops at the smaller of the declared length and the real data
					// array.
					for(int ii = 0;ii<cb[i].length&&ii<cb[i].data.length;ii++)
						sb.append(String.format(" %02X", cb[i].data[ii]));
					logdebug("{}",sb.toString());
				}
				Long code = getCardCode(cb); 
				if(code==null) break;
				// 0 means refused, 1 allowed by the attendance server and 2 a gold card; gold
				// cards are checked first, so the server is never asked about them.
				int open = 0; // nepovoleno
				if(goldCards.contains(code))
					open = 2; // vzdy povoleno, nekontrolujeme server
				else if(askServer(deviceGroupID,String.format("%010X", code))) 
					open = 1; // Povoleno, cislo odpovida planovane dochazkove akci.
				
				loginfo("Pouziti karty {}, deviceGroupID={} vysledek: {}", 
						String.format("%010X",code), deviceGroupID, (open==0?"zamitnuto":(open==1?"otevreno":
							"zlata karta")) );
				// A refused card gets no reply; only an allowed card triggers DOOR_OPENING_CMD for
				// the same device group.
				if(open==0) break;
				
				message.clear(pdu_types.DP_PDU_TYPE_DOOR_OPENING_CMD);
				message.addID(deviceGroupID);
				message.addBoolean(true);
				message.addBoolean(true);
				message.addTimingMode(TimingMode.TIME);
				message.addUint(60);
				send(message);
			
				break;
			}
	
			// Terminal se nahlasil.
			case DP_PDU_TYPE_DOOR_NOTIFICATION: {
				String deviceGroupID = input.getID();
				String name = input.getString();
				String location = input.getString();
				DeviceGroupInfoNotificationType deviceGroupInfoNotificationType = input.getDeviceGroupInfoNotificationType();
				logdebug("deviceGroupID={} name={} location={} deviceGroupInfoNotificationType={}", 
						deviceGroupID, name, location, deviceGroupInfoNotificationType.name());
				
				// Dotaz na podporovane rezimy dveri.
				message.clear(pdu_types.DP_PDU_TYPE_GetSupportedDoorModesCommand);
				// A reported door is asked for its supported modes; the
				// GetSupportedDoorModesResult case only logs the reply.
				message.addID(deviceGroupID); 
				send(message);
		
				break;
			}
	
			case DP_PDU_TYPE_GetSupportedDoorModesResult: {
				String deviceGroupID = input.getID();
				int modesCnt = input.getUint();
				// Same bound check as for the credential blocks, made before the array is
				// allocated.
				if(modesCnt<0||modesCnt>len) {
					logwarn("Neplatny pocet DoorMode: {} [len={}]",modesCnt,len);
					break;
				}
				DoorMode[] doorModes = new DoorMode[modesCnt];
				for(int i = 0;i<modesCnt;i++)
					doorModes[i] = input.getDoorMode();
				
				StringBuilder sb = new StringBuilder();
				sb.append("deviceGroupID="+deviceGroupID);
				for(int i = 0;i<modesCnt;i++) 
					sb.append(" "+doorModes[i].name());
				logdebug("{}",sb.toString());
				break;
			}
	
			case DP_PDU_TYPE_DOOR_OPENING_RES: {
				String deviceGroupID = input.getID();
				Status status = input.getStatus();
				logdebug("deviceGroupID={} status={}", deviceGroupID, status.name());
				break;
			}
	
			case DP_PDU_TYPE_SetDoorModeResult: {
				String deviceGroupID = input.getID();
				Status status = input.getStatus();
				logdebug("deviceGroupID={} status={}", deviceGroupID, status.name());
				break;
			}
	
			case DP_PDU_TYPE_STATUS_REQ: {
				message.clear(pdu_types.DP_PDU_TYPE_STATUS_RESP);
				message.addStatus(Status.OK);
				send(message);
				break;
			}
	
			case DP_PDU_TYPE_DTC_STATUS_NTF: {
				byte[] deviceID = input.getDeviceID();
				DtcInfo dtcInfo = input.getDtcInfo();
				logwarn("DTC_STATUS_NTF: deviceID={} DTC_ID={} failing={} confirmed={} completed={}", 
						deviceId2String(deviceID), String.format("%08X",dtcInfo.DTC_ID), 
						dtcInfo.failing?"true":"false", dtcInfo.confirmed?"true":"false", dtcInfo.completed?"true":"false");
				break;
			}
	
			case DP_PDU_TYPE_GET_TIME_RES: 
			case DP_PDU_TYPE_TIME_NOTIFICATION: {
				byte[] deviceID = input.getDeviceID();
				Time time = input.getTime();
				Calendar cal = time.getCalendar();
				StringBuilder sb = new StringBuilder();
				sb.append("deviceID="); sb.append(deviceId2String(deviceID));
				// A timestamp of zero or less means the device reports no time.
				if(time.timestamp>0) 
					sb.append(" time="+cal.getTime().toString());
				else {
					// Only an unsolicited TIME_NOTIFICATION without a time triggers SET_TIME_CMD
					// with the server's current clock; a GET_TIME_RES without a time is only
					// logged.
					if(type.equals(pdu_types.DP_PDU_TYPE_TIME_NOTIFICATION)) {
						sb.append(" no time");
						message.clear(pdu_types.DP_PDU_TYPE_SET_TIME_CMD);
						message.addDeviceID(deviceID);
						time = new Time();
						cal = Calendar.getInstance(); // Nastavit cas ze serveru
						time.setCalendar(cal);
						message.addTime(time);
						send(message);
					}
				}
				logdebug("{}",sb.toString());
				break;
			}
	
			case DP_PDU_TYPE_SET_TIME_RES: {
				byte[] deviceID = input.getDeviceID();
				Status status = input.getStatus();
				logdebug("deviceID={} status={}", deviceId2String(deviceID), status.name());
				
				// After a set-time result the device is asked for its time, and the answer comes
				// back through the GET_TIME_RES case. Notification, set, result, get and result
				// thus form one chain.
				message.clear(pdu_types.DP_PDU_TYPE_GET_TIME_CMD);
				message.addDeviceID(deviceID);
				send(message);
				
				break;
			}
	
			case DP_PDU_TYPE_DOOR_STATE_RES: {
				String deviceGroupID = input.getID();
				DoorState doorState = input.getDoorState();
				logdebug("deviceGroupID={} doorState={}", deviceGroupID, doorState.name());
				break;
			}
	
			case DP_PDU_TYPE_LOCK_STATE_RES: {
				String deviceGroupID = input.getID();
				LockState lockState = input.getLockState();
				logdebug("deviceGroupID={} lockState={}", deviceGroupID, lockState.name());
				break;
			}
			
			default: {
				StringBuilder sb = new StringBuilder();
				// Logs bytes from index 2 through len as signed decimals separated by commas; for
				// len 4 that is buffer[2], buffer[3] and buffer[4].
				for(int i = 2;i<len+1;i++) {
					if(i>2)
						sb.append(", ");
					sb.append(input.buffer[i]);
				}
				logdebug("{}",sb.toString());
				break;
			}
	
		}
	}

	/** 
	 * Konfigurace ze souboru properties.
	 * Struktura souboru je: key one=Hodnota jedna\n key two=value 2\n 
	 * Nacte obsah daneho souboru do pameti; pokud soubor neexistuje, zustane konfigurace prazdna. 
	 */
	private static class DaisyACUConfig {
		/**
		 * Stays empty when the file does not exist, so every lookup returns its default.
		 */
		private Properties props;
		public DaisyACUConfig(String path) throws IOException {
			init(path);
		}
		private void init(String path) throws IOException {
			props = new Properties();
			InputStream configStream;
			try {
				configStream = new FileInputStream(path);
			}
			catch(FileNotFoundException e) {
				// A missing file is not an error; only a failure while reading an existing file
				// throws.
				return;
			}
			props.load(configStream);
			configStream.close();
		}
		public Properties getProperties() {
			return props;
		}
		/**
		 * Only a missing key gives the default; a key present with an empty value returns "".
		 */
		public String getProperty(String key, String defaultValue) {
			String value = props.getProperty(key);
			if(value==null) return defaultValue;
			return value;
		}
	}
	
}
