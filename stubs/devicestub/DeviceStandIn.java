/*
 * Stand-in for the networked home-theatre device that the remote controls. This project does not
 * rebuild that device: the stand-in only plays its part on loopback, for the tests (in-process,
 * several instances at once) and for the start command below.
 *
 * Start it (as root, since it answers on port 80; stop it with Ctrl-C):
 *   mvn -q test-compile exec:java -Dexec.mainClass=devicestub.DeviceStandIn -Dexec.classpathScope=test
 * with any setting as -Dstandin.<name>=<value>, e.g. -Dstandin.name=Living -Dstandin.generation=13SP
 *
 * What it does:
 * - UPnP: announces device type urn:schemas-upnp-org:device:MediaRenderer:1 through the library's
 *   device side, bound to its own (loopback) address only; all it sends stays on loopback.
 *   Note: a control point of the same library sends its M-SEARCH wherever the routing table
 *   sends 239.255.255.250, which is not loopback by default. Run what searches for the stand-in
 *   where that route is loopback, e.g. in a network namespace of its own:
 *     unshare -n sh -c 'ip link set lo up; ip route add 224.0.0.0/4 dev lo; <command>'
 * - HTTP on <address>:80: answers the model and capability CGIs and the command CGIs
 *   /WAN/<simplename>/<simplename>_<cgi>.cgi. Each request is printed, applied to the device
 *   state below and recorded for the tests; every reply closes the connection.
 * - Command bodies are those of res/values/commands.xml (the text after the 4-character prefix).
 *
 * Settings (java.util.Properties, or system properties standin.<name> for main):
 *   name          friendly name                        "Theater Stand-in"
 *   address       loopback address to use              127.0.0.1
 *   number        device number (model reply)          0040
 *   kind          device kind (model reply)            1
 *   model         model code (model reply)             STANDIN
 *   simplename    name in the command URLs             Theater
 *   connectname   optional fifth field (model reply)   none
 *   version       capability version                   1
 *   generation    12SP or 13SP                         12SP
 *   area          area code                            P
 *   speakers      speaker count                        6
 *   hdmi          HDMI input count                     2
 *   ipod          dock input, 13SP only (0 or 1)       1
 *   keyboard      3 single-byte, 2 multi-byte          3
 *   trailer       true: a trailer is playing           false
 *   trailerflags  hex flag word reported with the trailer (bit 59 no skip, bit 60 no time seek,
 *                 bit 61 no slow)                      0000000000000000
 */
package devicestub;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.ssdp.SSDP;
import org.cybergarage.upnp.ssdp.SSDPNotifyRequest;
import org.cybergarage.upnp.ssdp.SSDPPacket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DeviceStandIn {
	/** The UPnP device type the app searches for */
	public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";

	/** Play states, in the app's numbering (DefineValues.PLAYSTATUS_*) */
	public static final int STATE_STOP = 0;
	public static final int STATE_PLAY = 1;
	public static final int STATE_PAUSE = 2;
	public static final int STATE_SEARCH_FW = 4;
	public static final int STATE_SEARCH_BW = 5;
	public static final int STATE_SLOW_FW = 6;
	public static final int STATE_SLOW_BW = 7;

	/** Lengths of the main title, one of its chapters and the trailer, in seconds */
	private static final int TITLE_SECONDS = 7200;
	private static final int CHAPTER_SECONDS = 600;
	private static final int TRAILER_SECONDS = 120;

	/** First line of every status reply: the app only needs a third field that is not 0 */
	private static final String STATUS_LINE = "00,,1";

	/** Input commands, indexed by the media number the sound status reports */
	private static final String[] INPUTS = {
		"cCMD_INPUT_DISC", "cCMD_INPUT_SD", "cCMD_INPUT_USB", "cCMD_INPUT_DOCK", "cCMD_INPUT_RADIO",
		"cCMD_INPUT_AUX", "cCMD_INPUT_ARC", "cCMD_INPUT_DIN", "cCMD_INPUT_HDMI1", "cCMD_INPUT_HDMI2",
	};

	/** Description handed to the UPnP device; name and UDN are set after loading */
	private static final String DESCRIPTION =
		"<?xml version=\"1.0\"?>\n"
		+ "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
		+ "<specVersion><major>1</major><minor>0</minor></specVersion>\n"
		+ "<device>\n"
		+ "<deviceType>" + DEVICE_TYPE + "</deviceType>\n"
		+ "<friendlyName>stand-in</friendlyName>\n"
		+ "<manufacturer>stand-in</manufacturer>\n"
		+ "<modelName>stand-in</modelName>\n"
		+ "<UDN>uuid:stand-in</UDN>\n"
		+ "</device>\n"
		+ "</root>\n";

	/**
	 * One request as it arrived: the path and the body.
	 */
	public static class Request {
		public final String path;
		public final String body;

		public Request(String path, String body) {
			this.path = path;
			this.body = body;
		}

		@Override
		public String toString() {
			return path + " " + body;
		}
	}

	private final Properties mSettings;
	private final String mAddress;
	private final String mSimpleName;
	private ServerSocket mServer = null;
	private Thread mAcceptThread = null;
	private Device mDevice = null;
	/** Requests since start or the last clear; waiters are woken on it */
	private final List<Request> mRequests = new ArrayList<Request>();
	/** Text received by the string command since start or the last clear */
	private final StringBuilder mText = new StringBuilder();

	/** Sound state: vol, media, srBD, srTV, soundTV, eq, woofer, hbass, whisper, cfocus */
	private final int[] mSound = {30, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private int mKeyboard;
	private boolean mTrailer;
	private String mTrailerFlags;
	private int mPlayState = STATE_PLAY;
	/** Play position in ms at the time mPositionAt */
	private long mPosition = 0;
	private long mPositionAt = System.currentTimeMillis();

	/**
	 * @param settings settings as listed at the top of the file; null or missing ones take the
	 *            defaults
	 */
	public DeviceStandIn(Properties settings) {
		mSettings = (settings != null) ? settings : new Properties();
		mAddress = setting("address", "127.0.0.1");
		mSimpleName = setting("simplename", "Theater");
		mKeyboard = Integer.parseInt(setting("keyboard", "3"));
		mTrailer = Boolean.parseBoolean(setting("trailer", "false"));
		mTrailerFlags = setting("trailerflags", "0000000000000000");
	}

	private String setting(String name, String def) {
		return mSettings.getProperty(name, def);
	}

	/**
	 * Opens port 80 on the address and starts the UPnP device there. If no UPnP interface is set
	 * yet, the address becomes the library's interface.
	 */
	public synchronized void start() throws IOException {
		InetAddress addr = InetAddress.getByName(mAddress);
		// All traffic stays on this machine.
		if (!addr.isLoopbackAddress()) {
			throw new IllegalArgumentException("not a loopback address: " + mAddress);
		}
		if (HostInterface.getInterface() == null || HostInterface.getInterface().length() == 0) {
			HostInterface.setInterface(mAddress);
		}

		final ServerSocket server = new ServerSocket();
		try {
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(addr, 80));
		} catch (IOException e) {
			server.close();
			throw e;
		}
		mServer = server;
		mAcceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						final Socket client = server.accept();
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								serve(client);
							}
						}, "standin-http");
						t.setDaemon(true);
						t.start();
					} catch (IOException e) {
						// closed by stop()
						return;
					}
				}
			}
		}, "standin-accept " + mAddress);
		mAcceptThread.setDaemon(true);
		mAcceptThread.start();

		try {
			mDevice = new Device() {
				// The library sends NOTIFY from an unbound socket, which the routing table may
				// send out of another interface: these go from a socket bound to the loopback
				// address, which keeps them on the loopback interface.
				@Override
				public void announce(String bindAddr) {
					sendNotify(this, "ssdp:alive");
				}

				@Override
				public void byebye(String bindAddr) {
					sendNotify(this, "ssdp:byebye");
				}

				// The LOCATION of a search reply names the address of the socket that took the
				// search (127.0.0.1, see below): it must name this stand-in's address.
				@Override
				public boolean postSearchResponse(SSDPPacket packet, String st, String usn) {
					packet.setLocalAddress(mAddress);
					return super.postSearchResponse(packet, st, usn);
				}
			};
			mDevice.loadDescription(DESCRIPTION);
			mDevice.setFriendlyName(setting("name", "Theater Stand-in"));
			mDevice.setUDN("uuid:standin-" + mAddress.replace('.', '-'));
			// The description is served on this address alone, so several stand-ins (127.0.0.1,
			// 127.0.0.2, ...) can run in one process. The search socket joins the multicast
			// group on the interface owning its bind address; only 127.0.0.1 is listed on the
			// loopback interface (another address would join on the default interface).
			InetAddress[] binds = {addr};
			InetAddress[] ssdpBinds = {InetAddress.getByName("127.0.0.1")};
			mDevice.setHTTPBindAddress(binds);
			mDevice.setSSDPBindAddress(ssdpBinds);
			if (!mDevice.start()) {
				throw new IOException("UPnP device did not start on " + mAddress);
			}
		} catch (Exception e) {
			stop();
			throw (e instanceof IOException) ? (IOException) e : new IOException(e);
		}
	}

	/**
	 * Stops the UPnP device (byebye) and frees port 80.
	 */
	public synchronized void stop() {
		if (mDevice != null) {
			mDevice.stop();
			mDevice = null;
		}
		if (mServer != null) {
			try {
				mServer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mServer = null;
		}
		// The port is free once the thread blocked in accept() has left it.
		if (mAcceptThread != null) {
			try {
				mAcceptThread.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			mAcceptThread = null;
		}
	}

	/**
	 * Sends the three NOTIFY messages of the device (root, UDN, type) to the SSDP group from a
	 * socket bound to this stand-in's address.
	 */
	private void sendNotify(Device device, String nts) {
		String udn = device.getUDN();
		String[] types = {"upnp:rootdevice", udn, DEVICE_TYPE};
		DatagramSocket sock = null;
		try {
			sock = new DatagramSocket(new InetSocketAddress(mAddress, 0));
			for (int i = 0; i < types.length; i++) {
				SSDPNotifyRequest req = new SSDPNotifyRequest();
				req.setServer(UPnP.getServerName());
				req.setHost(SSDP.ADDRESS, SSDP.PORT);
				req.setNTS(nts);
				req.setNT(types[i]);
				req.setUSN((i == 1) ? udn : udn + "::" + types[i]);
				if (nts.equals("ssdp:alive")) {
					req.setLeaseTime(device.getLeaseTime());
					req.setLocation(device.getLocationURL(mAddress));
				}
				byte[] data = req.toString().getBytes("UTF-8");
				sock.send(new DatagramPacket(data, data.length, InetAddress.getByName(SSDP.ADDRESS), SSDP.PORT));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (sock != null) {
				sock.close();
			}
		}
	}

	public String getAddress() {
		return mAddress;
	}

	/**
	 * @return the description URL the device announces (its port is the library's choice)
	 */
	public synchronized String getLocation() {
		return (mDevice != null) ? mDevice.getLocationURL(mAddress) : null;
	}

	/**
	 * @return a copy of the requests received since start or the last clear
	 */
	public List<Request> getRequests() {
		synchronized (mRequests) {
			return new ArrayList<Request>(mRequests);
		}
	}

	/**
	 * Waits for a request whose path or body contains the text, among those received since start
	 * or the last clear. A request is listed once the device state has taken it.
	 * @return the first such request, or null after the timeout
	 */
	public Request waitForRequest(String text, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (mRequests) {
			while (true) {
				for (Request r : mRequests) {
					if (r.path.contains(text) || r.body.contains(text)) {
						return r;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				mRequests.wait(left);
			}
		}
	}

	/**
	 * Forgets the requests and the string text received so far.
	 */
	public void clearRequests() {
		synchronized (mRequests) {
			mRequests.clear();
			mText.setLength(0);
		}
	}

	/**
	 * @return the text received by the string command (URL-decoded, all parts in order)
	 */
	public String getReceivedText() {
		synchronized (mRequests) {
			return mText.toString();
		}
	}

	// Sound state, as the sound status reports it.
	public synchronized int getVolume() { return mSound[0]; }
	public synchronized int getMedia() { return mSound[1]; }
	public synchronized int getSurroundBD() { return mSound[2]; }
	public synchronized int getSurroundTV() { return mSound[3]; }
	public synchronized int getSoundTV() { return mSound[4]; }
	public synchronized int getEq() { return mSound[5]; }
	public synchronized int getWoofer() { return mSound[6]; }
	public synchronized int getHBass() { return mSound[7]; }
	public synchronized int getWhisper() { return mSound[8]; }
	public synchronized int getCenterFocus() { return mSound[9]; }

	// Playback state.
	public synchronized int getPlayState() { return mPlayState; }
	public synchronized int getPlaySeconds() { return position(); }
	public synchronized boolean isTrailer() { return mTrailer; }

	/**
	 * @param mode 3 single-byte (one request per character), 2 multi-byte
	 */
	public synchronized void setKeyboard(int mode) {
		mKeyboard = mode;
	}

	/**
	 * Starts (true) a trailer playing from its start, or ends it (false): the main title then
	 * plays from its start.
	 */
	public synchronized void setTrailer(boolean on) {
		mTrailer = on;
		mPlayState = STATE_PLAY;
		seek(0);
	}

	/**
	 * @param hex the flag word reported with the trailer, e.g. "0800000000000000" forbids the skip
	 */
	public synchronized void setTrailerFlags(String hex) {
		mTrailerFlags = hex;
	}

	/**
	 * Reads one request, answers it and closes the connection.
	 */
	private void serve(Socket s) {
		try {
			s.setSoTimeout(5000);
			// The app ends lines with "\n" and counts Content-Length in characters.
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			String line = in.readLine();
			if (line == null) {
				return;
			}
			String[] request = line.split(" ");
			String path = (request.length > 1) ? request[1] : "";
			int length = 0;
			while ((line = in.readLine()) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
					length = Integer.parseInt(line.substring(colon + 1).trim());
				}
			}
			char[] buf = new char[length];
			int got = 0;
			while (got < length) {
				int n = in.read(buf, got, length - got);
				if (n < 0) {
					break;
				}
				got += n;
			}
			String body = new String(buf, 0, got);
			System.out.println("standin " + mAddress + ": " + request[0] + " " + path + " [" + body + "]");

			String reply = handle(path, body);
			synchronized (mRequests) {
				mRequests.add(new Request(path, body));
				mRequests.notifyAll();
			}

			String head = (reply != null) ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found";
			byte[] data = ((reply != null) ? reply + "\r\n" : "").getBytes("UTF-8");
			OutputStream out = s.getOutputStream();
			out.write((head + "\r\nContent-Type: text/plain\r\nContent-Length: " + data.length
					+ "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
			out.write(data);
			out.flush();
		} catch (Exception e) {
			// Commands sent without a reply read hang up at once: nothing to answer.
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Applies a request to the device state.
	 * @return the reply body (lines joined by CRLF), or null for an unknown path
	 */
	private String handle(String path, String body) {
		if (path.equals("/WAN/getdevicemodel.cgi")) {
			String model = setting("kind", "1") + "," + setting("model", "STANDIN") + ",0," + mSimpleName;
			if (mSettings.getProperty("connectname") != null) {
				model += "," + setting("connectname", "");
			}
			return "00,," + setting("number", "0040") + "\r\n" + model;
		}
		if (path.equals("/WAN/getallowedvalue_player.cgi")) {
			String generation = setting("generation", "12SP");
			String area = setting("area", "P") + "," + setting("speakers", "6") + "," + setting("hdmi", "2");
			if (generation.equals("13SP")) {
				area += "," + setting("ipod", "1");
			}
			return setting("version", "1") + "\r\n" + generation + "\r\n" + area;
		}

		String prefix = "/WAN/" + mSimpleName + "/" + mSimpleName + "_";
		if (!path.startsWith(prefix) || !path.endsWith(".cgi")) {
			return null;
		}
		String cgi = path.substring(prefix.length(), path.length() - ".cgi".length());
		// Bodies with arguments are "name:arg[:arg]".
		String[] args = body.split(":", 3);
		try {
			synchronized (this) {
				if (cgi.equals("ctrl")) {
					return control(body);
				} else if (cgi.equals("volume_ctrl") && args[0].equals("cCMD_VOLUME")) {
					mSound[0] = Integer.parseInt(args[1]);
				} else if (cgi.equals("chg_theater_sound") && args[0].equals("cCMD_SOUND")) {
					// kind 1..8: srBD, srTV, soundTV, eq, woofer, hbass, whisper, cfocus
					int kind = Integer.parseInt(args[1]);
					if (kind >= 1 && kind <= 8) {
						mSound[kind + 1] = Integer.parseInt(args[2]);
					}
				} else if (cgi.equals("play_tmcode") && args[0].equals("cCMD_PLAY_TIME")) {
					// "N.0F" or "N.0f": parseFloat takes the suffix.
					if (mTrailer) {
						setTrailer(false);
					} else {
						seek((int) Float.parseFloat(args[1]));
					}
				} else if (cgi.equals("string_send") && args[0].equals("cCMD_STRING")) {
					synchronized (mRequests) {
						mText.append(URLDecoder.decode(args[2], "UTF-8"));
					}
				}
			}
		} catch (Exception e) {
			System.out.println("standin " + mAddress + ": bad request " + e);
		}
		return "00";
	}

	/**
	 * Applies a ctrl.cgi body. Called with the lock held.
	 * @return the reply body
	 */
	private String control(String body) {
		if (body.equals("cCMD_GET_SOUND_STATUS")) {
			StringBuilder sb = new StringBuilder(STATUS_LINE + "\r\n");
			for (int i = 0; i < mSound.length; i++) {
				sb.append((i > 0) ? "," : "").append(mSound[i]);
			}
			return sb.toString();
		}
		if (body.equals("cCMD_GET_PLAY_STATUS")) {
			// kind (0 main title, 2 trailer), state, 1, position, length, title, titles, chapter,
			// chapters, flag word
			int pos = position();
			if (mTrailer) {
				return STATUS_LINE + "\r\n2," + mPlayState + ",1," + pos + "," + TRAILER_SECONDS
						+ ",1,1,1,1," + mTrailerFlags;
			}
			return STATUS_LINE + "\r\n0," + mPlayState + ",1," + pos + "," + TITLE_SECONDS
					+ ",1,1," + (pos / CHAPTER_SECONDS + 1) + "," + (TITLE_SECONDS / CHAPTER_SECONDS)
					+ ",0000000000000000";
		}
		if (body.equals("cCMD_GET_PLAY_MODE")) {
			return STATUS_LINE + "\r\n" + mPlayState;
		}
		if (body.equals("cCMD_GET_KEYBOARD")) {
			return STATUS_LINE + "\r\n" + mKeyboard;
		}

		for (int i = 0; i < INPUTS.length; i++) {
			if (body.equals(INPUTS[i])) {
				mSound[1] = i;
			}
		}
		int chapter = position() / CHAPTER_SECONDS;
		if (body.equals("cCMD_RC_PLAY")) {
			setState(STATE_PLAY);
		} else if (body.equals("cCMD_RC_PAUSE")) {
			setState(STATE_PAUSE);
		} else if (body.equals("cCMD_RC_STOP")) {
			setState(STATE_STOP);
			seek(0);
		} else if (body.equals("cCMD_RC_SKIP_NEXT")) {
			if (mTrailer) {
				setTrailer(false);
			} else {
				seek((chapter + 1) * CHAPTER_SECONDS);
			}
		} else if (body.equals("cCMD_RC_SKIP_PREV")) {
			seek((chapter - 1) * CHAPTER_SECONDS);
		} else if (body.equals("cCMD_RC_SEARCH_FWD")) {
			setState(STATE_SEARCH_FW);
		} else if (body.equals("cCMD_RC_SEARCH_BACK")) {
			setState(STATE_SEARCH_BW);
		} else if (body.startsWith("cCMD_SPEED_")) {
			// Speed levels 1..5: slow motion from pause or slow, search otherwise; forward level
			// 5 ends a trailer.
			boolean forward = body.startsWith("cCMD_SPEED_FWD_");
			boolean slow = (mPlayState == STATE_PAUSE || mPlayState == STATE_SLOW_FW || mPlayState == STATE_SLOW_BW);
			if (mTrailer && body.equals("cCMD_SPEED_FWD_5")) {
				setTrailer(false);
			} else if (slow) {
				setState(forward ? STATE_SLOW_FW : STATE_SLOW_BW);
			} else {
				setState(forward ? STATE_SEARCH_FW : STATE_SEARCH_BW);
			}
		}
		return "00";
	}

	/**
	 * @return the play position in seconds; it runs on while playing, up to the length
	 */
	private int position() {
		long pos = mPosition;
		if (mPlayState == STATE_PLAY) {
			pos += System.currentTimeMillis() - mPositionAt;
		}
		return (int) Math.min(pos / 1000, mTrailer ? TRAILER_SECONDS : TITLE_SECONDS);
	}

	private void setState(int state) {
		seek(position());
		mPlayState = state;
	}

	private void seek(int seconds) {
		int length = mTrailer ? TRAILER_SECONDS : TITLE_SECONDS;
		mPosition = Math.max(0, Math.min(seconds, length)) * 1000L;
		mPositionAt = System.currentTimeMillis();
	}

	/**
	 * Runs one stand-in with the settings given as system properties standin.<name>, until killed.
	 */
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith("standin.")) {
				settings.setProperty(key.substring("standin.".length()), System.getProperty(key));
			}
		}
		final DeviceStandIn standIn = new DeviceStandIn(settings);
		standIn.start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				standIn.stop();
			}
		});

		System.out.println("standin: announcing " + DEVICE_TYPE + " \"" + settings.getProperty("name", "Theater Stand-in")
				+ "\" at " + standIn.getLocation());
		System.out.println("standin: commands at http://" + standIn.getAddress() + "/WAN/" + standIn.mSimpleName
				+ "/" + standIn.mSimpleName + "_<cgi>.cgi; Ctrl-C stops");
		while (true) {
			Thread.sleep(60000);
		}
	}
}
