import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Test helper: WindKnight in MicroEmulator's device, set up as org.microemu.app.Headless does.
 * Keys go through the emulator's event queue; frames are painted on its event thread, so key
 * handling and painting never run at once. Reads and writes of GameScreen's fields run there too.
 */
class Phone {
    private static Common emulator;

    final WindKnight midlet;
    final GameScreen screen;
    final Display display;
    /** The strings the last frame drew on the screen, and the images. */
    final List<String> drawn = new ArrayList<String>();
    final List<Image> images = new ArrayList<Image>();

    private final Graphics recorder = new Graphics() {
        public void drawString(String s, int x, int y, int anchor) { drawn.add(s.trim()); }
        public void drawImage(Image img, int x, int y, int anchor) { images.add(img); }
        public void setColor(int rgb) {}
        public void setFont(javax.microedition.lcdui.Font font) {}
        public void fillRect(int x, int y, int w, int h) {}
        public void drawRect(int x, int y, int w, int h) {}
        public void drawLine(int x1, int y1, int x2, int y2) {}
    };

    static Phone start() throws Exception {
        Phone phone = start(false);
        phone.stop();
        return phone;
    }

    /** Starts the MIDlet; unless loop is set, the test paints every frame itself. */
    static Phone start(boolean loop) throws Exception {
        if (emulator == null) {
            Headless headless = new Headless();
            emulator = (Common) field(Headless.class, "emulator").get(headless);
            emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "WindKnight")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        MIDletBridge.getRecordStoreManager().deleteStores();
        emulator.initMIDlet(true);
        return new Phone((WindKnight) MIDletBridge.getCurrentMIDlet());
    }

    private Phone(WindKnight midlet) throws Exception {
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        this.screen = (GameScreen) field(WindKnight.class, "canvas").get(midlet);
    }

    /** Ends WindKnight's loop. */
    void stop() throws Exception {
        Thread loop = (Thread) field(WindKnight.class, "gameThread").get(midlet);
        loop.interrupt();
        loop.join(10000);
    }

    <T> T on(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<T>(job);
        display.callSerially(task);
        return task.get();
    }

    /** Presses the keys one by one, as the phone sends them. */
    void key(int... codes) throws Exception {
        for (int code : codes) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
            on(() -> null);
        }
    }

    /** One paint, as the loop's repaint makes it; what it draws is kept in drawn and images. */
    void frame() throws Exception {
        on(() -> {
            drawn.clear();
            images.clear();
            Field buffer = field(GameScreen.class, "bufferGraphics");
            if (buffer.get(screen) != null) {
                buffer.set(screen, recorder);
            }
            screen.paint(recorder);
            return null;
        });
    }

    /** Paints frames until the state is reached. */
    void until(int state, int subState) throws Exception {
        for (int n = 0; n < 5000; n++) {
            if (get("state") == state && (subState < 0 || get("subState") == subState)) {
                return;
            }
            frame();
        }
        fail("never reached " + state + "/" + subState + ", at " + get("state") + "/" + get("subState"));
    }

    /** Waits while WindKnight's loop paints, until the state is reached. */
    void await(int state) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; get("state") != state; Thread.sleep(10)) {
            assertTrue("never reached " + state, System.currentTimeMillis() < end);
        }
    }

    void until(int state) throws Exception {
        until(state, -1);
    }

    int get(String name) throws Exception {
        return on(() -> field(GameScreen.class, name).getInt(screen));
    }

    void set(String name, int value) throws Exception {
        on(() -> {
            field(GameScreen.class, name).setInt(screen, value);
            return null;
        });
    }

    int unit(int n, String name) throws Exception {
        return on(() -> field(Unit.class, name).getInt(units()[n]));
    }

    void unit(int n, String name, int value) throws Exception {
        on(() -> {
            field(Unit.class, name).setInt(units()[n], value);
            return null;
        });
    }

    boolean alive(int n) throws Exception {
        return on(() -> units()[n].isAlive);
    }

    /** Takes a unit off the map, as a defeat does. */
    void remove(int n) throws Exception {
        on(() -> {
            units()[n].isAlive = false;
            TileMap.instance.clearUnit(units()[n].col, units()[n].row);
            return null;
        });
    }

    int cursor(String name) throws Exception {
        return on(() -> field(Unit.class, name).getInt(field(GameScreen.class, "cursor").get(screen)));
    }

    /** From the player's turn: selects the hero under the cursor and leaves it where it stands. */
    void selectInPlace() throws Exception {
        key(-6);
        until(400, 100);
        key(-6);
        until(500, 0);
    }

    int unitAt(int col, int row) throws Exception {
        return on(() -> TileMap.instance.getUnit(col, row));
    }

    private Unit[] units() throws Exception {
        return (Unit[]) field(GameScreen.class, "units").get(screen);
    }

    Object call(String name, Object... args) throws Exception {
        return on(() -> {
            for (Method m : GameScreen.class.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(screen, args);
                }
            }
            throw new NoSuchMethodException(name);
        });
    }

    /** From the main menu: New, then stage 1's story pages up to its battle menu. */
    void newGameToBattleMenu() throws Exception {
        key(-6);
        until(1600, 300);
        for (int page = 300; page <= 316; page++) {
            key(-6);
        }
        until(1600, 105);
    }

    /** Plays from the start to the battle menu of stage 1, then picks Battle. */
    static Phone battle() throws Exception {
        Phone phone = start();
        phone.until(51);
        phone.newGameToBattleMenu();
        phone.key(-6);
        phone.until(300, 100);
        return phone;
    }

    /** Puts a living unit on a cell, on the map too. */
    void place(int n, int col, int row) throws Exception {
        on(() -> {
            Unit u = units()[n];
            TileMap.instance.clearUnit(u.col, u.row);
            u.isAlive = true;
            u.col = col;
            u.row = row;
            TileMap.instance.setUnit(col, row, n);
            return null;
        });
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
