// Stand-in for Google Play billing: a purchase the stand-in store reports.
package com.zennerex.BonAppetit.util.inap;

public class Purchase {
    private String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
