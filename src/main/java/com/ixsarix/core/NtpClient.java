/*
 * Asks one server for the time over UDP and keeps the answer as a pair: the server's wall-clock
 * milliseconds, and the elapsedRealtime tick at which that time held. A caller adds the ticks
 * elapsed since then to get the current server time. requestTime must succeed before the getters
 * mean anything; a failure leaves the previous pair, or zeros, in place.
 */
package com.ixsarix.core;

import android.content.Context;
import android.os.SystemClock;

import com.intel.android.logging.LogFacade;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A plain SNTP client (RFC 4330), as the hidden android.net.SntpClient: one request to the given
 * host on UDP port 123. After a successful requestTime, getNtpTime is the server time in
 * milliseconds at the moment getNtpTimeReference (elapsedRealtime) was taken.
 */
public class NtpClient {
	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	private static final int NTP_MODE_CLIENT = 3;
	private static final int NTP_VERSION = 3;
	private static final int ORIGINATE_TIME_OFFSET = 24;
	private static final int RECEIVE_TIME_OFFSET = 32;
	private static final int TRANSMIT_TIME_OFFSET = 40;
	/** Seconds from 1900 (NTP epoch) to 1970. */
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

	private long ntpTime;
	private long ntpTimeReference;

	public boolean requestTime(Context context, String host, int timeoutMs) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(timeoutMs);
			InetAddress address = InetAddress.getByName(host);
			byte[] buffer = new byte[NTP_PACKET_SIZE];
			DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);
			// The first byte packs the mode and the version: 3 | (3 << 3) = 27.
			buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

			long requestTime = System.currentTimeMillis();
			// The round trip is measured in ticks, not wall time, so a clock change during the
			// exchange does not skew it.
			long requestTicks = SystemClock.elapsedRealtime();
			writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
			socket.send(request);

			// The reply is read into the same 48-byte buffer, overwriting the request.
			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTicks = SystemClock.elapsedRealtime();
			long responseTime = requestTime + (responseTicks - requestTicks);

			long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
			long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
			long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
			// Takes the mean of the two one-way offsets. Example: originate 1000, receive 1600,
			// transmit 1610 and local arrival 1200 give (600 + 410) / 2 = 505, so ntpTime becomes
			// 1705.
			long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

			ntpTime = responseTime + clockOffset;
			ntpTimeReference = responseTicks;
			return true;
		} catch (Exception e) {
			LogFacade.debug("NtpClient", "request failed: " + e);
			return false;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	public long getNtpTime() {
		return ntpTime;
	}

	public long getNtpTimeReference() {
		return ntpTimeReference;
	}

	private static long read32(byte[] buffer, int offset) {
		return ((long) (buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
				| ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
	}

	private static long readTimeStamp(byte[] buffer, int offset) {
		long seconds = read32(buffer, offset);
		long fraction = read32(buffer, offset + 4);
		// The fraction counts in units of 1/2^32 of a second, so 0x80000000 gives 500 ms. The
		// seconds are shifted back by 2,208,988,800 to the 1970 epoch.
		return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
	}

	private static void writeTimeStamp(byte[] buffer, int offset, long time) {
		long seconds = time / 1000L;
		long milliseconds = time - seconds * 1000L;
		seconds += OFFSET_1900_TO_1970;
		buffer[offset++] = (byte) (seconds >> 24);
		buffer[offset++] = (byte) (seconds >> 16);
		buffer[offset++] = (byte) (seconds >> 8);
		buffer[offset++] = (byte) (seconds);
		// 500 ms becomes 0x80000000, and only its top three bytes are written.
		long fraction = milliseconds * 0x100000000L / 1000L;
		buffer[offset++] = (byte) (fraction >> 24);
		buffer[offset++] = (byte) (fraction >> 16);
		buffer[offset++] = (byte) (fraction >> 8);
		// The last byte holds a random value in place of the fraction's low byte.
		buffer[offset] = (byte) (Math.random() * 255.0);
	}
}
