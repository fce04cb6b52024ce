/*
 * Adds route-level operations to the delegating wrapper, namely opening, tunnelling, protocol
 * layering and state, and sends them to a ProtocolHandler whose connection field becomes the
 * wrapped delegate. Route methods check the handler through assertHandlerValid in the same way
 * that message methods check the delegate, and resetDelegate drops both together. close and
 * shutdown skip those checks and act on whatever handler and delegate are still set.
 */
package connection;

import conn.ConnectionManager;
import http.Connection;
import http.Host;
import params.Parameters;
import protocol.AttributeContext;
import routing.Route;

import java.io.IOException;

@Deprecated
public abstract class ProtocolConnection extends DelegatingConnection {
    protected volatile ProtocolHandler protocolHandler;

    protected ProtocolConnection(ConnectionManager manager, ProtocolHandler protocolHandler) {
        // The handler must be non-null, because its connection field is read before the superclass
        // stores anything.
        super(manager, protocolHandler.connection);
        this.protocolHandler = protocolHandler;
    }

    @Override
    protected synchronized void resetDelegate() {
        // The handler and, through super, the delegate are both dropped inside one synchronized
        // call, so route methods then throw ConnectionReleasedException.
        this.protocolHandler = null;
        super.resetDelegate();
    }

    @Override
    public void tunnelProxy(Host proxy, boolean secure, Parameters params) throws IOException {
        ProtocolHandler ph = getProtocolHandler();
        assertHandlerValid(ph);
        ph.tunnelProxy(proxy, secure, params);
    }

    @Override
    public void open(Route route, AttributeContext context, Parameters params) throws IOException {
        ProtocolHandler ph = getProtocolHandler();
        assertHandlerValid(ph);
        ph.open(route, context, params);
    }

    @Override
    public void close() throws IOException {
        ProtocolHandler ph = getProtocolHandler();
        // Null checks instead of assertHandlerValid let close run after release or reset; the
        // handler's entry is shut down before the connection is closed.
        if (ph != null) {
            ph.shutdownEntry();
        }
        Connection conn = getDelegate();
        if (conn != null) {
            conn.close();
        }
    }

    @Override
    public void setState(Object attachment) {
        ProtocolHandler ph = getProtocolHandler();
        assertHandlerValid(ph);
        ph.setState(attachment);
    }

    protected void assertHandlerValid(ProtocolHandler handler) {
        if (isReleased() || handler == null) {
            throw new ConnectionReleasedException();
        }
    }

    @Override
    public void tunnelTarget(boolean secure, Parameters params) throws IOException {
        ProtocolHandler ph = getProtocolHandler();
        assertHandlerValid(ph);
        ph.tunnelTarget(secure, params);
    }

    @Deprecated
    protected ProtocolHandler getProtocolHandler() {
        return this.protocolHandler;
    }

    @Override
    public Route getRoute() {
        ProtocolHandler ph = getProtocolHandler();
        assertHandlerValid(ph);
        // A handler without a tracker gives a null route rather than an exception.
        return ph.tracker == null ? null : ph.tracker.toRoute();
    }

    @Override
    public void layerProtocol(AttributeContext attributes, Parameters params)
            throws IOException {
        ProtocolHandler ph = getProtocolHandler();
        assertHandlerValid(ph);
        ph.layerProtocol(attributes, params);
    }

    /**
     * Works like close but calls the connection's shutdown; abortConnection in the superclass
     * reaches this method.
     */
    @Override
    public void shutdown() throws IOException {
        ProtocolHandler ph = getProtocolHandler();
        if (ph != null) {
            ph.shutdownEntry();
        }
        Connection conn = getDelegate();
        if (conn != null) {
            conn.shutdown();
        }
    }

}
