/*
 * Starts MainActivity under Robolectric and drives the RubyDustDiscovery plugin through the same
 * JavaScript message path the web page uses, with a local UDP socket playing the PC. Each test
 * posts a request with call, which raises the shared callbackId. receive then answers as the PC,
 * and answer pumps the main looper until the plugin's result for that same id appears. Expected
 * and actual JSON both pass through JSONObject, so single-quoted lenient input compares as the
 * same strict JSON text.
 */
package com.torrenor.dmxcontroller.rubydust.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Bridge bridge;
    /**
     * Incremented before each request, so the first message carries id "1"; answer only accepts a
     * result for the latest id.
     */
    private int callbackId;

    @Before
    public void start() {
        // Robolectric has no WebView; the bridge checks its version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    @Test
    public void startsWithThePluginAndLoadsTheApp() {
        assertNotNull(bridge.getPlugin("RubyDustDiscovery"));
        // The activity must have loaded the bridge's app URL into the WebView.
        assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void discoverReadsTheReplyOrRejects() throws Exception {
        // Bound to the fixed port 5179 because the discover options carry only a host, so the
        // plugin must choose the port itself.
        try (DatagramSocket pc = new DatagramSocket(5179)) {
            call("discover", "{host:'127.0.0.1'}");
            // The reply omits pairCode and pairToken, which must come back as empty strings, and
            // appName is added by the plugin.
            assertEquals("ruby-dust-remote-discover", receive(pc, "{port:6000,pcName:'Stage',sceneNames:['Warm']}"));
            assertEquals(json("{ip:'127.0.0.1',port:6000,pairCode:'',pairToken:'',pcName:'Stage',"
                + "appName:'GONG SOFT DMX Controller',sceneNames:['Warm']}"), answer("data"));
            call("discover", "{host:'127.0.0.1'}");
            // A reply that is not JSON must make the plugin reject with the not-found message.
            receive(pc, "not json");
            assertEquals(json("{message:'PC controller was not found on this Wi-Fi network.'}"), answer("error"));
        }
    }

    @Test
    public void sendCommandDeliversTheTypedCommandOrRejects() throws Exception {
        // An ephemeral port is used here, since sendCommand receives the port in its options.
        try (DatagramSocket pc = new DatagramSocket()) {
            call("sendCommand", "{host:'127.0.0.1',port:" + pc.getLocalPort() + ",command:{type:'x',scene:'Warm'}}");
            // The command's own type 'x' must be replaced by 'ruby-dust-remote-command' while
            // scene passes through; the empty reply is a zero-length datagram.
            assertEquals(json("{type:'ruby-dust-remote-command',scene:'Warm'}"), receive(pc, ""));
            assertEquals(json("{ok:true}"), answer("data"));
        }
        // Port 70000 is above 65535, so the send fails and the call must reject.
        call("sendCommand", "{host:'127.0.0.1',port:70000}");
        assertEquals(json("{message:'Remote command could not be sent to the PC controller.'}"), answer("error"));
    }

    // As the web layer calls.
    private void call(String method, String options) {
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(
            "{callbackId:'" + ++callbackId + "',pluginId:'RubyDustDiscovery',methodName:'" + method + "',options:" + options + "}");
    }

    // Plays the PC: returns what it got and answers.
    private static String receive(DatagramSocket pc, String reply) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        // A five-second timeout makes a missing packet fail the test with a timeout rather than
        // hang it.
        pc.setSoTimeout(5000);
        pc.receive(packet);
        pc.send(new DatagramPacket(reply.getBytes(), reply.length(), packet.getSocketAddress()));
        return new String(packet.getData(), 0, packet.getLength());
    }

    // Waits for window.Capacitor.fromNative(answer).
    private String answer(String key) throws Exception {
        // Up to 100 tries of 50 ms, about five seconds; idling the main looper runs the posted
        // result so it reaches evaluated JavaScript.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                // Takes the fromNative argument between the first '(' and last ')', then reads
                // "data" for a resolve or "error" for a reject.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).getJSONObject(key).toString();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no answer");
    }

    private static String json(String lenient) throws Exception {
        return new JSONObject(lenient).toString();
    }
}
