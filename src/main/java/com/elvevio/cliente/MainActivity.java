/*
 * Hosts the Capacitor bridge, registering the PdfShare plugin before super.onCreate so the bridge
 * includes it at startup.
 */
package com.elvevio.cliente;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.elvevio.cliente.plugins.PdfSharePlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(PdfSharePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
