package nl.hj200.carkitstart;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
