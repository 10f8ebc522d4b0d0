/*
 * Exercises MidiBridge's statics under Robolectric. Each test installs a fresh MidiService as the
 * system MIDI service, plugs keyboards into it, and idles the main looper so that posted opens are
 * answered. Only then does it read devices() or the packed events that poll() gives.
 */
package de.renvalin.klavier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import java.util.Collection;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MidiBridgeTest {

  private MidiService midi;

  @Before
  public void reset() {
    // MidiBridge keeps its state in static fields, which are cleared here so that one test's
    // keyboards and events do not reach the next.
    ReflectionHelpers.setStaticField(MidiBridge.class, "manager", null);
    for (String field : new String[] {"EVENTS", "NAMES", "DEVICES", "OPENING"}) {
      Object state = ReflectionHelpers.getStaticField(MidiBridge.class, field);
      if (state instanceof Map) ((Map<?, ?>) state).clear(); else ((Collection<?>) state).clear();
    }
    midi = MidiService.install();
  }

  private static void idle() {
    // MidiService answers each open by posting to the main looper, so opens finish only when it is
    // idled here.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Starts the bridge with one keyboard, which sends the bytes; gives what poll() then gives. */
  private int[] play(int... bytes) throws Exception {
    MidiService.Keyboard keyboard = midi.plug("Piano", 1);
    assertTrue(MidiBridge.startAuto());
    idle();
    byte[] packet = new byte[bytes.length];
    for (int i = 0; i < bytes.length; i++) packet[i] = (byte) bytes[i];
    keyboard.send(packet);
    // send returns once the port has read the flush, so poll already sees the events.
    return MidiBridge.poll();
  }

  @Test
  public void startWatchesAndStaysStarted() {
    assertTrue(MidiBridge.startAuto());
    assertTrue(MidiBridge.start(RuntimeEnvironment.getApplication()));
  }

  @Test
  public void startRefusesWithoutContextOrMidi() {
    assertFalse(MidiBridge.start("no context"));
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_MIDI, false);
    assertFalse(MidiBridge.startAuto());
  }

  @Test
  public void devicesListsKeyboardsBeforeAndAfterStartOnce() throws Exception {
    midi.plug("Piano A", 1);
    MidiBridge.startAuto();
    midi.plug("Piano B", 1);
    idle();
    // Each keyboard is expected once, whether it was found at start or announced later.
    assertEquals("Piano A, Piano B", MidiBridge.devices());
  }

  @Test
  public void devicesSkipsSilentKeyboardsAndNamesUnnamedOnes() throws Exception {
    midi.plug("Pedal", 0);
    midi.plug("", 1);
    MidiBridge.startAuto();
    idle();
    assertEquals("MIDI-Ger\u00e4t", MidiBridge.devices());
  }

  @Test
  public void devicesDropsUnpluggedKeyboard() throws Exception {
    MidiService.Keyboard keyboard = midi.plug("Piano", 1);
    MidiBridge.startAuto();
    idle();
    midi.unplug(keyboard);
    idle();
    assertEquals("", MidiBridge.devices());
    keyboard = midi.plug("Piano", 1);
    shadowOf(Looper.getMainLooper()).runOneTask(); // open requested, not yet answered
    midi.unplug(keyboard);
    idle();
    assertEquals("", MidiBridge.devices());
  }

  @Test
  public void pollGivesNoteEventsOnce() throws Exception {
    // 0x90 0x3C 0x40 is a note-on, packed as 1<<16 | 0x3C<<8 | 0x40 = 0x13C40.
    assertArrayEquals(new int[] {0x13C40}, play(0x90, 0x3C, 0x40));
    assertArrayEquals(new int[0], MidiBridge.poll());
  }

  @Test
  public void pollPacksReleasesRunningStatusAndRealtime() throws Exception {
    // Velocity 0 is a release (0x3C00). Running status carries 0x90 across the clock byte 0xF8
    // (0x14050). Note-off 0x80 keeps its velocity and leaves bit 16 clear (0x3E40).
    assertArrayEquals(new int[] {0x13C40, 0x3C00, 0x14050, 0x3E40},
        play(0x90, 0x3C, 0x40, 0x3C, 0x00, 0x40, 0xF8, 0x50, 0x80, 0x3E, 0x40));
  }

  @Test
  public void pollDropsOtherMessages() throws Exception {
    // Expected to be dropped: data bytes before any status, program change, channel pressure, a
    // control change, and the note after 0x90, because 0xF0 ends the running status.
    assertArrayEquals(new int[0], play(0x3C, 0x40, 0xC0, 0x05, 0x06, 0xD0, 0x10,
        0xB0, 0x07, 0x64, 0x90, 0xF0, 0x3C, 0x40));
  }
}
