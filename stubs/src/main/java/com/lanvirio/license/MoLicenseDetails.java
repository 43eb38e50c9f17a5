// Stand-in for the maker's separate licence library: only the members this project calls.
package com.lanvirio.license;

/** A licence as the maker's licence server describes it. */
public class MoLicenseDetails {

    private final int userTier;
    private final String expiryDate;
    private final String customerId;
    private final String customerEmail;
    private final String licenseType;

    public MoLicenseDetails(int userTier, String expiryDate, String customerId, String customerEmail, String licenseType) {
        this.userTier = userTier;
        this.expiryDate = expiryDate;
        this.customerId = customerId;
        this.customerEmail = customerEmail;
        this.licenseType = licenseType;
    }

    public int getUserTier() {
        return userTier;
    }

    /** In the form yyyy-MM-dd HH:mm:ss.SSS. */
    public String getExpiryDate() {
        return expiryDate;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public String getLicenseType() {
        return licenseType;
    }
}
