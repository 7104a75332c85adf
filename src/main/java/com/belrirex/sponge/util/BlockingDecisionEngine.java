package com.belrirex.sponge.util;

import com.belrirex.sponge.api.IPCheckResult;
import com.belrirex.sponge.config.ConfigManager;

import java.util.List;

/**
 * Stateless engine for making blocking decisions based on IP check results
 */
public final class BlockingDecisionEngine {

    private final ConfigManager config;

    public BlockingDecisionEngine(ConfigManager config) {
        this.config = config;
    }

    /**
     * Evaluates whether a connection should be blocked based on IP check result
     * 
     * @param result   The IP check result (can be null to allow)
     * @return The blocking decision
     */
    public BlockingDecision evaluate(IPCheckResult result) {
        return evaluate(result, false);
    }

    /**
     * Evaluates whether a connection should be blocked based on IP check result
     * 
     * @param result   The IP check result (can be null to allow)
     * @param isBedrockPlayer Whether the player is a Bedrock player (Floodgate)
     * @return The blocking decision
     */
    public BlockingDecision evaluate(IPCheckResult result, boolean isBedrockPlayer) {
        // A null result, such as a failed lookup, always allows the connection.
        if (result == null) {
            return BlockingDecision.allow();
        }

        // Check geo-blocking first (highest priority)
        BlockingDecision geoDecision = checkGeoBlocking(result);
        if (geoDecision.shouldBlock()) {
            return geoDecision;
        }

        // Check connection type blocking
        BlockingDecision connectionTypeDecision = checkConnectionTypes(result, isBedrockPlayer);
        if (connectionTypeDecision.shouldBlock()) {
            return connectionTypeDecision;
        }

        // Check risk level
        BlockingDecision riskDecision = checkRiskLevel(result);
        if (riskDecision.shouldBlock()) {
            return riskDecision;
        }

        return BlockingDecision.allow();
    }

    /**
     * The reason text uses the full country name from the result, while matching uses the country
     * code.
     */
    private BlockingDecision checkGeoBlocking(IPCheckResult result) {
        if (!config.isGeoBlockingEnabled()) {
            return BlockingDecision.allow();
        }

        String countryCode = result.getCountryCode();
        // A missing country or the literal "Unknown" is always allowed, even in whitelist mode
        // where it would otherwise be rejected.
        if (countryCode == null || countryCode.isEmpty() || countryCode.equals("Unknown")) {
            return BlockingDecision.allow();
        }

        String mode = config.getGeoBlockingMode();
        List<String> countries = config.getGeoBlockingCountries();
        
        // An empty or null country list disables geo-blocking in both modes, including whitelist.
        if (countries == null || countries.isEmpty()) {
            return BlockingDecision.allow();
        }

        // Codes are compared in upper case on both sides, so "de" in the config matches "DE" from
        // the result.
        String upperCode = countryCode.toUpperCase();

        if (mode.equalsIgnoreCase("blacklist")) {
            for (String c : countries) {
                if (c != null && c.toUpperCase().equals(upperCode)) {
                    return BlockingDecision.block("Country blocked (" + result.getCountry() + ")");
                }
            }
        }
        
        if (mode.equalsIgnoreCase("whitelist")) {
            for (String c : countries) {
                if (c != null && c.toUpperCase().equals(upperCode)) {
                    return BlockingDecision.allow();
                }
            }
            return BlockingDecision.block("Country not whitelisted (" + result.getCountry() + ")");
        }

        // Any mode other than blacklist or whitelist allows everyone.
        return BlockingDecision.allow();
    }

    private BlockingDecision checkConnectionTypes(IPCheckResult result, boolean isBedrockPlayer) {
        // Check Bogon IP
        if (result.isBogon() && config.shouldBlockBogon()) {
            return BlockingDecision.block("Bogon IP address");
        }

        // Check Tor exit node
        if (result.isTor() && config.shouldBlockTor()) {
            return BlockingDecision.block("Tor exit node detected");
        }

        // Check VPN
        if (result.isVPN() && config.shouldBlockVPN()) {
            // A Bedrock player escapes the VPN block only when the Floodgate VPN bypass is on;
            // Java players are always subject to it.
            if (!isBedrockPlayer || !config.shouldFloodgateBypassVPN()) {
                return BlockingDecision.block("VPN detected");
            }
        }

        // Check Proxy
        if (result.isProxy() && config.shouldBlockProxy()) {
            if (!isBedrockPlayer || !config.shouldFloodgateBypassProxy()) {
                return BlockingDecision.block("Proxy detected");
            }
        }

        // Check Datacenter
        if (result.isDatacenter() && config.shouldBlockDatacenter()) {
            if (!isBedrockPlayer || !config.shouldFloodgateBypassDatacenter()) {
                return BlockingDecision.block("Datacenter IP");
            }
        }

        return BlockingDecision.allow();
    }

    private BlockingDecision checkRiskLevel(IPCheckResult result) {
        if (!config.isRiskLevelBlockingEnabled()) {
            return BlockingDecision.allow();
        }

        // Both strings are compared case-sensitively, so the configured level is expected in upper
        // case as ConfigValidator.validateRiskLevel returns it.
        String blockedRiskLevel = config.getBlockedRiskLevel();
        String currentRiskLevel = result.getRiskLevel();
        
        // HIGH blocks only HIGH and CRITICAL; any blocked level other than HIGH, MEDIUM or LOW
        // blocks nothing in this method.
        if (blockedRiskLevel.equals("HIGH") && (currentRiskLevel.equals("HIGH") || currentRiskLevel.equals("CRITICAL"))) {
            return BlockingDecision.block("High risk IP (" + currentRiskLevel + ")");
        }
        // MEDIUM blocks every level except LOW and UNKNOWN, so MEDIUM, HIGH, CRITICAL and any
        // other unlisted string are all blocked.
        if (blockedRiskLevel.equals("MEDIUM") && !currentRiskLevel.equals("LOW") && !currentRiskLevel.equals("UNKNOWN")) {
            return BlockingDecision.block("Medium+ risk IP (" + currentRiskLevel + ")");
        }
        // LOW blocks every level except UNKNOWN, so an unrecognised risk string is still blocked
        // here.
        if (blockedRiskLevel.equals("LOW") && !currentRiskLevel.equals("UNKNOWN")) {
            return BlockingDecision.block("Risk detected (" + currentRiskLevel + ")");
        }

        return BlockingDecision.allow();
    }
}
