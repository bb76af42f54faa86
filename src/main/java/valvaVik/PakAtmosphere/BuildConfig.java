package valvaVik.PakAtmosphere;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
