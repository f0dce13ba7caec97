package app.garnotro.nativeclient;

/**
 * The page token of the full UI. begin() starts a new page; a late answer counts only while its
 * page is still current and the API session epoch it started under is unchanged.
 */
final class NativeUiState {
    private long token;

    long begin() { return ++token; }

    long current() { return token; }

    boolean accepts(long pageToken, long epochAtStart, long epochNow) {
        return pageToken == token && epochAtStart == epochNow;
    }
}
