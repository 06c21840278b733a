/*
 * Callbacks for call log answers: the rows that were read, or how many rows a removal deleted.
 */
package storage;

/**
 * The answers of the call log store.
 */
public interface CallLogListener {

    void onCallLogResolved(CallLogStore.CallLogQuery query, CallLogStore.CallEntry[] calls);

    void onCallLogRemoved(CallLogStore.CallLogRemoval removal, int removed);
}
