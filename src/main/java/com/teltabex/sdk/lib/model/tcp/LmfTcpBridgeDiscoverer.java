/*
 * Finds bridges on the local network with a single SSDP search run on a new thread. The thread
 * derives the subnet broadcast address and the device's own address from the Wi-Fi DHCP data,
 * sends one M-SEARCH to port 1900, then listens on port 1901. Each reply is skipped unless it
 * carries a LOCATION, the searched ST and a uuid, and its address is resolved to a MAC through the
 * ARP cache. Listening ends after ten seconds without a reply.
 */
package com.teltabex.sdk.lib.model.tcp;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.teltabex.sdk.lib.net.VenueConnection;
import com.teltabex.sdk.lib.tools.MacAddress;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

public class LmfTcpBridgeDiscoverer {
	private static final String TCP_BRIDGE_CONNECTOR = "TcpBridgeConnector";
	private static final String LOCATION = "LOCATION: ";
	private static final String ST = "ST: ";
	private static final String USN = "USN: ";
	private Context context = null;
	public LmfTcpBridgeDiscoverer(Context context) {
		this.context = context;
	}
	
	public void startDiscover() {

		new Thread() {
			@Override
			public void run() {
				startDiscoverInternal();
			}
		}.start();
	}
	
	private void startDiscoverInternal() {

		try {

			WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			DhcpInfo d = wifi.getDhcpInfo();
			InetAddress subnet = null;
			{
				// broadcast address of the current network: host bits of the netmask all set
				BigInteger subnetConverter = BigInteger.valueOf((~d.netmask) | (d.ipAddress & d.netmask));
				// DhcpInfo packs the first octet in the low byte, so the bytes are reversed: ip
				// 0x1401A8C0 with mask 0x00FFFFFF gives 0xFF01A8C0, bytes FF 01 A8 C0, reversed to
				// 192.168.1.255.
				byte[] subnetBa = subnetConverter.toByteArray();
				byte[] subnetAa = new byte[4];
				for(int i=0; i < 4; i++) {
					if(subnetBa.length > i) {
						subnetAa[3-i] = subnetBa[i];
					} else {
						subnetAa[3-i] = 0;
					}
				}
				subnet = InetAddress.getByAddress(subnetAa);
			}
			InetAddress net = null;
			{
				// Same reversal without masking yields the device's own address, e.g. 0x1401A8C0
				// becomes 192.168.1.20.
				BigInteger netConverter = BigInteger.valueOf(d.ipAddress);
				byte[] netBa = netConverter.toByteArray();
				byte[] netAa = new byte[4];
				for(int i=0; i < 4; i++) {
					if(netBa.length > i) {
						netAa[3-i] = netBa[i];
					} else {
						netAa[3-i] = 0;
					}
				}
				net = InetAddress.getByAddress(netAa);
			}

			String subnetName = subnet.getHostAddress();
			String netName = net.getHostAddress();

			String multicastIpAddress = subnetName;
			String senderIpAddress = netName;

			SocketAddress sendSocketAddr = new InetSocketAddress(InetAddress.getLocalHost(), 0);
			// Sending from port 1901, where the receive socket binds later, lets SSDP replies sent
			// back to the source port reach the listener.
			sendSocketAddr = new InetSocketAddress(InetAddress.getByName(senderIpAddress), 1901);

			// The request goes to the subnet broadcast address on the standard SSDP port 1900, not
			// to a multicast group.
			SocketAddress multicastAddr = new InetSocketAddress(InetAddress.getByName(multicastIpAddress), 1900);

			StringBuffer str = new StringBuffer();
			str.append("M-SEARCH * HTTP/1.1\r\n");
			str.append("HOST: " + subnetName + ":1900\r\n");
			str.append("ST: urn:greenwavereality-com:service:gop:1\r\n");
			str.append("MAN: \"ssdp:discover\"\r\n");
			str.append("MX: 2\r\n");
			str.append("\r\n");
			byte[] sendbuf = str.toString().getBytes();

			MulticastSocket multicastSocket = null;
			DatagramPacket sendPacket = new DatagramPacket(sendbuf, sendbuf.length, multicastAddr);

			try {
				multicastSocket = new MulticastSocket(null);
				multicastSocket.bind(sendSocketAddr);
				multicastSocket.setTimeToLive(4);

				multicastSocket.send(sendPacket);

			} finally {
				multicastSocket.disconnect();
				multicastSocket.close();
			}
			// Created unbound so address reuse is enabled before binding port 1901, which the send
			// socket held just before.
			DatagramSocket rcvSocket = new DatagramSocket(null);
			// The ten-second limit applies to each receive call, so every reply restarts the wait.
			rcvSocket.setSoTimeout(10000);
			rcvSocket.setReuseAddress(true);
			rcvSocket.bind(new InetSocketAddress(net, 1901));


			try {
				// runs until the receive timeout ends the search
				while (true) {
					byte[] buf = new byte[1536];
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					rcvSocket.receive(packet);

					// Headers are separated by CRLF; only lines starting with the exact prefixes,
					// case and single space included, are recognised.
					String[] solution = new String(packet.getData()).split("\r\n");
					String location = null;
					String st = null;
					String uuid = null;
					for (String s : solution) {
						if (s.startsWith(LOCATION)) {
							// At least two characters must follow the prefix, so "ST: x" (length
							// 5, not above 4+1) leaves st null and the reply is skipped.
							if (s.length() > (LOCATION.length() + 1))
								location = s.substring(LOCATION.length(), s.length());
						} else if (s.startsWith(ST)) {
							if (s.length() > (ST.length() + 1))
								st = s.substring(ST.length(), s.length());
						} else if (s.startsWith(USN)) {
							if (s.length() > (USN.length() + 1))
								uuid = s.substring(USN.length(), s.length());
						}
					}
					if (location == null)
						continue;
					if (st == null)
						continue;

					if (!st.equals("urn:greenwavereality-com:service:gop:1"))
						continue;

					if (uuid == null)
						continue;
					// A USN such as uuid:abc::urn:x splits into uuid, abc, an empty token, urn and
					// x; the token after uuid, here abc, becomes the uuid.
					String[] solution2 = uuid.split(":");
					uuid = null;
					for (int cnt = 0; cnt < solution2.length; ++cnt) {
						if (solution2[cnt].equals("uuid")) {
							uuid = solution2[cnt + 1];
						}
					}
					if (uuid == null)
						continue;
					if (uuid.equals(""))
						continue;

					Log.i(TCP_BRIDGE_CONNECTOR, "Found Bidge: "+location+" ("+st+") UUID=" + uuid);

					String ip = location.split("/")[location.split("/").length-1];

					String mac = MacAddress.forIpFromArpCache(ip);
					if(mac == null || ip == null) {
						Log.w(TCP_BRIDGE_CONNECTOR, "could not resolve mac to ip " + ip + " " + mac);
						// do a preflight request to make sure we have the mac address in cache
						VenueConnection http = new VenueConnection(null, location, VenueConnection.METHOD.GET);
						http.executeThreadless();
						mac = MacAddress.forIpFromArpCache(ip);
						if(mac != null) {
							Log.i(TCP_BRIDGE_CONNECTOR, "successfully got mac: " + mac);
						} else {
							Log.e(TCP_BRIDGE_CONNECTOR, "we found a bridge, but could not resolve the mac address =( have to skip this bridge");
							continue;
						}
					}
				}
			} catch(SocketTimeoutException ste) {
				// the receive timeout ends the search
			} finally {
				if(rcvSocket != null) {
					rcvSocket.disconnect();
					rcvSocket.close();
				}
			}
		} catch(Exception e) {
			Log.e(TCP_BRIDGE_CONNECTOR, "error", e);
		}
	}
}
