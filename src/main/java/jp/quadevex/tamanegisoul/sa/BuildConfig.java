package jp.quadevex.tamanegisoul.sa;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
