/*
 * Holds one catalog product as a mutable Product implementation, filled in one of three ways: from
 * a backend JSON offer, from a bare sku, or by create, which merges backend catalog data from
 * ProductInfo with store pricing from SkuDetailsData. Public setters let callers change any field
 * afterwards, and toString renders the fields for logging.
 */
package net.belnetec.androidsdk.inapp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.belnetec.androidsdk.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductImpl implements Product
{

    /**
     * ProductInfo throws JSONException when identifier, platform_id or consumable is missing. The
     * other keys are read with opt calls, so a missing title, description, currency or local_price
     * becomes an empty string and a missing price becomes NaN. Content is not set here, so
     * getContent returns null for products built this way.
     */
    public ProductImpl(JSONObject json) throws JSONException
    {
        ProductInfo info = new ProductInfo(json);
        String sku = info.getSku();
        setProductId(info.getId());
        setSku(sku);
        // price is taken as a plain amount, not micros, so 0.99 stays 0.99.
        SkuDetailsData skuDetails = new SkuDetailsData(sku, (float) json.optDouble("price"), json.optString("local_price"));
        setSkuDetails(skuDetails);
        // Both prices are read back from skuDetails so the product and its details object agree.
        setPrice(skuDetails.ConvertedPriceValue);
        setLocalPrice(skuDetails.Price);
        setCurrency(json.optString("currency"));
        setDescription(json.optString("description"));
        setTitle(json.optString("title"));
        setConsumable(info.isConsumable());
        setPlatform(info.getPlatform());
    }

    @Override
    public String getProductId() {
        return mProductId;
    }

    public void setProductId(String productId) {
        mProductId = productId;
    }

    public String getSku() {
        return mSku;
    }

    public void setSku(String sku) {
        mSku = sku;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    @Override
    public String getLocalPrice() {
        return mLocalPrice;
    }

    public void setLocalPrice(String localPrice) {
        mLocalPrice = localPrice;
    }

    @Override
    public boolean isConsumable() {
        return mConsumable;
    }

    public void setConsumable(boolean consumable) {
        mConsumable = consumable;
    }

    @Override
    public String getPlatform() {
        return mPlatform;
    }

    public void setPlatform(String platform) {
        mPlatform = platform;
    }

    @Override
    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String currency) {
        mCurrency = currency;
    }

    @Override
    public float getPrice() {
        return mPrice;
    }

    public void setPrice(float price) {
        mPrice = price;
    }

    @Override
    public Map<String, String> getContent() {
        return mContent;
    }

    @Override
    public SkuDetailsData getSkuDetails() {
        return mSkuDetails;
    }

    public void setSkuDetails(SkuDetailsData skuDetails) {
        mSkuDetails = skuDetails;
    }

    public void setContent(Map<String, String> content) {
        mContent = content;
    }

    /**
     * Only the sku is set; every other field keeps its default (null, false or 0).
     */
    public ProductImpl(String sku)
    {
        setSku(sku);
    }

    /**
     * Used by create, which fills the fields itself.
     */
    private ProductImpl() {
    }

    private String mProductId;
    private String mSku;
    private String mTitle;
    private String mDescription;
    private String mLocalPrice;
    private String mPlatform;
    private String mCurrency;
    private float mPrice;
    private boolean mConsumable;
    private Map<String, String> mContent;
    private SkuDetailsData mSkuDetails;


    /**
     * Writes one field per line with CRLF endings; the SkuDetailsData is left out.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Id: " + mProductId).append("\r\n");
        builder.append("Sku: " + mSku).append("\r\n");
        builder.append("Title: " + mTitle).append("\r\n");
        builder.append("Description: " + mDescription).append("\r\n");
        builder.append("Local price: " + mLocalPrice).append("\r\n");
        builder.append("Platform: " + mPlatform).append("\r\n");
        builder.append("Consumable: " + mConsumable).append("\r\n");
        builder.append("Currency: " + mCurrency).append("\r\n");
        builder.append("Price: " + mPrice).append("\r\n");
        builder.append("Content: " + mContent).append("\r\n");
        return builder.toString();
    }


    /**
     * id, title, platform and consumable come from the backend info, while sku, description,
     * formatted price, currency code and numeric price come from the store details, so the store
     * description replaces the backend one. Nothing here checks that both arguments share a sku.
     */
    public static ProductImpl create(ProductInfo info, SkuDetailsData skuDetails)
    {
        ProductImpl product = new ProductImpl();
        product.setProductId(info.getId());
        product.setTitle(info.getTitle());
        product.setPlatform(info.getPlatform());
        product.setSkuDetails(skuDetails);
        product.setSku(skuDetails.Sku);
        product.setDescription(skuDetails.Description);
        product.setLocalPrice(skuDetails.Price);
        product.setConsumable(info.isConsumable());
        product.setCurrency(skuDetails.PriceCurrencyCode);
        product.setPrice(skuDetails.ConvertedPriceValue);

        // The map is never null: without a JSON object under content it stays empty. Values are
        // stored as their toString text, so a number 5 becomes "5" and a nested object becomes its
        // JSON text.
        HashMap<String, String> contentMap = new HashMap<String, String>();
        JSONObject content = info.getContent();
        if (content != null)
        {
            Iterator<String> keys = content.keys();
            while(keys.hasNext())
            {
                String key = keys.next();
                try {
                    contentMap.put(key, content.get(key).toString());
                } catch (JSONException e) {
                    // An unreadable key is logged and left out; later keys are still copied.
                    Log.e("JSON Exception", e);
                }
            }
        }

        product.setContent(contentMap);
        return product;
    }
}
