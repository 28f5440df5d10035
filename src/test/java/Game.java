import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts kof_app in MicroEmulator inside this JVM, as the README's start command does, and reaches
 * the running game: keys go through the displayed canvas on the emulator's event thread, state is
 * read by reflection, since the game's classes come from the emulator's class loader.
 */
final class Game {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static MIDlet app;

    private Game() {
    }

    /**
     * Opens the emulator with its record store in a new folder (it keeps it under user.home) and
     * waits for the game's canvas.
     */
    static void launch() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "home").toString());
        org.microemu.app.Main.main(new String[] {"kof_app"});
        awaitNewApp();
    }

    /** Launches once a JVM, skips the splash and waits for the menu to take keys. */
    static void toMenu() throws Exception {
        if (app == null) {
            launch();
            tap(Canvas.FIRE);
        }
        awaitMenu();
    }

    static void awaitMenu() throws Exception {
        await("menu ready", () -> sceneIs("MenuScene") && getInt(scene(), "state") == 2);
    }

    /** Waits until the emulator runs a kof_app other than the one before and shows its canvas. */
    static void awaitNewApp() throws Exception {
        final MIDlet before = app;
        await("game started", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != null && m != before && m.getClass().getName().equals("kof_app")
                    && Display.getDisplay(m).getCurrent() instanceof Canvas;
        });
        app = MIDletBridge.getCurrentMIDlet();
    }

    /** Moves the menu's cursor to an entry (0 Start to 4 Exit) and confirms it. */
    static void choose(int entry) throws InterruptedException {
        while (getInt(scene(), "cursor") != entry) {
            tap(Canvas.DOWN);
        }
        tap(Canvas.FIRE);
    }

    /** Chooses the menu's last entry and waits for the game's thread to end. */
    static MIDlet exitFromMenu() throws Exception {
        final MIDlet ended = app;
        choose(4);
        await("game thread ended", () -> !((Thread) get(ended, "thread")).isAlive());
        return ended;
    }

    /**
     * Starts the game again after an exit, with the call the emulator's launcher makes, then skips
     * the splash and waits for the menu. Once a JVM: a second exit leaves the emulator showing an
     * error dialog.
     */
    static void relaunch() throws Exception {
        Field emulator = MIDletBridge.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        call(emulator.get(null), "startMidlet", app.getClass(), null);
        awaitNewApp();
        tap(Canvas.FIRE);
        awaitMenu();
    }

    static Canvas canvas() {
        return (Canvas) Display.getDisplay(app).getCurrent();
    }

    static Object scene() {
        return call(app, "getCurrentScene");
    }

    static boolean sceneIs(String name) {
        Object s = scene();
        return s != null && s.getClass().getName().equals(name);
    }

    /**
     * Presses a game action (Canvas.UP ...) or a raw soft key (negative) on the emulator's event
     * thread and returns what releases it there, even once the MIDlet has ended.
     */
    static Runnable press(int key) {
        final Canvas c = canvas();
        final int raw = key < 0 ? key : c.getKeyCode(key);
        final Display display = Display.getDisplay(app);
        display.callSerially(() -> call(c, "keyPressed", raw));
        return () -> display.callSerially(() -> call(c, "keyReleased", raw));
    }

    /** Holds a key long enough for the game to poll it in a frame or two. */
    static void tap(int key) throws InterruptedException {
        Runnable release = press(key);
        Thread.sleep(250);
        release.run();
        Thread.sleep(150);
    }

    /** Holds a key until the condition holds, once the game asks for its next key (keyPending). */
    static void hold(int key, String what, Callable<Boolean> done) throws Exception {
        await("a key asked for", () -> (Boolean) get(app, "keyPending"));
        Runnable release = press(key);
        try {
            await(what, done);
        } finally {
            release.run();
        }
    }

    /** Runs on the emulator's event thread, between two frames of the game, and waits for it. */
    static void onEventThread(final Runnable r) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(app).callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        done.await();
    }

    static void await(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (!Boolean.TRUE.equals(done.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static int getInt(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    /** Calls a method by name and argument count on the target's class or a superclass. */
    static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target, args);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + name);
    }
}
