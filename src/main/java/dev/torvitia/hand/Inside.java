/*
 * A service in an isolated process of its own that runs the Python interpreter, reached through
 * an InsideLink. The link hands over four pipes with its START call: what Python prints goes out
 * on the first; the second carries what running code reads with input(); the third carries code,
 * each piece as a 4-byte big-endian length and its UTF-8 bytes; a byte on the fourth interrupts
 * what runs. One interpreter is started for each START, running the driver inside.py, which makes
 * it a prompt; all three inward streams reach it as tagged frames on its standard input. When the
 * link's code pipe ends the interpreter is ended too, and when the interpreter ends its output
 * pipe is closed.
 */
package dev.torvitia.hand;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Python, apart from the Hand: no network and none of the app's files. */
public class Inside extends Service {

    /** The link's one call: start an interpreter on the four pipes that follow. */
    static final int START = IBinder.FIRST_CALL_TRANSACTION;

    /** The interpreter the app ships in its native library folder. */
    private static final String SHIPPED = "libpython.so";

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                if (code != START) return false;
                ParcelFileDescriptor out = data.readFileDescriptor(), in = data.readFileDescriptor(),
                        typed = data.readFileDescriptor(), stops = data.readFileDescriptor();
                try {
                    start(out, in, typed, stops);
                    reply.writeInt(1);
                } catch (IOException cantStart) {
                    Log.w("TorvitiaHand", "Python did not start", cantStart);
                    reply.writeInt(0);
                }
                return true;
            }
        };
    }

    /** The interpreter: the shipped one, or where there is none, the machine's own. */
    private String python() {
        String folder = getApplicationInfo().nativeLibraryDir;
        return folder == null ? "python3" : new File(folder, SHIPPED).getPath();
    }

    private void start(ParcelFileDescriptor out, ParcelFileDescriptor in, ParcelFileDescriptor typed,
                       ParcelFileDescriptor stops) throws IOException {
        String driver;
        try (InputStream asset = getAssets().open("inside.py")) {
            driver = new String(all(asset), StandardCharsets.UTF_8);
        }
        Process python = new ProcessBuilder(python(), "-u", "-c", driver)
                .redirectErrorStream(true).start();
        OutputStream frames = python.getOutputStream();
        /* What Python prints goes out, and the pipe closes when it ends. */
        pump("out", () -> {
            try (InputStream printed = python.getInputStream();
                 OutputStream shown = new ParcelFileDescriptor.AutoCloseOutputStream(out)) {
                byte[] chunk = new byte[8192];
                for (int n; (n = printed.read(chunk)) > 0; ) {
                    shown.write(chunk, 0, n);
                    shown.flush();
                }
            }
        });
        pump("in", () -> {
            try (InputStream given = new ParcelFileDescriptor.AutoCloseInputStream(in)) {
                byte[] chunk = new byte[8192];
                for (int n; (n = given.read(chunk)) > 0; ) frame(frames, 'i', chunk, n);
            }
        });
        pump("stops", () -> {
            try (InputStream given = new ParcelFileDescriptor.AutoCloseInputStream(stops)) {
                while (given.read() >= 0) frame(frames, 'x', new byte[0], 0);
            }
        });
        /* Code comes in pieces; when its pipe ends, so does Python. */
        pump("code", () -> {
            try (DataInputStream given = new DataInputStream(
                    new ParcelFileDescriptor.AutoCloseInputStream(typed))) {
                while (true) {
                    byte[] piece = new byte[given.readInt()];
                    given.readFully(piece);
                    frame(frames, 'c', piece, piece.length);
                }
            } finally {
                python.destroy();
            }
        });
    }

    /** One frame for the driver: its kind, its length, then its bytes. */
    private static void frame(OutputStream frames, char kind, byte[] bytes, int length)
            throws IOException {
        synchronized (frames) {
            frames.write(new byte[] {(byte) kind, (byte) (length >> 24), (byte) (length >> 16),
                    (byte) (length >> 8), (byte) length});
            frames.write(bytes, 0, length);
            frames.flush();
        }
    }

    private interface Pump {
        void run() throws IOException;
    }

    private static void pump(String name, Pump pump) {
        new Thread(() -> {
            try {
                pump.run();
            } catch (IOException ended) {
                Log.i("TorvitiaHand", "the inside's " + name + " ended");
            }
        }, "inside-" + name).start();
    }

    private static byte[] all(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) all.write(chunk, 0, n);
        return all.toByteArray();
    }
}
