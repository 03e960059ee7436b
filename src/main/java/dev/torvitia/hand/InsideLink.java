/*
 * Binds an Inside, which runs in a process of its own, and hands back its streams: out, what it
 * prints; in, what running code reads; code, where code is written. The binding is waited for on
 * the caller's thread, never the main one, and the inside's START call is handed four new pipes,
 * whose far ends this process then lets go. interrupt writes one byte to the fourth pipe. close
 * ends the streams, which ends the interpreter, and unbinds.
 */
package dev.torvitia.hand;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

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
    private final OutputStream stops;
    private final Context context;
    private final ServiceConnection connection;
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
        if (!context.bindService(new Intent(context, insideClass).setAction(name), connection,
                Context.BIND_AUTO_CREATE)) {
            context.unbindService(connection);
            throw new IOException("the " + name + " inside could not be bound");
        }
        ParcelFileDescriptor[] printed = null, read = null, written = null, stopped = null;
        try {
            Object binder = bound.poll(BIND_MS, TimeUnit.MILLISECONDS);
            if (!(binder instanceof IBinder)) throw new IOException("the " + name + " inside was not bound");
            printed = ParcelFileDescriptor.createPipe();
            read = ParcelFileDescriptor.createPipe();
            written = ParcelFileDescriptor.createPipe();
            stopped = ParcelFileDescriptor.createPipe();
            Parcel data = Parcel.obtain(), reply = Parcel.obtain();
            try {
                data.writeFileDescriptor(printed[1].getFileDescriptor());
                data.writeFileDescriptor(read[0].getFileDescriptor());
                data.writeFileDescriptor(written[0].getFileDescriptor());
                data.writeFileDescriptor(stopped[0].getFileDescriptor());
                if (!((IBinder) binder).transact(Inside.START, data, reply, 0) || reply.readInt() != 1) {
                    throw new IOException("Python did not start in the " + name + " inside");
                }
            } finally {
                data.recycle();
                reply.recycle();
            }
        } catch (IOException | RemoteException | InterruptedException | RuntimeException failed) {
            for (ParcelFileDescriptor[] pipe : new ParcelFileDescriptor[][] {printed, read, written, stopped}) {
                if (pipe != null) { quietly(pipe[0]); quietly(pipe[1]); }
            }
            context.unbindService(connection);
            throw failed instanceof IOException io ? io : new IOException("the " + name + " inside did not start", failed);
        }
        /* The inside has its own copies of its ends now. */
        quietly(printed[1]);
        quietly(read[0]);
        quietly(written[0]);
        quietly(stopped[0]);
        out = new ParcelFileDescriptor.AutoCloseInputStream(printed[0]);
        in = new ParcelFileDescriptor.AutoCloseOutputStream(read[1]);
        code = new ParcelFileDescriptor.AutoCloseOutputStream(written[1]);
        stops = new ParcelFileDescriptor.AutoCloseOutputStream(stopped[1]);
    }

    /** Stops what runs, as Control+C does. */
    void interrupt() throws IOException {
        stops.write(1);
        stops.flush();
    }

    /** Ends the interpreter and lets the inside go; more than once does nothing more. */
    void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        for (java.io.Closeable stream : new java.io.Closeable[] {code, in, stops, out}) quietly(stream);
        context.unbindService(connection);
    }

    private static void quietly(java.io.Closeable stream) {
        try {
            stream.close();
        } catch (IOException alreadyShut) {
            Log.i("TorvitiaHand", "a stream was already shut");
        }
    }
}
