/*
 * Starts the Capacitor web-app host, registering the local discovery plugin first.
 */
package com.torrenor.dmxcontroller.rubydust.remote;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate, which sets up the bridge.
        registerPlugin(RubyDustDiscoveryPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
