/*
 * Handles Bluetooth remote events: after the base class queues its not-responding toast, it asks
 * the Bluetooth connection to reconnect.
 */
package app.vr.input;

public class BluetoothRemoteHandler extends RemoteConnectionHandler {
    public final VrInputManager manager;

    public BluetoothRemoteHandler(VrInputManager manager) {
        super(manager);
        this.manager = manager;
    }

    @Override
    public void onEvent() {
        super.onEvent();
        this.manager.bluetoothRemote.requestConnect();
    }
}
