/*
 * Performs one round of UDP round-trip measurements each time the scheduler runs it. It asks the
 * work endpoint for targets, sending its target limit and supported protocols. It keeps up to
 * maxTargets UDP targets with a positive count and sends each target count numbered datagrams from
 * one socket. Replies are matched by source address and sequence number to record elapsed times.
 * The per-target results, in milliseconds or "timeout", are POSTed to the result URL named in the
 * work reply. I/O errors on the work request or the result POST only end or drop that round; any
 * other exception is reported and disables the scheduler.
 */
package com.ixmelor.sdk;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The PingWork execution unit
 *
 * @see PingWorker.PingTarget
 * @see PingWorker.Protocol
 */
class PingWorker implements Runnable {

    private static final String logTag = "p";

    /**
     * The scheduler supplies maxTargets and receives disable() when an unexpected error occurs.
     */
    private final MeasurementScheduler manager;
    /**
     * Sent only with the results POST, not with the work request.
     */
    private final String userAgent;

    PingWorker(MeasurementScheduler manager, String userAgent) {
        this.manager = manager;
        this.userAgent = userAgent;
    }

    /**
     * The representation of a single ping target configuration fetch from the work endpoint
     *
     * @see PingWorker.Protocol
     */
    final class PingTarget {
        /**
         * count is both the number of datagrams sent to this target and the length of its result
         * array.
         */
        final String targetId;
        final String ip;
        final Protocol protocol;
        final int port;
        /**
         * Every target in a round gets the same rping-body string.
         */
        final String body;
        final int count;

        PingTarget(String targetId, String ip, int port, Protocol protocol, String body, int count) {
            this.targetId = targetId;
            this.ip = ip;
            this.protocol = protocol;
            this.port = port;
            this.body = body;
            this.count = count;
        }
    }

    /**
     * Enum encapsulating supported ping protocols
     * Their prefix is used to generate the supported ping protocols list
     * and their value
     */
    enum Protocol {
        /**
         * The prefix is advertised with "/1" appended, and parse accepts it only with a version of
         * at most 1.
         */
        UDP("rping/udp");

        private String prefix;

        Protocol(String prefix) {
            this.prefix = prefix;
        }

        /**
         * Matches by substring, so any string containing the prefix qualifies; it then needs
         * exactly three slash-separated parts and a numeric third part no greater than 1. Example:
         * rping/udp/1 and rping/udp/0 give UDP, while rping/udp/2, rping/udp and rping/udp/x give
         * null.
         */
        static Protocol parse(String protocol) {
            for (Protocol ping : Protocol.values()) {
                if (protocol.contains(ping.prefix)) {
                    String[] values = protocol.split("/");
                    try {
                        if (values.length != 3 || Integer.parseInt(values[2]) > 1) return null;
                        return ping;
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Fetches the work for the current device from the backend
     *
     * @return A JSON object for the work response, null otherwise
     */
    private JSONObject fetchWork() {
        // Stays null unless a 200 or 204 reply parses as JSON; the caller treats null as no work.
        JSONObject jsonObject = null;
        HttpsURLConnection client = null;

        try {
            JSONObject data = new JSONObject();
            data.put("romer-version", 1);
            data.put("max-targets", manager.maxTargets);
            data.put("device-id", DeviceInfo.getDeviceId());

            JSONArray protocols = new JSONArray();
            // Advertises each protocol at version 1, the highest version parse accepts.
            for (Protocol protocol : Protocol.values()) {
                // add our supported versions
                protocols.put(protocol.prefix + "/1");
            }
            data.put("supported-protocols", protocols);

            String workUrl = DeviceInfo.getWorkUrl();
            URL uploadUrl = new URL(workUrl);
            client = (HttpsURLConnection) uploadUrl.openConnection();
            client.setUseCaches(false);

            client.setRequestProperty("Content-Type", "application/json");
            client.setRequestMethod("POST");
            client.setDoOutput(true);

            // Unlike MetricsUploader, the body is sent without gzip and without an Authorization
            // header.
            OutputStream out = client.getOutputStream();
            out.write(data.toString().getBytes());
            out.close();

            int responseCode = client.getResponseCode();
            switch (responseCode) {
            case 200:
            case 204:
                InputStream inputStream = client.getInputStream();
                String jsonString = NetworkUtils.readStream(new BufferedInputStream(inputStream));
                jsonObject = new JSONObject(jsonString);
                break;
            default:
                // For any other status, only the status message is read; no body is parsed, and
                // null is returned.
                client.getResponseMessage();
            }
        } catch (IOException e) {
            // jsonObject stays null
        } catch (Exception e) {
            // Any non-I/O failure, such as a reply that is not valid JSON, is reported and stops
            // every later round.
            ErrorReporter.getInstance().reportException(getClass(), e);
            manager.disable();
        }

        // Runs after either catch path, since neither rethrows.
        if (client != null) client.disconnect();
        return jsonObject;
    }

    @Override
    public void run() {
        JSONObject result = new JSONObject();
        JSONObject targets = new JSONObject();
        // Maps each accepted target id to one slot per sequence number; a slot left null is
        // reported as timeout.
        Map<String, Long[]> targetRtts = new HashMap<>();

        // Bail if no more than 25% of the maximum heap is free
        final Runtime runtime = Runtime.getRuntime();
        // Free heap counts both the unused space in the current heap and the room it may still
        // grow into. Example: max 256 MB, total 128 MB and free 32 MB give 160 MB free, which is
        // 62.5%, so the round goes on.
        long totalFree = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        double percentFree = (double) totalFree / runtime.maxMemory();
        // Written as !(x > .25) so that a NaN ratio also skips the round.
        if (!(percentFree > .25)) {
            return;
        }

        try {
            JSONObject jsonWork = fetchWork();
            if (jsonWork == null) return;

            // getString throws JSONException when a key is missing; the outer catch then reports
            // it and disables the scheduler.
            String summary = jsonWork.getString("summary");
            if (!summary.equals("OK")) return;

            // Prep result object
            String workIdKey = "work-id";
            String workId = jsonWork.getString(workIdKey);

            result.put("romer-version", 1);
            result.put(workIdKey, workId);


            String pingBody = jsonWork.getString("rping-body");

            JSONObject targetList = jsonWork.getJSONObject("targets");
            List<PingTarget> targetPings = new ArrayList<>();
            // Stops once maxTargets targets are accepted; rejected entries do not count toward the
            // limit.
            for (int i = 0; i < targetList.names().length() && targetPings.size() < manager.maxTargets; i++) {
                // get target and count
                String targetId = targetList.names().getString(i);
                JSONObject target = targetList.getJSONObject(targetId);
                int count = target.getInt("count");

                Protocol protocol = Protocol.parse(target.getString("protocol"));
                // Targets with a count of zero or less, or with a protocol that parse rejects, are
                // skipped; IPv4 and port are read only for accepted targets.
                if (count > 0 && protocol == Protocol.UDP) {
                    // add the targets to our target list
                    targetPings.add(new PingTarget(
                            targetId,
                            target.getString("IPv4"),
                            target.getInt("port"),
                            protocol,
                            pingBody,
                            count
                    ));

                    // create the resulting rtt target array object
                    targetRtts.put(targetId, new Long[count]);
                }
            }

            // With no usable targets, nothing is sent and no result is posted.
            if (targetPings.size() == 0) return;

            String callBackUrl = jsonWork.getString("result-url");

            // One request object is reused: b is set per target and s per packet right before
            // serializing, so each datagram's bytes capture the values of that moment.
            JSONObject pinger = new JSONObject();
            pinger.put("v", 1);
            pinger.put("t", "req");

            // List i holds the (i+1)th datagram of every target, so sending goes round by round
            // across targets. Example: A with count 2 and B with count 3 give
            // [[A1,B1],[A2,B2],[B3]].
            List<List<DatagramPacket>> packets = new ArrayList<>();
            Map<String, String> ipToTarget = new HashMap<>();

            for (PingTarget ping : targetPings) {
                InetSocketAddress remoteAddress = new InetSocketAddress(ping.ip, ping.port);
                // Replies are matched by source address string; if two targets share an address,
                // the later target owns the entry.
                ipToTarget.put(remoteAddress.getAddress().getHostAddress(), ping.targetId);
                pinger.put("b", ping.body);

                final JSONObject json = new JSONObject();
                for (int i = 0; i < ping.count; i++) {
                    // Sequence numbers start at 1, matching the 1-based check on replies.
                    pinger.put("s", i + 1);

                    json.put("rping", pinger);
                    byte[] bytes = json.toString().getBytes();
                    if (packets.size() < i + 1) {
                        packets.add(new ArrayList<>());
                    }
                    packets.get(i).add(new DatagramPacket(bytes, bytes.length, remoteAddress));
                }
            }

            DatagramSocket socket = new DatagramSocket();
            // A single receive may block up to 5 seconds, so a round can end later than
            // endTimeout.
            socket.setSoTimeout(5000);
            // Every round-trip time is measured from this one instant, so the times of later
            // packets include the time spent sending the earlier ones.
            long start = System.nanoTime();
            long endTimeout = start + 705032704L; // about 705ms in nanoseconds

            // Send packets
            int packetSent = 0;
            for (List<DatagramPacket> packetsToSend : packets) {
                for (DatagramPacket packet : packetsToSend) {
                    try {
                        socket.send(packet);
                        // Only sends that did not throw are counted, and this count caps how many
                        // replies the loop waits for.
                        packetSent++;
                    } catch (IOException ignored) {
                        // There could be something wrong with the target. continue anyhow
                    }
                }
            }

            // try to associate the received packet with the previously sent one
            int totalRecvd = 0;
            // Ends at the deadline, or once as many accepted replies as sent packets have arrived.
            while (System.nanoTime() < endTimeout && totalRecvd < packetSent) {
                // Receive packets
                byte[] receiveData = new byte[256];
                DatagramPacket packet = new DatagramPacket(receiveData, receiveData.length);
                try {
                    socket.receive(packet);
                } catch (IOException ignored) {
                    // There could be something wrong with the target. continue anyhow, we shouldn't count this packet
                }

                InetAddress proxyAddr = packet.getAddress();
                // After a timeout the packet has no source address, so this skips to the next
                // iteration.
                if (proxyAddr == null) continue;

                String targetId = ipToTarget.get(proxyAddr.getHostAddress());
                try {
                    // A reply longer than the 256-byte buffer is cut off by receive, fails to
                    // parse and is skipped.
                    JSONObject response = new JSONObject(new String(packet.getData()));
                    response = response.getJSONObject("rping");
                    int seqNum = response.getInt("s");

					// Drops replies from addresses that are not targets, or with sequence numbers
					// outside 1..count.
					if (seqNum <= 0 || targetId == null || targetRtts.get(targetId) == null
							|| seqNum > targetRtts.get(targetId).length) {
						continue;
					}

					// Stores nanoseconds since start; a second reply with the same sequence number
					// overwrites the slot and still raises totalRecvd.
					targetRtts.get(targetId)[seqNum - 1] = System.nanoTime() - start;
					totalRecvd++;
				} catch (JSONException e) {
					// an unreadable reply is skipped
				}
			}
			socket.close();

			// Prep the result object
			for (Map.Entry<String, Long[]> entry : targetRtts.entrySet()) {
				String targetId = entry.getKey();
				Long[] rtts = entry.getValue();
				JSONObject targetResult = new JSONObject();
				JSONArray results = new JSONArray();

				// Example: 12345678 ns is 12.345678 ms, which is formatted with at most three
				// decimals, rounded up, as 12.346.
				final DecimalFormat formatter = new DecimalFormat("#.###");
				formatter.setRoundingMode(RoundingMode.CEILING);
				for (int i = 0; i < rtts.length; i++) {
					String rtt;
					// A slot with no matching reply, or with a time that is not positive, is
					// reported as timeout.
					if (rtts[i] == null || rtts[i] <= 0) {
						rtt = "timeout";
					} else {
						rtt = formatter.format((double) rtts[i] / 1_000_000);
					}
					// Index i holds the result for sequence number i+1.
					results.put(i, rtt);
				}

				targetResult.put("results", results);
				targets.put(targetId, targetResult);
			}

			result.put("targets", targets);

			// Send the results back
			HttpsURLConnection client = null;
			// IOException and non-2xx responses are ignored. Any other exception disables the
			// scheduler.
			try {
				// The result URL comes from the work reply; the POST carries the combined user
				// agent but no Authorization header.
				URL statsUrl = new URL(callBackUrl);
				client = (HttpsURLConnection) statsUrl.openConnection();

				client.setRequestProperty("Content-Type", "application/json");
				client.setRequestProperty("User-Agent", userAgent);
				client.setRequestMethod("POST");
				client.setDoOutput(true);

				OutputStream out = client.getOutputStream();
				out.write(result.toString().getBytes());
				out.close();

				int responseCode = client.getResponseCode();
				// Any status is accepted and no response body is read.
				switch (responseCode) {
					case 200:
					case 204:
						break;
					default:
						client.getResponseMessage();
						break;
				}
			} catch (IOException e) {
				// the results are dropped
			} catch (Exception e) {
				ErrorReporter.getInstance().reportException(getClass(), e);
				manager.disable();
			}

			// Runs after either catch path, since neither rethrows.
			if (client != null) client.disconnect();
		} catch (Exception e) {
			// Missing keys, wrong value types, unresolvable addresses and socket creation failures
			// all end up here, and one such failure disables every later round.
			ErrorReporter.getInstance().reportException(getClass(), e);
			manager.disable();
		}
	}
}
