/*
 * Base listener for remote-cursor connections that reports problems as toasts through the app's
 * toast manager. onEvent queues a "Remote not responding" toast; subclasses call it and then retry
 * their own connection. onStateChanged picks one of two failure toasts by the status's ordinal.
 */
package app.vr.input;

import app.cursor.RemoteCursorController;
import app.cursor.ToastPresenter;

public class RemoteConnectionHandler implements RemoteCursorController.Listener {
    public final VrInputManager manager;
    public ToastPresenter.ToastMessage bluetoothConnection;
    public ToastPresenter.ToastMessage wifiConnection;
    public float pingInterval;

    @Override
    public void onEvent() {
        this.manager.app.toastManager.enqueue(this.manager.app.toastManager.new ToastMessage("Remote not responding", 2000), false);
    }

    @Override
    public void onStateChanged(RemoteCursorController.ConnectStatus status) {
        // Ordinal 3 queues the WiFi port-in-use message and ordinal 6 the Bluetooth message; any
        // other status queues nothing, and reordering ConnectStatus constants would change which
        // status shows which toast.
        switch (status.ordinal()) {
            case 3:
                this.manager.app.toastManager.enqueue(this.wifiConnection, true);
                return;
            case 6:
                this.manager.app.toastManager.enqueue(this.bluetoothConnection, true);
        }
    }

    public RemoteConnectionHandler(VrInputManager manager) {
        this.pingInterval = 12.1224f;
        this.manager = manager;
        // Both failure toasts are built once here, with durations 8000 and 5000, and the same
        // objects are queued again on each matching state change.
        this.wifiConnection = this.manager.app.toastManager.new ToastMessage("Can't accept remote-control Wifi connections. Specified port is already in use. Please choose another one by clicking \"Remote control\" in the options menu", 8000);
        this.bluetoothConnection = this.manager.app.toastManager.new ToastMessage("Can't accept remote-control Bluetooth connections. Is Bluetooth enabled?", 5000);
    }
}
