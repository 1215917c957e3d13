/* Stand-in for the Cast framework's Session: a connection to a receiver device. */
package com.google.android.gms.cast.framework;

public abstract class Session {

    public abstract boolean isConnected();
}
