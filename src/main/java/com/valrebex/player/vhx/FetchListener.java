package com.valrebex.player.vhx;

import android.support.annotation.NonNull;

/**
 * Result of an asynchronous fetch. Exactly one of the two methods is called.
 */
public interface FetchListener<T> {

    void onSuccess(@NonNull T result);

    void onFailure(Throwable throwable);
}
