import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.ArrayList;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the real GameMidlet in MicroEmulator, headless, in the test JVM, on the stubs/ device with
 * in-memory record stores that outlive a restart. Keys go through the display as the device sends
 * them; the game's statics are read from the MIDlet's own class loader.
 */
public final class GameHarness {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
  static final int SOFT_LEFT = -21, SOFT_RIGHT = -22;

  private static Common emulator;

  /** Starts the MIDlet, or starts it anew (destroyApp, then a fresh class), keeping the records. */
  static void start() throws Exception {
    start(current());
  }

  /** The canvas of the MIDlet before may stay current for a moment, so a new one is waited for. */
  private static void start(final Displayable before) throws Exception {
    if (emulator == null) {
      Headless app = new Headless();
      Field f = Headless.class.getDeclaredField("emulator");
      f.setAccessible(true);
      emulator = (Common) f.get(app);
      List params = new ArrayList();
      params.add("--rms");
      params.add("memory");
      params.add("--quiet");
      params.add("--device");
      params.add("stubs/device.xml");
      params.add("GameMidlet");
      emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    }
    emulator.initMIDlet(true);
    waitFor("the game canvas", new Condition() {
      public boolean holds() throws Exception {
        return current() != null && current() != before && current().getClass().getName().equals("GameScreen");
      }
    }, 5000);
  }

  /** Starts with no record store left from an earlier test. */
  static void startClean() throws Exception {
    Displayable before = current();
    if (emulator != null && before != null && before.getClass().getName().equals("GameScreen")) {
      // destroyApp saves the options, so the MIDlet goes before the records do
      MIDletBridge.getMIDletAccess().destroyApp(true);
    }
    if (emulator != null) {
      emulator.getRecordStoreManager().deleteStores();
    }
    start(before);
  }

  static Displayable current() {
    if (MIDletBridge.getMIDletAccess() == null || MIDletBridge.getMIDletAccess().getDisplayAccess() == null) {
      return null;
    }
    return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
  }

  static Class game() {
    return current().getClass();
  }

  static void press(int keyCode) throws Exception {
    hold(keyCode, 120);
  }

  static void hold(int keyCode, int millis) throws Exception {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    Thread.sleep(millis);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    Thread.sleep(120);
  }

  static Object get(String name) throws Exception {
    Field f = game().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  static int getInt(String name) throws Exception {
    return ((Integer) get(name)).intValue();
  }

  static boolean getBoolean(String name) throws Exception {
    return ((Boolean) get(name)).booleanValue();
  }

  static void set(String name, Object value) throws Exception {
    Field f = game().getDeclaredField(name);
    f.setAccessible(true);
    f.set(null, value);
  }

  /** A field of the holder object at index of the array field arrayName, e.g. popups[2].slot. */
  static Object getAt(String arrayName, int index, String field) throws Exception {
    Object o = java.lang.reflect.Array.get(get(arrayName), index);
    Field f = o.getClass().getDeclaredField(field);
    f.setAccessible(true);
    return f.get(o);
  }

  static Object call(String name) throws Exception {
    Method m = game().getDeclaredMethod(name, new Class[0]);
    m.setAccessible(true);
    return m.invoke(null, new Object[0]);
  }

  /** The first record of a record store, or null when the store does not exist. */
  static byte[] record(String store) throws Exception {
    String[] names = MIDletBridge.getRecordStoreManager().listRecordStores();
    for (int i = 0; names != null && i < names.length; i++) {
      if (names[i].equals(store)) {
        RecordStore rs = MIDletBridge.getRecordStoreManager().openRecordStore(store, false);
        try {
          return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        } finally {
          rs.closeRecordStore();
        }
      }
    }
    return null;
  }

  interface Condition {
    boolean holds() throws Exception;
  }

  static void waitFor(String what, Condition c, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!c.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }

  /** Closes the intro with the right soft key once it takes keys. */
  static void closeIntro() throws Exception {
    // The intro takes keys once its first frame has run; the right soft key is pressed only for an
    // intro still up, since on the menu it would select Play.
    waitFor("the intro", new Condition() {
      public boolean holds() throws Exception {
        return getBoolean("introActive") && getBoolean("introStarted") || getBoolean("menuInitialized");
      }
    }, 5000);
    if (getBoolean("introActive")) {
      press(SOFT_RIGHT);
    }
  }

  /** Waits until the main menu (screen 0) is the top of the screen stack. */
  static void toMainMenu() throws Exception {
    closeIntro();
    waitFor("the main menu", new Condition() {
      public boolean holds() throws Exception {
        return !getBoolean("introActive") && getBoolean("menuInitialized") && screen() == 0;
      }
    }, 5000);
  }

  /** The screen id on top of the menu stack. */
  static int screen() throws Exception {
    return ((int[]) get("screenStack"))[getInt("screenDepth")];
  }
}
