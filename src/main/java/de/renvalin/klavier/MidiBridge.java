package de.renvalin.klavier;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * MIDI-Bruecke fuer die Klavier-App (nur Empfang).
 *
 *   start(context)   - registriert den Geraete-Callback und oeffnet bereits angeschlossene Geraete.
 *   startAuto()      - wie start(), mit der per Reflexion geholten Application.
 *   poll()           - liefert die seit dem letzten Aufruf empfangenen Noten-Ereignisse und leert die Liste.
 *   devices()        - Namen der verbundenen MIDI-Geraete als kommagetrennter Text (oder leer).
 *
 * Ein Ereignis ist gepackt als (an<<16) | (note<<8) | velocity, mit an = 1 fuer Note-On
 * mit Velocity > 0, sonst 0.
 */
public final class MidiBridge {

    private MidiBridge() {}

    // Vom MIDI-Empfangsthread befuellt, von poll() geleert.
    private static final ConcurrentLinkedQueue<Integer> EVENTS = new ConcurrentLinkedQueue<>();
    /**
     * NAMES is concurrent because devices() may run on any thread; DEVICES and OPENING are touched
     * only on the main looper (start's post, device callback, open listener).
     */
    private static final Map<Integer, String> NAMES = new ConcurrentHashMap<>();
    private static final Map<Integer, MidiDevice> DEVICES = new HashMap<>();
    private static final Set<Integer> OPENING = new HashSet<>();

    private static MidiManager manager;
    private static Handler handler;

    /**
     * Startet die Geraete-Ueberwachung. Liefert true, wenn die Ueberwachung aktiv ist
     * (MidiManager vorhanden).
     */
    public static synchronized boolean start(Object context) {
        // Repeated calls after a successful start do nothing.
        if (manager != null) return true;

        Context app = null;
        if (context instanceof Context) {
            Context c = (Context) context;
            app = c.getApplicationContext();
            if (app == null) app = c;
        }
        if (app == null) return false;
        if (!app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI)) {
            return false;
        }
        MidiManager mgr = (MidiManager) app.getSystemService(Context.MIDI_SERVICE);
        if (mgr == null) return false;
        manager = mgr;

        // Callback-Registrierung und Oeffnen bestehender Geraete laufen auf dem Main Looper.
        handler = new Handler(Looper.getMainLooper());
        // Registration and opening happen later on the main looper, so poll() and devices() can
        // still be empty right after start() returns true.
        handler.post(new Runnable() {
            public void run() {
                mgr.registerDeviceCallback(new MidiManager.DeviceCallback() {
                    public void onDeviceAdded(MidiDeviceInfo info) { open(info); }
                    public void onDeviceRemoved(MidiDeviceInfo info) { close(info.getId()); }
                }, handler);
                for (MidiDeviceInfo d : mgr.getDevices()) open(d);
            }
        });
        return true;
    }

    /**
     * Start ueber android.app.ActivityThread.currentApplication(), per Reflexion geholt.
     */
    public static boolean startAuto() {
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            // A null result fails the instanceof check in start() and gives false.
            return start(at.getMethod("currentApplication").invoke(null));
        } catch (Exception e) {
            return false;
        }
    }

    /** Liefert alle seit dem letzten Aufruf eingetroffenen Ereignisse und leert sie. */
    public static int[] poll() {
        List<Integer> out = new ArrayList<>();
        Integer v;
        while ((v = EVENTS.poll()) != null) out.add(v);
        int[] arr = new int[out.size()];
        for (int i = 0; i < arr.length; i++) arr[i] = out.get(i);
        return arr;
    }

    /** Liste der aktuell verbundenen Geraete als kommagetrennter Text (oder leer). */
    public static String devices() {
        StringBuilder sb = new StringBuilder();
        for (String n : NAMES.values()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(n);
        }
        return sb.toString();
    }

    // ---- interne Geraet-/Port-Verwaltung ----

    private static void open(final MidiDeviceInfo info) {
        final int id = info.getId();
        if (info.getOutputPortCount() == 0) return;       // Geraet sendet nichts
        if (DEVICES.containsKey(id)) return;
        // A device can be reported both by onDeviceAdded and by getDevices(); OPENING keeps the
        // second report from opening it again while the first open is pending.
        if (OPENING.contains(id)) return;
        OPENING.add(id);
        manager.openDevice(info, new MidiManager.OnDeviceOpenedListener() {
            public void onDeviceOpened(MidiDevice device) {
                // Cleared before the null check, so a failed open can be retried on a later add.
                // False when the device was removed while the open was pending.
                boolean pending = OPENING.remove(id);
                if (device == null) {
                    return;
                }
                if (!pending) {
                    try { device.close(); } catch (Exception ignored) {}
                    return;
                }
                DEVICES.put(id, device);
                for (MidiDeviceInfo.PortInfo pi : info.getPorts()) {
                    // Jeden Ausgangsport des Geraets mit einem eigenen Parser verbinden.
                    if (pi.getType() == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) {
                        MidiOutputPort port = device.openOutputPort(pi.getPortNumber());
                        if (port != null) {
                            port.connect(new Parser());
                        }
                    }
                }
                // Set only after the ports are connected, so devices() lists only opened devices.
                NAMES.put(id, name(info));
            }
        }, handler);
    }

    // Nachrichten-Parser (Zustandsautomat).
    // Fuehrt byteweisen Zustand (laufender Status + erstes Daten-Byte) und reiht bei
    // Note-On / Note-Off ein gepacktes Ereignis (an<<16 | note<<8 | velocity) ein.
    // Note-On mit Velocity 0 gilt als Loslassen.
    private static final class Parser extends MidiReceiver {
        private int status = 0;
        private int first = -1;
        @Override
        public void onSend(byte[] msg, int offset, int count, long ts) {
            // Masking turns the signed Java byte into 0..255.
            for (int i = offset; i < offset + count; i++) feed(msg[i] & 0xFF);
        }
        private void feed(int b) {
            if (b >= 0xF8) return;             // System-Realtime ignorieren
            // Running status: status stays after a complete message, so later data-byte pairs
            // reuse it. Realtime bytes (0xF8 and up) return earlier and can fall between data
            // bytes without resetting state.
            if (b >= 0x80) { status = b >= 0xF0 ? 0 : b; first = -1; return; } // neuer Status; System-Nachrichten verwerfen
            if (status == 0x00) return;        // kein laufender Status
            int cmd = status & 0xF0;
            // Program Change / Channel Pressure haben nur ein Daten-Byte: ignorieren.
            if (cmd == 0xC0 || cmd == 0xD0) return;
            if (first < 0) { first = b; return; }
            if (cmd == 0x90 || cmd == 0x80) {  // Note-On / Note-Off
                int on = (cmd == 0x90 && b > 0) ? 1 : 0;   // 1 = Anschlag, 0 = Loslassen
                // Example: 0x90 0x3C 0x40 gives (1<<16)|(0x3C<<8)|0x40 = 0x13C40; 0x90 0x3C 0x00
                // gives 0x3C00.
                EVENTS.add((on << 16) | (first << 8) | b);
            }
            // Other two-byte commands (0xA0, 0xB0, 0xE0) end up here and are dropped.
            first = -1;
        }
    }

    private static void close(int id) {
        MidiDevice d = DEVICES.remove(id);
        OPENING.remove(id);
        // Name is dropped even when no opened device is stored.
        NAMES.remove(id);
        if (d == null) return;
        try { d.close(); } catch (Exception ignored) {}
    }

    private static String name(MidiDeviceInfo info) {
        Bundle p = info.getProperties();
        String n = p.getString(MidiDeviceInfo.PROPERTY_PRODUCT);
        if (n == null || n.isEmpty()) n = p.getString(MidiDeviceInfo.PROPERTY_NAME);
        if (n == null || n.isEmpty()) n = "MIDI-Ger\u00e4t";
        return n;
    }
}
