/*
 * A service in an isolated process of its own that runs the Python interpreter, reached through
 * an InsideLink. Everything crosses on binder calls: START starts an interpreter, running the
 * driver inside.py that makes it a prompt, and gives its number; READ waits for what it printed
 * and gives it, or -1 once it has ended; CODE carries code, each piece as a 4-byte big-endian
 * length and its UTF-8 bytes; INPUT carries what running code reads with input(); STOP interrupts
 * what runs; END ends the interpreter. Code, input and stops reach the driver as tagged frames on
 * its standard input.
 */
package dev.torvitia.hand;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/** Python, apart from the Hand: no network and none of the app's files. */
public class Inside extends Service {

    static final int START = IBinder.FIRST_CALL_TRANSACTION, READ = START + 1, CODE = START + 2,
            INPUT = START + 3, STOP = START + 4, END = START + 5;

    /** The interpreter the app ships in its native library folder. */
    private static final String SHIPPED = "libpython.so";
    /** What READ gives at the end. */
    private static final byte[] ENDED = new byte[0];

    /** One interpreter and what goes to and from it. */
    private static final class Python {
        final Process process;
        final OutputStream frames;
        final BlockingQueue<byte[]> printed = new LinkedBlockingQueue<>();
        final ByteArrayOutputStream code = new ByteArrayOutputStream();

        Python(Process process) {
            this.process = process;
            frames = process.getOutputStream();
        }
    }

    private final Map<Integer, Python> running = new ConcurrentHashMap<>();
    private final AtomicInteger numbers = new AtomicInteger();

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder() {
            @Override
            protected boolean onTransact(int call, Parcel data, Parcel reply, int flags) {
                try {
                    if (call == START) {
                        reply.writeInt(start());
                        return true;
                    }
                    Python python = running.get(data.readInt());
                    if (python == null) {
                        reply.writeInt(-1);
                        return true;
                    }
                    switch (call) {
                        case READ -> {
                            byte[] shown = python.printed.take();
                            if (shown == ENDED) python.printed.add(ENDED);
                            reply.writeInt(shown == ENDED ? -1 : shown.length);
                            reply.writeByteArray(shown);
                        }
                        case CODE -> code(python, data.createByteArray());
                        case INPUT -> {
                            byte[] typed = data.createByteArray();
                            frame(python, 'i', typed, typed.length);
                        }
                        case STOP -> frame(python, 'x', new byte[0], 0);
                        case END -> end(python);
                        default -> {
                            return false;
                        }
                    }
                    if (call != READ) reply.writeInt(0);
                    return true;
                } catch (IOException | InterruptedException failed) {
                    Log.i("TorvitiaHand", "the inside could not do that: " + failed.getMessage());
                    reply.writeInt(-1);
                    return true;
                }
            }
        };
    }

    /** The interpreter: the shipped one, or where there is none, the machine's own. */
    private String interpreter() {
        String folder = getApplicationInfo().nativeLibraryDir;
        return folder == null ? "python3" : new File(folder, SHIPPED).getPath();
    }

    /** Starts an interpreter, and gives its number; -1 when it did not start. */
    private int start() {
        try (InputStream asset = getAssets().open("inside.py")) {
            String driver = new Scanner(asset, "UTF-8").useDelimiter("\\A").next(); // the whole file
            Python python = new Python(new ProcessBuilder(interpreter(), "-u", "-c", driver)
                    .redirectErrorStream(true).start());
            int number = numbers.incrementAndGet();
            running.put(number, python);
            new Thread(() -> {
                try (InputStream printed = python.process.getInputStream()) {
                    byte[] chunk = new byte[8192];
                    for (int n; (n = printed.read(chunk)) > 0; ) python.printed.add(Arrays.copyOf(chunk, n));
                } catch (IOException ended) {
                    Log.i("TorvitiaHand", "the inside's Python ended");
                }
                python.printed.add(ENDED);
            }, "inside-" + number).start();
            return number;
        } catch (IOException cantStart) {
            Log.w("TorvitiaHand", "Python did not start", cantStart);
            return -1;
        }
    }

    /** Code as it comes, handed on a whole piece at a time. */
    private static void code(Python python, byte[] bytes) throws IOException {
        synchronized (python.code) {
            python.code.write(bytes);
            byte[] held = python.code.toByteArray();
            int at = 0;
            while (held.length - at >= 4) {
                int length = ByteBuffer.wrap(held, at, 4).getInt();
                if (held.length - at - 4 < length) break;
                frame(python, 'c', Arrays.copyOfRange(held, at + 4, at + 4 + length), length);
                at += 4 + length;
            }
            python.code.reset();
            python.code.write(held, at, held.length - at);
        }
    }

    /** One frame for the driver: its kind, its length, then its bytes. */
    private static void frame(Python python, char kind, byte[] bytes, int length) throws IOException {
        synchronized (python.frames) {
            python.frames.write(new byte[] {(byte) kind, (byte) (length >> 24), (byte) (length >> 16),
                    (byte) (length >> 8), (byte) length});
            python.frames.write(bytes, 0, length);
            python.frames.flush();
        }
    }

    private void end(Python python) {
        running.values().remove(python);
        python.process.destroy();
        python.printed.add(ENDED);
    }

    @Override
    public void onDestroy() {
        for (Python python : running.values()) end(python);
        super.onDestroy();
    }
}
