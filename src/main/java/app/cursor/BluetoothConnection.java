/*
 * Carries remote-cursor messages over a Bluetooth RFCOMM link. connect() opens a server socket
 * with a fixed service record and blocks in accept() for one client. It then closes the listener
 * and wraps the client socket in a line reader and a writer. readMessage() polls already-buffered
 * lines, sendMessage() writes and flushes one line, and cancelInput() closes and nulls every
 * stream and socket. A broadcast receiver, registered in register() and removed in unregister(),
 * calls requestConnect() when the adapter turns on; register() also posts the frame task to the
 * scheduler.
 */
package app.cursor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.UUID;

public class BluetoothConnection extends RemoteCursorController  {
  public BluetoothAdapter adapter;
  public BluetoothSocket socket;
  public BluetoothServerSocket serverSocket;
  public InputStream inputStream;
  public BufferedReader reader;
  public PrintWriter writer;
  public boolean listening;
  public Activity activity;
  public BroadcastReceiver stateReceiver;

  @Override
  public boolean isConnected() {
    return socket != null && socket.isConnected();
  }

  @Override
  public boolean isBusy() {
    return listening;
  }

  public boolean isBluetoothEnabled() {
    try {
      return adapter != null && adapter.isEnabled();
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public ConnectStatus connect() {
    // The checks run in this order so that a device with no adapter is reported as unsupported
    // rather than as disabled.
    if (adapter == null) return ConnectStatus.FAILED_BLUETOOTH_NOT_SUPPORTED;;
    if (!isBluetoothEnabled()) return ConnectStatus.FAILED_BLUETOOTH_NOT_ENABLED;
    try {
      listening = true;
      serverSocket = adapter.listenUsingRfcommWithServiceRecord(
          "Example Cursor Service", UUID.fromString("55976f30-08a3-11e9-b568-0800200c9a66"));
    } catch (IOException e) {
      return ConnectStatus.FAILED_OTHER;
    } finally {
      listening = false;
    }
    try {
      // accept() blocks until a client connects or the listener is closed, for example by
      // cancelInput() from another thread. Only one client is taken, because the listener is
      // closed right after.
      socket = serverSocket.accept();
      serverSocket.close();
      inputStream = socket.getInputStream();
      reader = new BufferedReader(new InputStreamReader(inputStream));
      writer = new PrintWriter(socket.getOutputStream());
    } catch (IOException e) {
      // After a failure, cancelInput() clears any partial state. The adapter's current state then
      // tells apart a socket closed while Bluetooth stayed on from Bluetooth being switched off
      // during the wait.
      cancelInput();
      return isBluetoothEnabled() ? ConnectStatus.FAILED_SOCKET_CLOSED :
          ConnectStatus.FAILED_BLUETOOTH_JUST_DISABLED;
    }
    return ConnectStatus.SUCCESS;
  }

  @Override
  public String readMessage() {
    // A null result means either that no complete line was buffered or that reading threw; callers
    // cannot tell the two apart.
    String input = null;
    try {
      // ready() guards readLine() from blocking, counting lines the reader has already buffered,
      // though a partial line can still block until its newline arrives.
      if (reader.ready()) {
        input = reader.readLine();
      }
    } catch (Exception e) {
    }
    return input;
  }

  @Override
  public void cancelInput() {
    if (adapter == null) return;
    // notify() needs the adapter's monitor to be held; it wakes one thread waiting on the adapter,
    // if there is one.
    synchronized (adapter) {
      adapter.notify();
    }
    try {
      if (reader != null) {
        reader.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    try {
      if (writer != null) {
        writer.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      if (serverSocket != null) {
        serverSocket.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    // The fields are nulled even when a close threw, so isConnected() reports false afterwards and
    // the next connect() starts from nothing.
    inputStream = null;
    reader = null;
    writer = null;
    serverSocket = null;
    socket = null;
  }

  @Override
  public void sendMessage(String message) {
    // Any exception, including the NullPointerException raised when no writer exists yet, is
    // printed and swallowed.
    try {
      writer.println(message);
      writer.flush();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public BluetoothConnection(Activity activity, FrameScheduler handler, Listener listener) {
    super(handler, listener);
    this.activity = activity;
    adapter = BluetoothAdapter.getDefaultAdapter();
    // Without an adapter no receiver is created, and connect() reports Bluetooth as unsupported.
    if (adapter == null) return;
    stateReceiver = new BroadcastReceiver(){
      @Override
      public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Only a change to STATE_ON requests a reconnect; other states, and a missing extra (which
        // defaults to ERROR), are ignored.
        if (!action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) return;
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) requestConnect();
      }
    };
  }

  public void unregister() {
    // The exception that unregisterReceiver throws for a receiver that was never registered is
    // deliberately ignored.
    if (active) disconnect(false);
    scheduler.remove(frameTask);
    try {
      activity.unregisterReceiver(stateReceiver);
    } catch (Exception e) {
    }
  }

  public void register() {
    if (active) requestConnect();
    scheduler.post(frameTask, "Dispatch remote cursor events each frame");
    activity.registerReceiver(stateReceiver, new IntentFilter(
        BluetoothAdapter.ACTION_STATE_CHANGED));
  }
}
