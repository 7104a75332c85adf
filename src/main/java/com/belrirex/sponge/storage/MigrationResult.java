package com.belrirex.sponge.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * Counters for one run; each is raised only when an entry is written to the target.
 */
public class MigrationResult {
    public int playersMigrated;
    public int warningsMigrated;
    public int bansMigrated;
    public int mutesMigrated;
    public int ipHistoryMigrated;
    public int ipBansMigrated;
    public int auditsMigrated;
    /** Any errors encountered — migration continues on individual entry failure */
    public List<String> errors = new ArrayList<>();
}
