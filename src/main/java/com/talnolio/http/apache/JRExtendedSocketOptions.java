/*
 * Reaches the JDK's extended TCP keepalive options (idle time, probe interval, probe count)
 * through reflection, so the class still loads on runtimes without jdk.net. Each option field is
 * null when it cannot be resolved, and supportedOptions reports nothing unless all three resolved.
 * setOption turns every failure into an IOException.
 */
package com.talnolio.http.apache;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketOption;
import java.util.Collections;
import java.util.Set;

public final class JRExtendedSocketOptions {

    public static final SocketOption<Integer> TCP_KEEPIDLE = lookupField("TCP_KEEPIDLE");
    public static final SocketOption<Integer> TCP_KEEPINTERVAL = lookupField("TCP_KEEPINTERVAL");
    public static final SocketOption<Integer> TCP_KEEPCOUNT = lookupField("TCP_KEEPCOUNT");

    /**
     * Declared after the three options so that static initialization sees their resolved values.
     */
    private static final boolean FIELDS_AVAILABLE = TCP_KEEPIDLE != null && TCP_KEEPINTERVAL != null && TCP_KEEPCOUNT != null;

    private JRExtendedSocketOptions() {}

    @SuppressWarnings("unchecked")
    private static SocketOption<Integer> lookupField(final String fieldName) {
        // Catching Throwable also covers linkage and access errors, all mapped to null.
        try {
            Class<?> extendedSocketOptions = Class.forName("jdk.net.ExtendedSocketOptions");
            Field field = extendedSocketOptions.getField(fieldName);
            return (SocketOption<Integer>) field.get(null);
        } catch (Throwable t) {
            return null;
        }
    }

    public static Set<SocketOption<?>> supportedOptions(final Class<?> socketClass) {
        if (!FIELDS_AVAILABLE) {
            return Collections.emptySet();
        }
        try {
            Class<?> sockets = Class.forName("jdk.net.Sockets");
            Method supportedOptions = sockets.getMethod("supportedOptions", Class.class);

            // Returns whatever jdk.net.Sockets reports for the given socket class; any reflection
            // failure yields an empty set.
            return (Set<SocketOption<?>>) supportedOptions.invoke(null, socketClass);
        } catch (Throwable t) {
            return Collections.emptySet();
        }
    }

    public static void setOption(final Socket socket, final SocketOption<Integer> option, final int value) throws IOException {
        try {
            Class<?> sockets = Class.forName("jdk.net.Sockets");
            Method setOption = sockets.getMethod("setOption", Socket.class, SocketOption.class, Object.class);

            setOption.invoke(null, socket, option, value);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            throw new IOException(cause);
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }
}
