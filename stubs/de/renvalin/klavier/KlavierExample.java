/*
 * Example start: plays the game engine's part, which calls MidiBridge's statics each frame, with
 * the stand-in MIDI service and keyboards. Run it as the README says.
 */
package de.renvalin.klavier;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KlavierExample {

  @Test
  public void run() throws Exception {
    MidiService midi = MidiService.install();
    String[] names = System.getProperty("keyboards", "Piano").split(",", -1);
    MidiService.Keyboard first = midi.plug(names[0].trim(), 1);
    System.out.println("start: " + MidiBridge.startAuto());
    for (int i = 1; i < names.length; i++) midi.plug(names[i].trim(), 1);
    shadowOf(Looper.getMainLooper()).idle();
    String[] hex = System.getProperty("notes", "").trim().split("\\s+");
    byte[] notes = new byte[hex[0].isEmpty() ? 0 : hex.length];
    for (int i = 0; i < notes.length; i++) notes[i] = (byte) Integer.parseInt(hex[i], 16);
    first.send(notes);
    StringBuilder events = new StringBuilder();
    for (int frame = 0; frame < 30; frame++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (int e : MidiBridge.poll()) events.append(' ').append(Integer.toHexString(e));
      Thread.sleep(16);
    }
    System.out.println("devices: " + MidiBridge.devices());
    System.out.println("notes:" + events);
    midi.unplug(first);
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("devices: " + MidiBridge.devices());
  }
}
