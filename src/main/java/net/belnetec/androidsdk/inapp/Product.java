/*
 * Read-only view of a store product that helpers read for SKU details, price, currency and
 * consumability; each implementation must supply toString.
 */
package net.belnetec.androidsdk.inapp;

import java.util.Map;

public interface Product {
    
    SkuDetailsData getSkuDetails();

    String getDescription();
    
    String getTitle();
    
    String getLocalPrice();
    
    float getPrice();
    
    String getCurrency();
    
    String getProductId();
    
    String getPlatform();
    
    boolean isConsumable();
    
    Map<String, String> getContent();

    @Override
    String toString();

}
