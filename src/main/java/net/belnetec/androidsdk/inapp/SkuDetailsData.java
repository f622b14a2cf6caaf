/*
 * Normalises product pricing from three sources into one shape: backend JSON values, Google Play
 * Billing's SkuDetails or ProductDetails, and Huawei IAP's ProductInfo. Price holds the store's
 * formatted price text and ConvertedPriceValue the numeric amount. The SkuDetails and
 * ProductDetails constructors also keep the source object, and GetDataListGms and GetDataListHms
 * convert whole query results.
 */
package net.belnetec.androidsdk.inapp;

import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import net.belnetec.androidsdk.common.Log;

public class SkuDetailsData {

    public String Sku;
    public String Description;
    public float ConvertedPriceValue;
    public String PriceCurrencyCode;
    public String Price;
    /**
     * Store prices arrive in micros, millionths of a currency unit, so dividing by Div gives the
     * amount: 990000 micros becomes 0.99.
     */
    public static final float Div = 1000000;
    public SkuDetails OriginalSkuDetails;
    public ProductDetails OriginalProductDetails;

    /**
     * Takes an already converted price; Description, PriceCurrencyCode and both original objects
     * stay null.
     */
    public SkuDetailsData(String sku, float price, String localPrice)
    {
        Sku = sku;
        Price = localPrice;
        ConvertedPriceValue = price;
    }

    public SkuDetailsData(SkuDetails skuDetails)
    {
        Sku = skuDetails.getSku();
        Price = skuDetails.getOriginalPrice();
        ConvertedPriceValue = skuDetails.getPriceAmountMicros() / Div;
        Description = skuDetails.getDescription();
        PriceCurrencyCode = skuDetails.getPriceCurrencyCode();
        OriginalSkuDetails = skuDetails;
    }

    /**
     * Huawei products keep no source object, so both Original fields stay null.
     */
    public SkuDetailsData(com.huawei.hms.iap.entity.ProductInfo productInfo)
    {
        Sku = productInfo.getProductId();
        Price = productInfo.getPrice();
        ConvertedPriceValue = productInfo.getMicrosPrice() / Div;
        Description = productInfo.getProductDesc();
        PriceCurrencyCode = productInfo.getCurrency();
    }

    public SkuDetailsData(ProductDetails productDetails)
    {
        Sku = productDetails.getProductId();
        Description = productDetails.getDescription();
        String productType = productDetails.getProductType();

        OriginalProductDetails = productDetails;

        // Only one-time in-app products get a price; for any other type, such as subscriptions,
        // the price fields keep their defaults (null and 0) and an error is logged.
        switch (productType) {
            case ProductType.INAPP:
                //initializing  in-app product details
                ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
                PriceCurrencyCode = offerDetails.getPriceCurrencyCode();
                ConvertedPriceValue = offerDetails.getPriceAmountMicros() / Div;
                Price = offerDetails.getFormattedPrice();
                break;
            default:
                Log.e("Unsupported product: " + Sku +", " + productType);
                break;
        }
    }

    /**
     * The output keeps the input order, one entry per item.
     */
    public static List<SkuDetailsData> GetDataListGms(List<ProductDetails> productDetailsList)
    {
        List<SkuDetailsData> dataList = new ArrayList<>();
        for (ProductDetails details:productDetailsList) {
            dataList.add(new SkuDetailsData(details));
        }

        return dataList;
    }

    public static List<SkuDetailsData> GetDataListHms(List<com.huawei.hms.iap.entity.ProductInfo> productInfoList)
    {
        List<SkuDetailsData> dataList = new ArrayList<>();
        for (com.huawei.hms.iap.entity.ProductInfo info:productInfoList) {
            dataList.add(new SkuDetailsData(info));
        }

        return dataList;
    }
}
