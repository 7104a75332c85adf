package com.belrirex.sponge.update;

import java.util.concurrent.CompletableFuture;

// PLACEHOLDER: signatures only, to be replaced by the real client.
public class ModrinthAPI {
    public ModrinthAPI(String loader, String gameVersion, String currentVersion) { }
    public CompletableFuture<ModrinthVersionInfo> fetchLatestVersion() { throw new UnsupportedOperationException(); }
    public static class ModrinthVersionInfo {
        public String getVersionNumber() { return null; }
        public String getDownloadUrl() { return null; }
        public String getSha1() { return null; }
        public long getSize() { return 0; }
        public String getChangelog() { return null; }
    }
}
