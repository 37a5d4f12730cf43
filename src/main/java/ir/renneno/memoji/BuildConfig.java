package ir.renneno.memoji;

public final class BuildConfig {
    public static final Market MARKET = Market.CAFEBAZAAR;
}
