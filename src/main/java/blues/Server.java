/*
 * Keeps a singleton with an id-indexed table of containers and a FIFO queue of Request objects
 * that moves blobs between a caller thread and a servicing thread. callRequest either runs a blob
 * through the local Action under that action's lock, or queues it and blocks until submitRespone
 * answers it. The servicing side reads queued blobs through waitRequest or pollRequest. A queued
 * entry that expects a response stays at the head after being read, so the next submitRespone
 * removes and answers that entry. execAction runs "-" actions on a new thread and delivers the
 * result or an exception blob to a handler; close tears down the local and all indexed containers.
 */
package blues;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class Server {
    /**
     * Added to an action id to form its response id, e.g. action id 1 gives 0x10000001.
     */
    static final int ACTION_RESPONSE = 0x10000000;
    /**
     * Id of blobs built by exceptionResponse; their args[0] carries the failed action's id.
     */
    static final int ACTION_EXCEPTION = 0x1FFFFFF1;
    static Server instance = null;
    static Action local = null;
    /**
     * Starts with capacity 128 and grows by 128. Ids are indices, and destroyed slots are set to
     * null rather than removed, so ids stay stable and are never reused.
     */
    private Vector<Container> containers = new Vector<Container>(128, 128);
    /**
     * Guarded by its own monitor, which is also the one waitRequest waits on and enqueuers notify.
     */
    private LinkedList<Request> requestsPending = new LinkedList<Request>();

    private Server() {
    }

    public static synchronized Server getInstance() {
        if (null == instance) {
            instance = new Server();
        }
        return instance;
    }

    /**
     * Not synchronized and does not close anything; the next getInstance builds a fresh Server
     * with an empty table and queue.
     */
    public static void reset() {
        if (instance != null) {
            instance= null;
        }
    }

    /**
     * -1 selects the container made by setLocal. A destroyed id returns null, and an id never
     * created makes elementAt throw ArrayIndexOutOfBoundsException.
     */
    public static synchronized Container getContainer(int containerId) {
        if (containerId == -1) {
            return Container.local;
        } else {
            return getInstance().containers.elementAt(containerId);
        }
    }

    /**
     * The new id equals the table size before adding, e.g. with three slots already present the id
     * is 3.
     */
    public static synchronized int createContainer() {
        Server inst = getInstance();
        int id = inst.containers.size();
        inst.containers.add(new Container(id));
        return id;
    }

    /**
     * The slot is cleared under the class lock, but close runs after that lock is released.
     * Destroying an id a second time finds null and does nothing.
     */
    public static void destroyContainer(int containerId) {
        Server inst = getInstance();
        Container container = null;
        synchronized (Server.class) {
            if (containerId == -1) {
                container= Container.local;
                Container.local= null;
            } else {
                container= inst.containers.elementAt(containerId);
                inst.containers.set(containerId, null);
            }
        }
        if (null != container) {
            container.close();
        }
    }

    /**
     * Once local is set, callRequest bypasses the queue entirely.
     */
    public static void setLocal(Action obj) {
        local = obj;
        Container.local = new Container(-1);
    }

    /**
     * Waits at most once, for up to timeout milliseconds (0 waits until notified). It returns null
     * on timeout or on a wakeup that finds the queue still empty. An interrupt is swallowed, and
     * the queue is checked again.
     */
    static Blob waitRequest(long timeout) {
        Server inst = getInstance();
        synchronized (inst.requestsPending) {
            if (!inst.requestsPending.isEmpty()) {
                return inst.removeRequest();
            } else {
                try {
                    inst.requestsPending.wait(timeout);
                } catch (InterruptedException ie) {
                    Thread.interrupted();
                }
                if (!inst.requestsPending.isEmpty()) {
                    return inst.removeRequest();
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * The caller must hold the queue lock and ensure the queue is non-empty. Reading a request
     * that expects a response again before it is answered returns the same blob.
     */
    private Blob removeRequest() {
        Request r = requestsPending.peekFirst();
        Blob ret = r.request;
        if (!r.expectingResponse) {
            requestsPending.removeFirst();
        }
        return ret;
    }

    static Blob pollRequest() {
        Server inst = getInstance();
        synchronized (inst.requestsPending) {
            if (!inst.requestsPending.isEmpty()) {
                return inst.removeRequest();
            }
        }
        return null;
    }

    /**
     * Always removes the head, whether or not it expects a response, so answers pair with whatever
     * entry is first. An empty queue raises Error.
     */
    static void submitRespone(Blob response) {
        Server inst = getInstance();
        Request r = null;
        synchronized (inst.requestsPending) {
            if (!inst.requestsPending.isEmpty()) {
                r = inst.requestsPending.removeFirst();
            }
        }
        if (null != r) {
            // callRequest0 holds r's lock from enqueuing until it waits, so this block cannot run,
            // and the notify cannot be lost, before the caller is waiting.
            synchronized (r) {
                r.response = response;
                r.expectingResponse = false;
                r.notify();
            }
        } else {
            throw new Error("No active request");
        }
    }

    /**
     * In local mode, holding local's lock serializes all calls into the Action, and any checked or
     * unchecked exception it throws is wrapped in RuntimeException.
     */
    public static Blob callRequest(Blob request) {
        if (local == null) {
            return getInstance().callRequest0(request);
        } else {
            try {
                synchronized (local) {
                    return local.action(request);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns the submitted response, or null if the waiting thread is interrupted; in that case
     * the request may still sit in the queue.
     */
    private Blob callRequest0(Blob request) {
        Request r = new Request();
        r.request = request;
        r.response = null;
        r.expectingResponse = true;
        synchronized (r) {
            synchronized (requestsPending) {
                requestsPending.addLast(r);
                requestsPending.notifyAll();
            }
            try {
                // submitRespone clears expectingResponse, so a spurious wakeup waits again
                while (r.expectingResponse) {
                    r.wait();
                }
            } catch (InterruptedException ie) {
                r.response = null;
            }
            return r.response;
        }
    }

    /**
     * Queued with expectingResponse false, so the first read removes it and no thread waits for an
     * answer.
     */
    void putActionResponse(Blob ar) {
        Request r = new Request();
        r.request = ar;
        r.response = null;
        r.expectingResponse = false;

        synchronized (requestsPending) {
            requestsPending.addLast(r);
            requestsPending.notifyAll();
        }
    }

    /**
     * Produces strings[0] as the exception's class name and strings[1] as its message, which may
     * be null. data holds the printed stack trace in the platform default charset, followed by one
     * 0 byte.
     */
    static Blob exceptionResponse(Throwable e, int id) {
        Blob eb= new Blob(Server.ACTION_EXCEPTION);
        eb.args= new int[1];
        eb.args[0]= id;
        eb.strings= new String[2];
        eb.strings[0]= e.getClass().getName();
        eb.strings[1]= e.getMessage();
        ByteArrayOutputStream bas= new ByteArrayOutputStream(1024);
        PrintStream ps= new PrintStream(bas);
        e.printStackTrace(ps);
        ps.flush();
        ps.close();
        bas.write(0);
        eb.data= bas.toByteArray();
        return eb;
    }

    /**
     * A Throwable from serverAction becomes an exception blob. Exceptions thrown by the handler
     * are dropped on the worker thread.
     */
    public static void execAction(int containerId, String container, final Blob action, final Action handler) {
        if (container.equals("-")) {
            (new Thread(new Runnable() {
                        public void run() {
                            Blob response;
                            try {
                                response= Server.serverAction(action);
                                response.id= action.id + Server.ACTION_RESPONSE;
                            } catch (Throwable e) {
                                response= Server.exceptionResponse(e, action.id);
                            }
                            try {
                                handler.action(response);
                            } catch (Exception e) {
                            }
                        }
                    })).start();
        } else {
            getContainer(containerId).execAction(container, action, handler);
        }
    }

    /**
     * Sends a blob with id 1 whose single string is the name, and returns whatever callRequest
     * yields, including null.
     */
    public static Blob requestFindClass(String name) {
        Blob request = new Blob(1);
        request.strings = new String[1];
        request.strings[0] = name;
        return callRequest(request);
    }

    /**
     * Returns null unless flags is 8. The Inflater is created in raw mode, without a zlib header.
     * Other data is inflated as a whole, trusting the caller's usize.
     */
    public static byte[] deflate(byte[] data, int flags, int usize) {
        if (flags != 8) {
            return null;
        }
        Inflater inflater= new Inflater(true);
        // gzip stream: skip the 10-byte header and 8-byte trailer, take the size from the trailer
        if ((data.length >= 18) &&
            (data[0] == (byte)0x1f) &&
            (data[1] == (byte)0x8b) &&
            (data[2] == (byte)0x08) &&
            (data[3] == (byte)0x00)) {
            // The trailer's last four bytes are read little-endian. For example, trailer bytes 00
            // 10 00 00 give 0x00001000, which is 4096.
            usize= 0;
            usize |= data[data.length - 1] & 0xff;
            usize <<= 8;
            usize |= data[data.length - 2] & 0xff;
            usize <<= 8;
            usize |= data[data.length - 3] & 0xff;
            usize <<= 8;
            usize |= data[data.length - 4] & 0xff;
            inflater.setInput(data, 10, data.length - 18);
        } else {
            inflater.setInput(data);
        }
        byte[] ret= null;
        // A negative usize, including a trailer size of 2^31 or more that wraps negative, yields
        // null. usize 0 skips the loop and returns an empty array.
        if (usize >= 0) {
            byte[] buf= new byte[Math.min(usize, 8192)];
            ByteArrayOutputStream out= new ByteArrayOutputStream(buf.length);
            try {
                int total= 0;
                // Stops once usize bytes are produced, so any extra output is left uninflated. It
                // also stops when inflate returns 0 because input ran out or the stream ended.
                while (total < usize) {
                    int n= inflater.inflate(buf, 0, Math.min(buf.length, usize - total));
                    if (n <= 0) {
                        break;
                    }
                    out.write(buf, 0, n);
                    total += n;
                }
                // Output shorter than usize yields null rather than a partial array.
                if (total == usize) {
                    ret= out.toByteArray();
                }
            } catch (DataFormatException dfe) {
                ret= null;
            }
        }
        // Releases the Inflater's native resources on every path, including after
        // DataFormatException.
        inflater.end();
        return ret;
    }

    /**
     * destroyContainer re-enters the class lock, which is reentrant. Table slots are nulled but
     * the table keeps its size, and Container.cleanupTempDir runs last.
     */
    public static synchronized void close() {
        if (null != Container.local) {
            Container.local.close();
            Container.local= null;
        }
        if (null != instance) {
            for (int i= 0; i < instance.containers.size(); i++) {
                destroyContainer(i);
            }
        }
        Container.cleanupTempDir();
    }

    static class Request {
        Blob request;
        Blob response;
        boolean expectingResponse;
    }

    /**
     * Only id 1 is handled: it destroys the container at args[0] and replies with an empty Blob.
     * Any other id throws IllegalArgumentException, which execAction turns into an exception blob.
     */
    private static Blob serverAction(Blob action) throws Exception {
        switch (action.id) {
        case 1:
             destroyContainer(action.args[0]);
             return new Blob();
        }
        throw new IllegalArgumentException();
    }
}
