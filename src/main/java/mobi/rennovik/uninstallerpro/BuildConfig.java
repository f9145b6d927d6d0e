package mobi.rennovik.uninstallerpro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
