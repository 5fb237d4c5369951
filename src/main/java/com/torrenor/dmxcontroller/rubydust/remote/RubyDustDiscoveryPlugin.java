/*
 * Exposes two methods to the web layer for finding and commanding a PC controller over UDP on the
 * local network. discover sends one fixed text datagram, broadcast unless a host is given, waits
 * for a single JSON reply and maps it to a payload, filling defaults for missing fields.
 * sendCommand stamps a type field onto a caller-supplied JSON object and sends it as one datagram
 * to the given host and port, without awaiting any reply. Each call opens its own socket, closed
 * by try-with-resources, so calls share no state, and any exception becomes a rejection.
 */
package com.torrenor.dmxcontroller.rubydust.remote;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONObject;

@CapacitorPlugin(name = "RubyDustDiscovery")
public class RubyDustDiscoveryPlugin extends Plugin {
    private static final int DISCOVERY_PORT = 5179;

    @PluginMethod
    public void discover(final PluginCall call) {
        // The blocking send and receive run through the bridge's executor; the result reaches the
        // web side only through resolve or reject.
        getBridge().execute(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setBroadcast(true);
                // receive waits at most 1800 ms; a timeout throws and ends in the rejection below.
                socket.setSoTimeout(1800);

                byte[] request = "ruby-dust-remote-discover".getBytes("UTF-8");
                DatagramPacket requestPacket = new DatagramPacket(
                    request,
                    request.length,
                    InetAddress.getByName(call.getString("host", "255.255.255.255")),
                    DISCOVERY_PORT
                );
                socket.send(requestPacket);

                // Only the first reply is read; a datagram longer than 16 KiB is cut to the buffer
                // size.
                byte[] buffer = new byte[16 * 1024];
                DatagramPacket response = new DatagramPacket(buffer, buffer.length);
                socket.receive(response);

                String text = new String(response.getData(), 0, response.getLength(), "UTF-8");
                JSONObject json = new JSONObject(text);
                JSObject payload = new JSObject();
                // When the reply omits ip, the packet's sender address is used instead.
                payload.put("ip", json.optString("ip", response.getAddress().getHostAddress()));
                payload.put("port", json.optInt("port", DISCOVERY_PORT));
                payload.put("pairCode", json.optString("pairCode", ""));
                payload.put("pairToken", json.optString("pairToken", ""));
                payload.put("pcName", json.optString("pcName", "Ruby Dust PC"));
                payload.put("appName", json.optString("appName", "GONG SOFT DMX Controller"));
                // optJSONArray gives null when the key is absent or not an array.
                payload.put("sceneNames", json.optJSONArray("sceneNames"));
                payload.put("chaseNames", json.optJSONArray("chaseNames"));
                call.resolve(payload);
            } catch (Exception error) {
                call.reject("PC controller was not found on this Wi-Fi network.", error);
            }
        });
    }

    @PluginMethod
    public void sendCommand(final PluginCall call) {
        getBridge().execute(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                String targetIp = call.getString("host", "");
                int targetPort = call.getInt("port", DISCOVERY_PORT);
                JSObject command = call.getObject("command");
                // A missing command object still sends a datagram carrying only the type field.
                if (command == null) {
                    command = new JSObject();
                }

                // Overwrites any type the caller set.
                command.put("type", "ruby-dust-remote-command");
                byte[] payload = command.toString().getBytes("UTF-8");
                DatagramPacket packet = new DatagramPacket(
                    payload,
                    payload.length,
                    InetAddress.getByName(targetIp),
                    targetPort
                );
                socket.send(packet);

                // Success means only that the datagram was handed to the socket.
                JSObject result = new JSObject();
                result.put("ok", true);
                call.resolve(result);
            } catch (Exception error) {
                call.reject("Remote command could not be sent to the PC controller.", error);
            }
        });
    }
}
