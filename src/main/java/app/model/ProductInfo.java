/*
 * Describes a purchasable product. The constructor stores the given fields and derives a
 * package-qualified SKU, a file path and a free flag from AppHelper's package information.
 */
package app.model;

import app.settings.AppHelper;

public class ProductInfo {
    public String sku;
    public String title;
    public String description;
    public String priceText;
    public String filePath;
    public String locale;
    public String features;
    public boolean autoRenew;
    public boolean trial;
    public boolean freeProduct;
    public int periodDays;
    public int graceDays;
    public String iconUrl;
    public String thumbUrl;
    public String contentUrl;
    public String packageSku;
    public String token;
    public com.android.billingclient.api.ProductDetails details;
    public boolean subscribable;
    public int type;

    public ProductInfo(String sku, String title, String description, String price, String iconUrl, String thumbUrl, String contentUrl, String locale, String features, boolean autoRenew, boolean trial, int periodDays, int graceDays) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.priceText = price;
        this.iconUrl = iconUrl;
        this.thumbUrl = thumbUrl;
        this.contentUrl = contentUrl;
        this.locale = locale;
        // features must not be null. "|" marks line breaks, so "A|B" becomes "A" and "B" on two
        // lines.
        this.features = features.replace("|", "\n");

        this.autoRenew = autoRenew;
        this.trial = trial;
        this.periodDays = periodDays;
        this.graceDays = graceDays;

        AppHelper helper = AppHelper.getInstance();
        String appId = helper.getPackageId();
        // The package suffix and the sku joined by a dot; suffix "x" and sku "gold" give "x.gold".
        this.packageSku = helper.getPackageSuffix()  + "." + this.sku;
        // The package id with dots turned into slashes goes through lastPathSegment, and ".sku" is
        // appended to the result.
        this.filePath = helper.lastPathSegment(appId.replace(".", "/")) + "." + this.sku;

        freeProduct = false;
        // A case-sensitive substring test, so a SKU such as "freebie" also counts.
        if (packageSku.indexOf("free") != -1) {
            freeProduct = true;
        }

        if (helper.nonNullString(price).length() != 0) {
            freeProduct = true;
        }
    }
}
