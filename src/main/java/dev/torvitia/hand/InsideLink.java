/*
 * Binds an Inside, which runs in a process of its own, starts an interpreter there, and hands
 * back its streams: out, what it prints; in, what running code reads; code, where code is
 * written. Each stream is a binder call: a read of out waits in the inside until there is
 * something to give, and what is written to in or code goes across at each flush. The binding is
 * waited for on the caller's thread, never the main one. close ends the interpreter and unbinds.
 */
package dev.torvitia.hand;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The streams of one interpreter inside an Inside. */
final class InsideLink {

    /** How long the inside may take to be bound. */
    private static final long BIND_MS = 10_000;

    final InputStream out;
    final OutputStream in;
    final OutputStream code;
    private final Context context;
    private final ServiceConnection connection;
    private final IBinder inside;
    private final int number;
    private boolean closed;

    /** Binds the inside and starts an interpreter there.
     *  @throws IOException when it does not start */
    InsideLink(Context context, Class<? extends Inside> insideClass, String name) throws IOException {
        this.context = context;
        BlockingQueue<Object> bound = new ArrayBlockingQueue<>(1);
        connection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName which, IBinder binder) {
                bound.offer(binder == null ? name : binder);
            }
            @Override public void onServiceDisconnected(ComponentName which) {
                Log.i("TorvitiaHand", "the " + name + " inside went away");
            }
            @Override public void onNullBinding(ComponentName which) {
                bound.offer(name);
            }
        };
        try {
            if (!context.bindService(new Intent(context, insideClass).setAction(name), connection,
                    Context.BIND_AUTO_CREATE)) {
                throw new IOException("the " + name + " inside could not be bound");
            }
            Object binder = bound.poll(BIND_MS, TimeUnit.MILLISECONDS);
            if (!(binder instanceof IBinder)) throw new IOException("the " + name + " inside was not bound");
            inside = (IBinder) binder;
            number = call(Inside.START, null, null, true);
            if (number < 0) throw new IOException("Python did not start in the " + name + " inside");
        } catch (IOException | InterruptedException | RuntimeException failed) {
            context.unbindService(connection);
            throw failed instanceof IOException io ? io : new IOException("the " + name + " inside did not start", failed);
        }
        out = new InputStream() {
            private byte[] held = new byte[0];
            private int at;

            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override public int read(byte[] into, int offset, int length) throws IOException {
                if (at == held.length) {
                    byte[][] came = new byte[1][];
                    if (call(Inside.READ, null, came, false) < 0) return -1;
                    held = came[0];
                    at = 0;
                }
                int n = Math.min(length, held.length - at);
                System.arraycopy(held, at, into, offset, n);
                at += n;
                return n;
            }
        };
        in = across(Inside.INPUT);
        code = across(Inside.CODE);
    }

    /** A stream whose bytes go to the inside at each flush. */
    private OutputStream across(int kind) {
        return new ByteArrayOutputStream() {
            @Override public synchronized void flush() throws IOException {
                if (size() == 0) return;
                byte[] bytes = toByteArray();
                reset();
                if (call(kind, bytes, null, false) < 0) throw new IOException("the inside has ended");
            }
        };
    }

    /** One binder call to the inside; what it answers, -1 when it could not. */
    private int call(int kind, byte[] bytes, byte[][] came, boolean starting) throws IOException {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            if (!starting) data.writeInt(number);
            if (bytes != null) data.writeByteArray(bytes);
            if (!inside.transact(kind, data, reply, 0)) return -1;
            int answer = reply.readInt();
            if (came != null && answer >= 0) came[0] = reply.createByteArray();
            return answer;
        } catch (RemoteException gone) {
            throw new IOException("the inside is gone", gone);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** Stops what runs, as Control+C does. */
    void interrupt() throws IOException {
        if (call(Inside.STOP, null, null, false) < 0) throw new IOException("the inside has ended");
    }

    /** Ends the interpreter and lets the inside go; more than once does nothing more. */
    void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        try {
            call(Inside.END, null, null, false);
        } catch (IOException gone) {
            Log.i("TorvitiaHand", "the inside had already gone");
        }
        context.unbindService(connection);
    }
}
