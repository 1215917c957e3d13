package tv.vhx;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * These names use the tv.vhx.noizetv prefix, not this class's package.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="tv.vhx.noizetv.C2D_MESSAGE";
        public static final String SYSTEM_ALERT_WINDOW="tv.vhx.noizetv.SYSTEM_ALERT_WINDOW";
    }
}
