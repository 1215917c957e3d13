/*
 * Runs a caller-supplied database action on a new thread inside an ActiveAndroid transaction, then
 * reports success and the result to an optional callback on the main thread. Because commit starts
 * a single Thread, each instance can be committed only once.
 */
package tv.vhx.util.db;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;

import com.activeandroid.ActiveAndroid;

public class DBTransaction<T> {

    private DBAction<T> dbAction;
    private T result;
    private DBResult<T> dbResult;
    private Thread executionThread;

    private DBTransaction(DBAction<T> dbAction) {
        this.dbAction = dbAction;

        executionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ActiveAndroid.beginTransaction();
                    try {
                        // If apply throws, result stays null and the callback receives false with
                        // it.
                        result = DBTransaction.this.dbAction.apply();
                        ActiveAndroid.setTransactionSuccessful();
                    } finally {
                        // In finally so the transaction is ended even when apply throws, without
                        // being marked successful.
                        ActiveAndroid.endTransaction();
                    }
                    callResultCallback(true);
                }

                catch (Exception e) {
                    e.printStackTrace();
                    callResultCallback(false);
                }
            }
        });
    }

    public static <T> DBTransaction<T> prepare(DBAction<T> dbAction) {
        return new DBTransaction<>(dbAction);
    }

    public void commit() {
        commit(null);
    }

    public void commit(DBResult<T> dbResult) {
        // Assigned before start so the worker thread sees the callback.
        this.dbResult = dbResult;
        executionThread.start();
    }

    private void callResultCallback(final boolean success) {
        if (dbResult != null) {
            // Posting to the main looper makes onResult run on the main thread, as its annotation
            // requires.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dbResult.onResult(success, result);
                }
            });
        }
    }

    public interface DBAction<T> {
        T apply();
    }

    public interface DBResult<T> {
        @MainThread
        void onResult(boolean success, T result);
    }
}
