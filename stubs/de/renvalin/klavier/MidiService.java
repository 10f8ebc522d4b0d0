/*
 * Stand-in for Android's MIDI system service and the USB keyboards plugged into it, published to
 * Robolectric so that the framework's own MidiManager, MidiDevice and MidiOutputPort run against it.
 */
package de.renvalin.klavier;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

public final class MidiService extends IMidiManager.Stub {

  private final Map<Integer, Keyboard> keyboards = new ConcurrentHashMap<>();
  private final List<IMidiDeviceListener> listeners = new CopyOnWriteArrayList<>();
  private int nextId = 1;

  /** Publishes the service and turns FEATURE_MIDI on. */
  public static MidiService install() {
    MidiService service = new MidiService();
    ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, service);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_MIDI, true);
    return service;
  }

  public Keyboard plug(String name, int outputPorts) throws RemoteException {
    Bundle properties = new Bundle();
    properties.putString(MidiDeviceInfo.PROPERTY_PRODUCT, name);
    Keyboard keyboard = new Keyboard(new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, nextId++, 0,
        outputPorts, new String[0], new String[outputPorts], properties, false,
        MidiDeviceInfo.PROTOCOL_UNKNOWN));
    keyboards.put(keyboard.info.getId(), keyboard);
    for (IMidiDeviceListener l : listeners) l.onDeviceAdded(keyboard.info);
    return keyboard;
  }

  public void unplug(Keyboard keyboard) throws RemoteException {
    keyboards.remove(keyboard.info.getId());
    for (IMidiDeviceListener l : listeners) l.onDeviceRemoved(keyboard.info);
  }

  @Override public MidiDeviceInfo[] getDevices() {
    return keyboards.values().stream().map(k -> k.info).toArray(MidiDeviceInfo[]::new);
  }

  /**
   * The transport argument is ignored here, so every keyboard is listed, unlike Android's service,
   * which lists only devices using the requested transport.
   */
  @Override public MidiDeviceInfo[] getDevicesForTransport(int transport) { return getDevices(); }

  @Override public void registerListener(IBinder token, IMidiDeviceListener listener) {
    listeners.add(listener);
  }

  /** Answers later on the main looper, as the service does once it has connected the device. */
  @Override public void openDevice(IBinder token, MidiDeviceInfo info, IMidiDeviceOpenCallback
      callback) {
    Keyboard keyboard = keyboards.get(info.getId());
    new Handler(Looper.getMainLooper()).post(() -> {
      try { callback.onDeviceOpened(keyboard, new Binder()); } catch (RemoteException e) {}
    });
  }

  /**
   * Listeners are never removed in this stub, unlike Android's service, which drops the listener
   * on unregister.
   */
  @Override public void unregisterListener(IBinder t, IMidiDeviceListener l) {}
  @Override public void openBluetoothDevice(IBinder t, BluetoothDevice d, IMidiDeviceOpenCallback c) {}
  /**
   * Does nothing in this stub, whereas Android's service closes the client's connection to the
   * device.
   */
  @Override public void closeDevice(IBinder client, IBinder device) {}
  @Override public MidiDeviceInfo registerDeviceServer(IMidiDeviceServer s, int i, int o,
      String[] in, String[] out, Bundle p, int type, int protocol) { return null; }
  @Override public void unregisterDeviceServer(IMidiDeviceServer s) {}
  @Override public MidiDeviceInfo getServiceDeviceInfo(String pkg, String cls) { return null; }
  @Override public MidiDeviceStatus getDeviceStatus(MidiDeviceInfo info) { return null; }
  @Override public void setDeviceStatus(IMidiDeviceServer s, MidiDeviceStatus status) {}
  @Override public void updateTotalBytes(IMidiDeviceServer s, int in, int out) {}

  /** A USB keyboard: each output port it opens is a FIFO that MidiOutputPort reads. */
  public static final class Keyboard extends IMidiDeviceServer.Stub {
    final MidiDeviceInfo info;
    private RandomAccessFile out;

    Keyboard(MidiDeviceInfo info) { this.info = info; }

    @Override public FileDescriptor openOutputPort(IBinder token, int port) {
      try {
        File fifo = File.createTempFile("midi", ".fifo");
        fifo.delete();
        new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
        out = new RandomAccessFile(fifo, "rw");
        FileDescriptor in = new RandomAccessFile(fifo, "rw").getFD();
        fifo.delete();
        return in;
      } catch (IOException | InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }

    /** Sends one packet, then a flush: the port has handed the packet on once it reads the flush. */
    public void send(byte[] midi) throws Exception {
      write(ByteBuffer.allocate(midi.length + 9).put((byte) 1).put(midi)
          .putLong(System.nanoTime()).array());
      write(new byte[] {2});
    }

    /** Writes one packet and waits until it is read, so that no two packets merge in one read. */
    private void write(byte[] packet) throws Exception {
      out.write(packet);
      FileInputStream pending = new FileInputStream(out.getFD());
      while (pending.available() > 0) Thread.sleep(1);
    }

    @Override public FileDescriptor openInputPort(IBinder token, int port) { return null; }
    @Override public void closePort(IBinder token) {}
    @Override public void closeDevice() {}
    @Override public int connectPorts(IBinder token, FileDescriptor fd, int port) { return 0; }
    @Override public MidiDeviceInfo getDeviceInfo() { return info; }
    @Override public void setDeviceInfo(MidiDeviceInfo info) {}
  }
}
