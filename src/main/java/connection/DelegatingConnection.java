/*
 * Wraps an OperatedConnection lent out by a ConnectionManager and forwards HTTP message I/O,
 * socket settings and attributes to it. Methods that use the wrapped connection read the volatile
 * delegate once into a local, pass it to assertDelegateValid, and only then call it, so a released
 * or reset wrapper throws ConnectionReleasedException instead of reaching the socket. Sending or
 * receiving a message clears the reusable mark, so markReusable has to be called after the
 * exchange ends if the connection is to be kept. releaseConnection or abortConnection hands the
 * wrapper back to the manager with the idle timeout set through setIdleDuration, and resetDelegate
 * detaches the wrapped connection.
 */
package connection;

import conn.ConnectionManager;
import conn.ManagedConnection;
import conn.OperatedConnection;
import http.Connection;
import http.EntityRequest;
import http.HttpProtocolException;
import http.Request;
import http.Response;
import protocol.AttributeContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

@Deprecated
public abstract class DelegatingConnection implements ManagedConnection, AttributeContext {
    private final ConnectionManager manager;
    /**
     * Volatile so that a reset on another thread is seen by the next call; it is null after
     * resetDelegate.
     */
    private volatile OperatedConnection delegate;
    /**
     * Set only by markReusable; cleared at the start of every send or receive and by
     * abortConnection.
     */
    private volatile boolean markedReusable;
    private volatile boolean released;
    /**
     * Milliseconds passed to the manager on release: Long.MAX_VALUE until setIdleDuration runs,
     * and -1 after a non-positive duration.
     */
    private volatile long idleTimeoutMillis;

    protected DelegatingConnection(ConnectionManager manager, OperatedConnection delegate) {
        this.manager = manager;
        this.delegate = delegate;
        this.markedReusable = false;
        this.released = false;
        this.idleTimeoutMillis = Long.MAX_VALUE;
    }

    @Override
    public Response receiveResponseHeader() throws HttpProtocolException {
        // Reading the field once keeps the check and the call on the same object even if
        // resetDelegate clears the field between them.
        OperatedConnection localDelegate = getDelegate();
        assertDelegateValid(localDelegate);
        // The mark is cleared before the I/O, so if the read throws, the connection stays
        // unmarked.
        this.unmarkReusable();
        return localDelegate.receiveResponseHeader();
    }

    @Override
    public void receiveResponseEntity(Response message) throws HttpProtocolException {
        OperatedConnection localDelegate = getDelegate();
        assertDelegateValid(localDelegate);
        this.unmarkReusable();
        localDelegate.receiveResponseEntity(message);
    }

    @Override
    public void sendRequestHeader(Request request) throws IOException {
        OperatedConnection localDelegate = getDelegate();
        assertDelegateValid(localDelegate);
        this.unmarkReusable();
        localDelegate.sendRequestHeader(request);
    }

    @Override
    public void markReusable() {
        this.markedReusable = true;
    }

    /**
     * Synchronized like release and abort, so it never interleaves with them; afterwards every
     * method that calls assertDelegateValid throws.
     */
    protected synchronized void resetDelegate() {
        this.delegate = null;
        this.idleTimeoutMillis = Long.MAX_VALUE;
    }

    @Override
    public void setIdleDuration(long duration, TimeUnit tunit) {
        // Example: (30, SECONDS) stores 30000, while (0, any unit) stores -1.
        if (duration > 0L) {
            this.idleTimeoutMillis = tunit.toMillis(duration);
        } else {
            this.idleTimeoutMillis = -1L;
        }
    }

    @Override
    public InetAddress getRemoteAddress() {
        OperatedConnection localDelegate = getDelegate();
        assertDelegateValid(localDelegate);
        return localDelegate.getRemoteAddress();
    }

    protected ConnectionManager getManager() {
        return this.manager;
    }

    @Override
    public SSLSession getSSLSession() {
        OperatedConnection localDelegate = getDelegate();
        assertDelegateValid(localDelegate);
        // A closed connection, or one whose socket is not an SSLSocket, gives null rather than an
        // exception; only a released or detached wrapper throws.
        if (!this.isOpen()) {
            return null;
        }
        Socket sock = localDelegate.getSocket();
        if (sock instanceof SSLSocket) {
            return ((SSLSocket) sock).getSession();
        } else {
            return null;
        }
    }

    protected OperatedConnection getDelegate() {
        return this.delegate;
    }

    public boolean isMarkedReusable() {
        return this.markedReusable;
    }

    @Override
    public boolean isStale() {
        // A released wrapper or one with no delegate counts as stale without consulting any
        // socket.
        if (this.isReleased()) {
            return true;
        }
        Connection conn = this.getDelegate();
        if (conn == null) {
            return true;
        }
        return conn.isStale();
    }

    @Override
    public void unmarkReusable() {
        this.markedReusable = false;
    }

    @Override
    public void sendRequestEntity(EntityRequest request) throws HttpProtocolException, IOException {
        OperatedConnection localDelegate = getDelegate();
        this.assertDelegateValid(localDelegate);
        this.unmarkReusable();
        localDelegate.sendRequestEntity(request);
    }

    @Override
    public boolean isOpen() {
        Connection conn = this.getDelegate();
        // Unlike the checked methods, a missing delegate gives false here instead of throwing, and
        // a released wrapper still reports its delegate's state.
        if (conn == null) {
            return false;
        }
        return conn.isOpen();
    }

    @Override
    public Object getAttribute(String id) {
        OperatedConnection localDelegate = getDelegate();
        this.assertDelegateValid(localDelegate);
        // Attributes exist only when the wrapped connection is itself an AttributeContext;
        // otherwise lookups give null and setAttribute drops the value.
        if (localDelegate instanceof AttributeContext) {
            return ((AttributeContext) localDelegate).getAttribute(id);
        }
        return null;
    }

    protected boolean isReleased() {
        return this.released;
    }

    @Override
    public void flush() throws IOException {
        // Unlike the send and receive methods, flush leaves the reusable mark as it is.
        OperatedConnection localDelegate = getDelegate();
        this.assertDelegateValid(localDelegate);
        localDelegate.flush();
    }

    @Override
    public synchronized void releaseConnection() {
        // The released flag is checked and set under the same lock here and in abortConnection, so
        // the manager hears about this wrapper at most once, whichever of the two runs first.
        if (this.released) {
            return;
        }
        this.released = true;
        this.manager.releaseConnection(this, this.idleTimeoutMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean isResponseAvailable(int timeout) throws IOException {
        OperatedConnection localDelegate = getDelegate();
        this.assertDelegateValid(localDelegate);
        return localDelegate.isResponseAvailable(timeout);
    }

    @Override
    public synchronized void abortConnection() {
        if (this.released) {
            return;
        }
        this.released = true;
        // The wrapper reaches the manager unmarked and already shut down; an IOException from
        // shutdown is dropped so that the hand-back still happens.
        this.unmarkReusable();
        try {
            this.shutdown();
        } catch (IOException e) {
            // Ignored
        }
        this.manager.releaseConnection(this, this.idleTimeoutMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void setAttribute(String id, Object obj) {
        OperatedConnection localDelegate = getDelegate();
        this.assertDelegateValid(localDelegate);
        if (localDelegate instanceof AttributeContext) {
            ((AttributeContext) localDelegate).setAttribute(id, obj);
        }
    }

    protected final void assertDelegateValid(OperatedConnection delegate) {
        // Either condition throws ConnectionReleasedException, which is unchecked because methods
        // that declare no exceptions throw it.
        if (this.isReleased() || delegate == null) {
            throw new ConnectionReleasedException();
        }
    }

    @Override
    public void setSocketTimeout(int timeout) {
        OperatedConnection localDelegate = getDelegate();
        this.assertDelegateValid(localDelegate);
        localDelegate.setSocketTimeout(timeout);
    }

    @Override
    public int getRemotePort() {
        OperatedConnection localDelegate = this.getDelegate();
        this.assertDelegateValid(localDelegate);
        return localDelegate.getRemotePort();
    }
}
