package io.belriza;

enum Environment {
    SANDBOX("https://sandbox-api.belriza.io", "https://sandbox-go.belriza.io"),
    PRODUCTION("https://api.belriza.io", "https://go.belriza.io");

    private final String apiUrl;
    private final String affiliateDomain;

    Environment(String apiUrl, String affiliateDomain) {
        this.apiUrl = apiUrl;
        this.affiliateDomain = affiliateDomain;
    }

    /**
     * The system property belriza.api.url, read on every call, points runs and tests elsewhere.
     */
    String getApiUrl() {
        return System.getProperty("belriza.api.url", apiUrl);
    }

    String getAffiliateDomain() {
        return affiliateDomain;
    }
}
