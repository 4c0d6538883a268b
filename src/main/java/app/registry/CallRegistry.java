/*
 * Keeps instrumented objects in three concurrent maps keyed by the numeric id from their log id: a
 * pending map, a skip-list map that keeps ids in ascending order, and a general entries map. Every
 * add and remove goes through putInto and removeFrom, so all three maps share one keying rule. One
 * shared registry is exposed through getInstance. The nested TLS classes read the cipher suite and
 * the first local and peer certificates from an SSLSession, and log rather than fail when the peer
 * certificate cannot be read.
 */
package app.registry;

import com.google.common.base.Preconditions;

import io.grpc.InternalInstrumented;
import io.grpc.InternalWithLogId;

import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public final class CallRegistry {

    public static final class TlsSessionInfo {
        /**
         * Index 0 is used because SSLSession returns certificate chains with the entity's own
         * certificate first; a session that sent no local certificates yields null here.
         */
        public TlsSessionInfo(SSLSession session) {
            String cipherSuite = session.getCipherSuite();
            final Certificate[] localCerts = session.getLocalCertificates();
            final Certificate localCert;
            if (localCerts != null) {
                localCert = localCerts[0];
            } else {
                localCert = null;
            }

            final Certificate peerCert;
            try {
                Certificate[] peerCerts = session.getPeerCertificates();
                if (peerCerts != null) {
                    peerCert = peerCerts[0];
                } else {
                    peerCert = null;
                }
            } catch (SSLPeerUnverifiedException sslPeerUnverifiedException) {
                LOGGER.log(Level.FINE, String.format("Peer cert not available for peerHost=%s", session.getPeerHost()), sslPeerUnverifiedException);
            }
        }
    }

    public static final class TlsSessionRecorder {
        public TlsSessionRecorder(TlsSessionInfo tlsSessionInfo) {
            // Throws NullPointerException at construction time when given null.
            Preconditions.checkNotNull(tlsSessionInfo);
        }
    }

    private final ConcurrentMap<Long, InternalInstrumented<Object>> entries;
    /**
     * The skip list keeps keys sorted, so iterating it visits calls in ascending id order, and it
     * is safe for concurrent use.
     */
    private final ConcurrentNavigableMap<Long, InternalInstrumented<Object>> sortedEntries;
    private final ConcurrentMap<Long, InternalInstrumented<Object>> pendingEntries;
    private final static CallRegistry INSTANCE = new CallRegistry();
    /**
     * Static fields initialize in textual order, so LOGGER is still null while the INSTANCE
     * constructor runs, and that constructor must not log.
     */
    private final static Logger LOGGER = Logger.getLogger(CallRegistry.class.getName());

    private static <T extends InternalInstrumented<?>> void putInto(Map<Long, T> map, T call) {
        // Map.put replaces any object already stored under the same id, so the last call added
        // with a given id wins.
        final InternalInstrumented<?> prev = map.put(call.getLogId().getId(), call);
    }

    private static <T extends InternalInstrumented<?>> void removeFrom(Map<Long, T> map, T call) {
        // Removal is by id, not identity: if another object has since been stored under this
        // call's id, that object is the one removed. Boxing to Long matches the map's key type.
        final InternalInstrumented<?> prev = map.remove(Long.valueOf(idOf(call)));
    }

    public static long idOf(InternalWithLogId request) {
        return request.getLogId().getId();
    }

    public static CallRegistry getInstance() {
        return INSTANCE;
    }

    public CallRegistry() {
        // these maps are allocated but never kept
        new ConcurrentSkipListMap<>();
        this.sortedEntries = new ConcurrentSkipListMap<>();
        this.pendingEntries = new ConcurrentHashMap<>();
        this.entries = new ConcurrentHashMap<>();
        new ConcurrentHashMap<>();
    }

    public void addPending(InternalInstrumented<Object> call) {
        putInto(pendingEntries, call);
    }

    public void addSorted(InternalInstrumented<Object> call) {
        putInto(sortedEntries, call);
    }

    public void addEntry(InternalInstrumented<Object> call) {
        putInto(entries, call);
    }

    public void removePending(InternalInstrumented<Object> call) {
        removeFrom(pendingEntries, call);
    }

    public void removeSorted(InternalInstrumented<Object> call) {
        removeFrom(sortedEntries, call);
    }

    public void removeEntry(InternalInstrumented<Object> call) {
        removeFrom(entries, call);
    }
}
