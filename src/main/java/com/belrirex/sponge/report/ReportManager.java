package com.belrirex.sponge.report;

import com.belrirex.sponge.BelriRexPlugin;

// PLACEHOLDER
public class ReportManager {
    public ReportManager(BelriRexPlugin plugin) { }
}
