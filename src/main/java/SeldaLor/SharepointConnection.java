/*
 * Public wrapper around a ClientEngine that turns its checked ProtocolException into the unchecked
 * WrappedProtocolException and relays engine messages to an optional ClientListener. The
 * constructors chain down to the three-argument one, which creates the engine with this object as
 * message listener and, when no dispatcher is given, as dispatcher too, then applies default
 * settings while engine.initializing is true. Getters read straight from the engine; setters and
 * the methods reset, translate, flush, finish, start and dispose wrap each engine call the same
 * way. The listener can be swapped at any time and may be null.
 */
package SeldaLor;

public class SharepointConnection implements MessageListener {
    private ClientListener listener = null;
    private ClientEngine engine = null;


    ///////////////////////////////////////////////////
    // constructors
    ///////////////////////////////////////////////////
    public SharepointConnection() {
        // Builds a connection with neither listener nor dispatcher.
        this(null);
    }


    public SharepointConnection(ClientListener clientListener) {
        this(clientListener, null);
    }


    public SharepointConnection(ClientListener clientListener, Object dispatcher) {
        listener = clientListener;

        try {
            // Using this in place of a missing dispatcher means the engine is always given a
            // non-null dispatcher.
            engine = new ClientEngine(this, dispatcher == null ? this : dispatcher);
            // initializing stays true while the defaults are applied and is cleared afterwards,
            // even when one of the setters threw.
            engine.initializing = true;
            engine.setReadOnly(false);
            engine.setTitle("");
            engine.setLimit(88);
            engine.setPath("");
            engine.setOwner("");
            engine.setHeight(60);
            engine.setFormat("");
            engine.setEnabled(false);
        }
        catch (ProtocolException e) {
            //ignore any exceptions
        }

        engine.initializing = false;
    }


    ///////////////////////////////////////////////////
    // client listener
    ///////////////////////////////////////////////////
    public void setListener(ClientListener clientListener) {
        // Replacing or clearing the listener affects only messages arriving afterwards; null stops
        // forwarding.
        listener = clientListener;
    }


    public byte[] getData() {
        return engine.getData();
    }


    public String getName() {
        return engine.getName();
    }


    public void setTitle(String title) {
        try {
            engine.setTitle(title);
        }
        catch (ProtocolException e) {
            // Setters rethrow ProtocolException wrapped in the unchecked WrappedProtocolException,
            // so callers need no throws clause.
            throw new WrappedProtocolException(e);
        }
    }


    public int getLength() {
        return engine.getLength();
    }


    public void setLimit(int limit) {
        try {
            engine.setLimit(limit);
        }
        catch (ProtocolException e) {
            throw new WrappedProtocolException(e);
        }
    }


    public String getDescription() {
        return engine.getDescription();
    }


    public void setPath(String path) {
        try {
            engine.setPath(path);
        }
        catch (ProtocolException e) {
            throw new WrappedProtocolException(e);
        }
    }


    public String getAuthor() {
        return engine.getAuthor();
    }


    public void setOwner(String owner) {
        try {
            engine.setOwner(owner);
        }
        catch (ProtocolException e) {
            throw new WrappedProtocolException(e);
        }
    }


    public int getWidth() {
        return engine.getWidth();
    }


    public void setHeight(int value) {
        try {
            engine.setHeight(value);
        }
        catch (ProtocolException e) {
            throw new WrappedProtocolException(e);
        }
    }


    public String getKey() {
        return engine.getKey();
    }


    public void setFormat(String value) {
        try {
            engine.setFormat(value);
        }
        catch (ProtocolException e) {
            throw new WrappedProtocolException(e);
        }
    }


    public boolean isEnabled() {
        return engine.isEnabled();
    }


    public void setEnabled(boolean value) {
        try {
            engine.setEnabled(value);
        }
        catch (ProtocolException e) {
            throw new WrappedProtocolException(e);
        }
    }


    ///////////////////////////////////////////////////
    // methods
    ///////////////////////////////////////////////////
    public void reset() {
        try {
            engine.reset();
        }
        catch (ProtocolException e) {
            throw new WrappedProtocolException(e);
        }
    }


    public String translate(String data) {
        try {
            // The engine's result is returned as is; only a ProtocolException is wrapped.
            return engine.translate(data);
        }
        catch (ProtocolException e) {
            throw new WrappedProtocolException(e);
        }
    }


    public void flush() {
        try {
            engine.flush();
        }
        catch (ProtocolException e) {
            throw new WrappedProtocolException(e);
        }
    }


    public void finish() {
        try {
            engine.finish();
        }
        catch (ProtocolException e) {
            throw new WrappedProtocolException(e);
        }
    }


    public void start() {
        try {
            engine.start();
        }

        catch (ProtocolException e) {
            throw new WrappedProtocolException(e);
        }
    }


    public void dispose() {
        try {
            // dispose tolerates a null engine.
            if (engine != null) {
                engine.dispose();
            }
        }
        catch (ProtocolException e) {
            throw new WrappedProtocolException(e);
        }
    }


    ///////////////////////////////////////////////////
    // message listener
    // - pass messages thru
    ///////////////////////////////////////////////////
    @Override
    public void onMessage(int message, String data) {
        // Messages are dropped while no listener is set.
        if (listener != null) {
            listener.onMessage(message, data);
        }
    }


    @Override
    public void onDetailedMessage(int message, String data1, String data2) {
        // Forwarded with both data strings in the same order.
        if (listener != null) {
            listener.onDetailedMessage(message, data1, data2);
        }
    }


    @Override
    public void onStatus(int message, String data) {
        if (listener != null) {
            listener.onStatus(message, data);
        }
    }
}
