// Stand-in for com.google.firebase.firestore.Query (firebase-firestore): a query on one in-memory
// collection with at most one whereGreaterThan filter, one orderBy and a limit; without orderBy
// the documents come by id, as in the real database.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final FirebaseFirestore firestore;
    final String path;
    private String filterField;
    private Object filterValue;
    private String orderField;
    private Direction direction = Direction.ASCENDING;
    private long limit = -1;

    Query(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(firestore, path);
        query.filterField = filterField;
        query.filterValue = filterValue;
        query.orderField = orderField;
        query.direction = direction;
        query.limit = limit;
        return query;
    }

    public Query whereGreaterThan(String field, Object value) {
        Query query = copy();
        query.filterField = field;
        query.filterValue = value;
        return query;
    }

    public Query orderBy(String field, Direction direction) {
        Query query = copy();
        query.orderField = field;
        query.direction = direction;
        return query;
    }

    public Query limit(long limit) {
        Query query = copy();
        query.limit = limit;
        return query;
    }

    /**
     * The listener hears of every matching document (as ADDED), on the main thread, unless the
     * registration is removed first.
     */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Registration registration = new Registration(this, listener);
        registration.update();
        return registration;
    }

    /**
     * Values of different types never match or compare, so only values of the filter's own type
     * pass it, and documents without the ordering field drop out, as in the real database.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    List<QueryDocumentSnapshot> run() {
        List<QueryDocumentSnapshot> results = new ArrayList<>();
        for (QueryDocumentSnapshot document : firestore.documents(path)) {
            if (filterField != null) {
                Object value = document.get(filterField);
                if (value == null || value.getClass() != filterValue.getClass()
                        || ((Comparable) value).compareTo(filterValue) <= 0) {
                    continue;
                }
            }
            if (orderField != null && !(document.get(orderField) instanceof Comparable)) {
                continue;
            }
            results.add(document);
        }
        Comparator<QueryDocumentSnapshot> order = orderField == null
                ? Comparator.comparing(QueryDocumentSnapshot::getId)
                : (a, b) -> ((Comparable) a.get(orderField)).compareTo(b.get(orderField));
        results.sort(direction == Direction.DESCENDING ? order.reversed() : order);
        return limit >= 0 && results.size() > limit ? results.subList(0, (int) limit) : results;
    }

    static final class Registration implements ListenerRegistration {

        final Query query;
        private final EventListener<QuerySnapshot> listener;
        private final Handler mainThread = new Handler(Looper.getMainLooper());
        private volatile boolean removed;

        Registration(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        /**
         * Posts the results, in the query's order.
         */
        void update() {
            List<DocumentChange> changes = new ArrayList<>();
            for (QueryDocumentSnapshot document : query.run()) {
                changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
            }
            QuerySnapshot snapshot = new QuerySnapshot(changes);
            mainThread.post(() -> {
                if (!removed) {
                    listener.onEvent(snapshot, null);
                }
            });
        }

        @Override
        public void remove() {
            removed = true;
        }
    }
}
