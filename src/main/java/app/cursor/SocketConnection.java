/*
 * Carries remote-cursor messages over TCP. connect() binds a reusable server socket to the
 * configured port, takes one client through acceptClient(), and then closes the listener. The
 * client socket gets a 16 ms read timeout, so readMessage() returns null instead of waiting when
 * no line arrives. cancelInput() is the teardown path for failures in both connect() and
 * acceptClient(). isBusy() is true while the listener exists, that is, during accept.
 */
package app.cursor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class SocketConnection extends RemoteCursorController  {
  public ServerSocket serverSocket;
  public Socket socket;
  public PrintWriter writer;
  public BufferedReader reader;
  public int port;

  @Override
  public boolean isConnected() {
    return socket != null && socket.isConnected();
  }

  @Override
  public boolean isBusy() {
    return serverSocket != null;
  }

  @Override
  public ConnectStatus connect() {
    ConnectStatus status = ConnectStatus.FAILED_OTHER;
    serverSocket = null;
    socket = null;
    reader = null;
    writer = null;
    try {
      serverSocket = new ServerSocket();
      // The option has to be set before bind(); it lets a quick reconnect bind a port whose
      // previous connection is still in TIME_WAIT.
      serverSocket.setReuseAddress(true);
      serverSocket.bind(new InetSocketAddress(port));
      status = acceptClient();
      if (serverSocket != null) {
        serverSocket.close();
      }
      serverSocket = null;
    } catch (BindException e) {
      status = ConnectStatus.FAILED_ADDRESS_ALREADY_IN_USE;
    } catch (Exception e) {
      e.printStackTrace();
      status = ConnectStatus.FAILED_OTHER;
    } finally {
      // On any failure all partial resources are closed, so a later connect() starts from nothing.
      if (status != ConnectStatus.SUCCESS) {
        cancelInput();
      }
    }
    return status;
  }

  @Override
  public String readMessage() {
    String input = null;
    try {
      // With the 16 ms timeout, a quiet socket throws SocketTimeoutException, which is an
      // IOException, so the method returns null. A stream closed by the peer also yields null.
      input = reader.readLine();
    } catch (IOException e) {}
    return input;
  }

  @Override
  public void cancelInput() {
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
      if (socket != null) {
        socket.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    reader = null;
    writer = null;
    socket = null;
    if (serverSocket != null) {
      try {
        serverSocket.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      serverSocket = null;
    }
  }

  @Override
  public void sendMessage(String message) {
    writer.println(message);
    writer.flush();
  }

  public SocketConnection(FrameScheduler handler, Listener listener, int port) {
    super(handler, listener);
    this.port = port;
  }

  public final ConnectStatus acceptClient() {
    ConnectStatus status = ConnectStatus.FAILED_OTHER;
    // The local copy matters because cancelInput() on another thread nulls the field. Closing the
    // listener that way makes accept() throw a SocketException, which is reported as
    // FAILED_SOCKET_CLOSED.
    ServerSocket sSocket = serverSocket;
    try {
      socket = sSocket.accept();
      socket.setSoTimeout(16);
      reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      writer = new PrintWriter(socket.getOutputStream());
      status = ConnectStatus.SUCCESS;
    } catch (SocketException e) {
      if (sSocket.isClosed()) {
        status = ConnectStatus.FAILED_SOCKET_CLOSED;
      } else {
        e.printStackTrace();
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (status != ConnectStatus.SUCCESS) {
        cancelInput();
      }
    }
    return status;
  }
}
