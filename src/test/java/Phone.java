import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import static org.junit.Assert.fail;

/**
 * Test helper: runs GameMidlet in MicroEmulator's headless phone, one game a test JVM, and
 * works it through its own key handlers.
 */
final class Phone {
    interface Condition {
        boolean holds();
    }

    /**
     * Key codes are negative, as the game's handlers receive them for arrows, fire and the soft
     * keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static MIDlet midlet;

    static synchronized void start() {
        if (midlet == null) {
            // With the system class loader, the tests read the same GameScreen statics the game
            // writes. With the memory record store, nothing saved outlives the JVM.
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                    "--resizableDevice", "240", "320", "GameMidlet"});
            midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        }
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void waitFor(String what, Condition condition) {
        // After 30 seconds the test fails instead of hanging.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets the game loop run the given number of frames. */
    static void frames(int count) {
        // The target is fixed before waiting, so the count runs from this call.
        final int until = GameScreen.frameCount + count;
        waitFor("frames", () -> GameScreen.frameCount >= until);
    }

    /** Presses and releases a key on the game canvas and waits until the game has handled it. */
    static void press(int... keys) {
        for (int key : keys) {
            GameMidlet.gameCanvas.keyPressed(key);
            GameMidlet.gameCanvas.keyReleased(key);
            // A queue length of 0 means the game has taken the key.
            waitFor("key handled", () -> GameScreen.keyQueueLength == 0);
            // Loading inside a handler also counts frames, so the handler is given time first.
            sleep(100);
            frames(2);
        }
    }

    /**
     * Starts the game, answers the splash's sound question and leaves the title screen; in a
     * game already started, goes back to the top of the main menu.
     */
    static void toMainMenu() {
        if (midlet != null) {
            // RIGHT_SOFT backs out of submenus, pages and the open question one level at a time.
            // Then UP climbs to the first item.
            while (GameScreen.menuDepth > 0 || GameScreen.menuPage != 0 || GameScreen.questionOpen) {
                press(RIGHT_SOFT);
            }
            while (GameScreen.selectedItem > 0) {
                press(UP);
            }
            return;
        }
        start();
        waitFor("splash", () -> current() instanceof splashCanvas);
        ((splashCanvas) current()).keyPressed(-6);
        waitFor("title", () -> GameScreen.introShown && current() instanceof GameScreen);
        press(-5);
        waitFor("main menu", () -> GameScreen.itemCount > 0 && GameScreen.menuPage == 0);
    }

    /** Calls one of GameScreen's private static methods while the game loop stands still. */
    static Object call(String name, Object... args) {
        // This stops the loop. The 150 ms lets a frame already running finish before its state is
        // touched.
        GameScreen.canvasHidden = true;
        sleep(150);
        try {
            for (Method method : GameScreen.class.getDeclaredMethods()) {
                // Methods are matched by name and argument count only, so the first overload with
                // that count wins.
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                }
            }
            throw new IllegalArgumentException(name);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            // The loop resumes even when the call throws.
            GameScreen.canvasHidden = false;
        }
    }

    /** Draws the current screen into an image while the game loop stands still. */
    static int[] screen() {
        GameScreen.canvasHidden = true;
        sleep(150);
        Image image = Image.createImage(240, 320);
        GameMidlet.gameCanvas.paint(image.getGraphics());
        GameScreen.canvasHidden = false;
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    /** Counts the pixels near a colour (text is drawn smoothed) in a band of rows. */
    static int count(int[] pixels, int rgb, int top, int bottom) {
        int n = 0;
        // Rows run from top up to, but not including, bottom, on a screen 240 pixels wide.
        for (int i = top * 240; i < bottom * 240; i++) {
            int near = 0;
            for (int shift = 0; shift < 24; shift += 8) {
                // Each of the three 8-bit colour channels must be within 39 of the target. Alpha
                // is never compared.
                if (Math.abs((pixels[i] >> shift & 0xFF) - (rgb >> shift & 0xFF)) < 40) {
                    near++;
                }
            }
            if (near == 3) {
                n++;
            }
        }
        return n;
    }
}
