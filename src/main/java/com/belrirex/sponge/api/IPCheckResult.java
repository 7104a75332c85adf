/*
 * Turns an IP lookup JSON object into an immutable record of network flags, location and company
 * details, plus a risk tier. fromJson reads each key only if it is present: missing flags become
 * false and missing text fields become "Unknown". The risk level is not read from the JSON but
 * worked out from the flags inside fromJson, and isDangerous then tests that level. Instances
 * built with the public constructor keep whatever risk level string the caller passes.
 */
package com.belrirex.sponge.api;

import com.belrirex.sponge.gson.JsonObject;

/**
 * Represents the result of an IP check from the .BelriRex API.
 */
public class IPCheckResult {
    private final String ipAddress;
    private final String riskLevel; // LOW, MEDIUM, HIGH, CRITICAL, UNKNOWN
    private final boolean isBogon;
    private final boolean isMobile;
    private final boolean isSatellite;
    private final boolean isCrawler;
    private final boolean isDatacenter;
    private final boolean isTor;
    private final boolean isProxy;
    private final boolean isVPN;
    private final boolean isAbuser;
    private final boolean isWhitelisted;
    private final boolean isBlacklisted;
    private final String country;
    private final String countryCode;
    private final String city;
    private final String company;
    /**
     * Read with getAsString, so a numeric risk_score in the JSON is kept as its text form; it is
     * "Unknown" when the company object or its key is missing.
     */
    private final String companyRiskScore;

    public IPCheckResult(String ipAddress, String riskLevel, boolean isBogon, boolean isMobile,
                         boolean isSatellite, boolean isCrawler, boolean isDatacenter,
                         boolean isTor, boolean isProxy, boolean isVPN, boolean isAbuser,
                         boolean isWhitelisted, boolean isBlacklisted,
                         String country, String countryCode, String city,
                         String company, String companyRiskScore) {
        this.ipAddress = ipAddress;
        this.riskLevel = riskLevel;
        this.isBogon = isBogon;
        this.isMobile = isMobile;
        this.isSatellite = isSatellite;
        this.isCrawler = isCrawler;
        this.isDatacenter = isDatacenter;
        this.isTor = isTor;
        this.isProxy = isProxy;
        this.isVPN = isVPN;
        this.isAbuser = isAbuser;
        this.isWhitelisted = isWhitelisted;
        this.isBlacklisted = isBlacklisted;
        this.country = country;
        this.countryCode = countryCode;
        this.city = city;
        this.company = company;
        this.companyRiskScore = companyRiskScore;
    }

    public static IPCheckResult fromJson(JsonObject json) {
        // The address is taken from the response as given, or "Unknown" when the key is missing.
        String ipAddress = json.has("ip") ? json.get("ip").getAsString() : "Unknown";
        
        // Each flag is false when its key is absent; because of short-circuit evaluation, get is
        // called only when has has already found the key.
        boolean isBogon = json.has("is_bogon") && json.get("is_bogon").getAsBoolean();
        boolean isMobile = json.has("is_mobile") && json.get("is_mobile").getAsBoolean();
        boolean isSatellite = json.has("is_satellite") && json.get("is_satellite").getAsBoolean();
        boolean isCrawler = json.has("is_crawler") && json.get("is_crawler").getAsBoolean();
        boolean isDatacenter = json.has("is_datacenter") && json.get("is_datacenter").getAsBoolean();
        boolean isTor = json.has("is_tor") && json.get("is_tor").getAsBoolean();
        boolean isProxy = json.has("is_proxy") && json.get("is_proxy").getAsBoolean();
        boolean isVPN = json.has("is_vpn") && json.get("is_vpn").getAsBoolean();
        boolean isAbuser = json.has("is_abuser") && json.get("is_abuser").getAsBoolean();
        boolean isWhitelisted = json.has("is_whitelisted") && json.get("is_whitelisted").getAsBoolean();
        boolean isBlacklisted = json.has("is_blacklisted") && json.get("is_blacklisted").getAsBoolean();

        // Determine risk level based on flags
        String riskLevel = "LOW";
        // The first matching branch wins, so the order sets precedence. A blacklisted or Tor
        // address is CRITICAL whatever else is set. VPN and proxy together give HIGH, and VPN
        // alone gives MEDIUM. A bogon that is also a VPN gives MEDIUM, because that branch is
        // reached before the bogon check. Whitelisted, mobile, satellite, crawler and datacenter
        // flags never change the level.
        if (isBlacklisted || isTor) {
            riskLevel = "CRITICAL";
        } else if (isAbuser || (isVPN && isProxy)) {
            riskLevel = "HIGH";
        } else if (isVPN || isProxy) {
            riskLevel = "MEDIUM";
        } else if (isBogon) {
            // UNKNOWN is reached only for a bogon address with none of the higher-ranked flags;
            // every other case stays LOW.
            riskLevel = "UNKNOWN";
        }

        // Location data
        String country = "Unknown";
        String countryCode = "Unknown";
        String city = "Unknown";
        // Each location field falls back to "Unknown" on its own. For example, an object with
        // country and city but no country_code keeps only the code as "Unknown".
        if (json.has("location")) {
            JsonObject location = json.getAsJsonObject("location");
            country = location.has("country") ? location.get("country").getAsString() : "Unknown";
            countryCode = location.has("country_code") ? location.get("country_code").getAsString() : "Unknown";
            city = location.has("city") ? location.get("city").getAsString() : "Unknown";
        }

        // Company data
        String company = "Unknown";
        String companyRiskScore = "Unknown";
        // As with location, name and risk_score fall back to "Unknown" independently when the
        // company object lacks them.
        if (json.has("company")) {
            JsonObject companyObj = json.getAsJsonObject("company");
            company = companyObj.has("name") ? companyObj.get("name").getAsString() : "Unknown";
            companyRiskScore = companyObj.has("risk_score") ? companyObj.get("risk_score").getAsString() : "Unknown";
        }

        return new IPCheckResult(
            ipAddress, riskLevel, isBogon, isMobile, isSatellite, isCrawler, isDatacenter,
            isTor, isProxy, isVPN, isAbuser, isWhitelisted, isBlacklisted,
            country, countryCode, city, company, companyRiskScore
        );
    }

    // Getters
    public String getIpAddress() { return ipAddress; }
    public String getRiskLevel() { return riskLevel; }
    public boolean isBogon() { return isBogon; }
    public boolean isMobile() { return isMobile; }
    public boolean isSatellite() { return isSatellite; }
    public boolean isCrawler() { return isCrawler; }
    public boolean isDatacenter() { return isDatacenter; }
    public boolean isTor() { return isTor; }
    public boolean isProxy() { return isProxy; }
    public boolean isVPN() { return isVPN; }
    public boolean isAbuser() { return isAbuser; }
    public boolean isWhitelisted() { return isWhitelisted; }
    public boolean isBlacklisted() { return isBlacklisted; }
    public String getCountry() { return country; }
    public String getCountryCode() { return countryCode; }
    public String getCity() { return city; }
    public String getCompany() { return company; }
    public String getCompanyRiskScore() { return companyRiskScore; }

    /**
     * Only HIGH and CRITICAL count as dangerous; MEDIUM, UNKNOWN and LOW do not. The comparison is
     * exact and case-sensitive against the strings fromJson assigns.
     */
    public boolean isDangerous() {
        return riskLevel.equals("HIGH") || riskLevel.equals("CRITICAL");
    }
}
