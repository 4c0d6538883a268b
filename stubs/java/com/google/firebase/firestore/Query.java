package com.google.firebase.firestore;

// Stand-in for Cloud Firestore's Query (firebase-firestore, not served here). A query is a collection of the
// in-process store, optionally ordered by one field
// (ascending; as in Firestore, documents without that field are left out, and equal values go by id).

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseFirestore db;
    final String path;
    private final String orderField;

    Query(FirebaseFirestore db, String path, String orderField) {
        this.db = db;
        this.path = path;
        this.orderField = orderField;
    }

    public Query orderBy(String field) {
        return new Query(db, path, field);
    }

    /**
     * The returned Task is already complete, whereas Firestore's completes only after the query
     * has been run.
     */
    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> documents = run();
        List<DocumentChange> changes = new ArrayList<>();
        for (DocumentSnapshot document : documents) {
            changes.add(new DocumentChange(document, DocumentChange.Type.ADDED));
        }
        TaskCompletionSource<QuerySnapshot> source = new TaskCompletionSource<>();
        source.setResult(new QuerySnapshot(documents, changes));
        return source.getTask();
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.addWatch(db.new Watch() {
            private boolean seen;
            private Map<String, DocumentSnapshot> last = new LinkedHashMap<>();

            @Override
            void check() {
                List<DocumentSnapshot> documents = run();
                List<DocumentChange> changes = new ArrayList<>();
                synchronized (this) {
                    Map<String, DocumentSnapshot> now = new LinkedHashMap<>();
                    for (DocumentSnapshot document : documents) {
                        now.put(document.getId(), document);
                    }
                    for (DocumentSnapshot old : last.values()) {
                        if (!now.containsKey(old.getId())) {
                            changes.add(new DocumentChange(old, DocumentChange.Type.REMOVED));
                        }
                    }
                    for (DocumentSnapshot document : documents) {
                        DocumentSnapshot old = last.get(document.getId());
                        if (old == null) {
                            changes.add(new DocumentChange(document, DocumentChange.Type.ADDED));
                        } else if (!old.getData().equals(document.getData())) {
                            changes.add(new DocumentChange(document, DocumentChange.Type.MODIFIED));
                        }
                    }
                    if (seen && changes.isEmpty()) {
                        return;
                    }
                    seen = true;
                    last = now;
                }
                QuerySnapshot snapshot = new QuerySnapshot(documents, changes);
                post(() -> listener.onEvent(snapshot, null));
            }
        });
    }

    private List<DocumentSnapshot> run() {
        List<DocumentSnapshot> documents = db.list(path);
        if (orderField == null) {
            return documents;
        }
        List<DocumentSnapshot> ordered = new ArrayList<>();
        for (DocumentSnapshot document : documents) {
            if (document.getData().containsKey(orderField)) {
                ordered.add(document);
            }
        }
        Collections.sort(ordered, new Comparator<DocumentSnapshot>() {
            @Override
            public int compare(DocumentSnapshot x, DocumentSnapshot y) {
                int byValue = compareValues(x.getData().get(orderField), y.getData().get(orderField));
                return byValue != 0 ? byValue : x.getId().compareTo(y.getId());
            }
        });
        return ordered;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object x, Object y) {
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x instanceof Number && y instanceof Number) {
            return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
        }
        if (x.getClass() == y.getClass() && x instanceof Comparable) {
            return ((Comparable) x).compareTo(y);
        }
        // Mixed types fall back to class-name order, so a Date sorts after a String ("java.util" >
        // "java.lang"), while Firestore puts timestamps before strings in its fixed order of value
        // types.
        return x.getClass().getName().compareTo(y.getClass().getName());
    }
}
