/*
 * Linear lookups that match catalog products, store details, backend offers and purchases by sku,
 * or by sku or product id, each returning the first match in list order or null. A null list
 * returns null, logged in every search except findSkuDetailsBySku, which stays silent.
 */
package net.belnetec.androidsdk.inapp;

import java.util.List;

import net.belnetec.androidsdk.common.EqualsHelper;
import net.belnetec.androidsdk.common.Log;

public class SearchUtils {

    public static ProductImpl findProductBySku(String sku, List<ProductImpl> products)
    {
        if (products == null){

            Log.e("Products null");

            return null;
        }

        if (sku == null)
        {
            Log.e("Sku null");
            return null;
        }

        // Null entries are skipped; with duplicate skus the earliest product wins.
        for (ProductImpl product : products) {
            if (product != null && EqualsHelper.equals(product.getSku(), sku))
                return product;
        }

        Log.e("No product: " + sku);
        return null;

    }


    // find product using either sku or product id
    public static ProductImpl findProductByAnyId(String id, List<ProductImpl> products)
    {
        if (products == null){

            Log.e("Products null");

            return null;
        }

        if (id == null)
        {
            Log.e("Id null");
            return null;
        }

        // An empty catalog is logged as a warning rather than the error used when a search finds
        // nothing.
        if (products.isEmpty())
        {
            Log.w("Catalog empty, product not searched: " + id);
            return null;
        }

        for (ProductImpl product : products) {
            // A product matches when either its sku or its product id equals id, so an id that is
            // one product's sku and another's product id returns whichever comes first.
            if (product != null && (EqualsHelper.equals(product.getSku(), id) || EqualsHelper.equals(product.getProductId(), id)))
                return product;
        }

        Log.e("No product: " + id);

        return null;
    }


    /**
     * A null sku, a null list and no match all return null without logging, so callers cannot tell
     * these cases apart.
     */
    public static SkuDetailsData findSkuDetailsBySku(String sku, List<SkuDetailsData> details)
    {
        if (sku == null)
        {
            return null;
        }

        if (details == null)
        {
            return null;
        }

        for (SkuDetailsData item : details) {
            if (item != null && EqualsHelper.equals(item.Sku, sku))
                return item;
        }

        return null;

    }


    public static ProductInfo findProductInfoBySku(String sku, List<ProductInfo> infos)
    {
        if (infos == null){
            Log.e("Infos null");
            return null;
        }

        for (ProductInfo product : infos) {
            if (product != null && EqualsHelper.equals(product.getSku(), sku))
                return product;
        }

        return null;

    }


    public static RSLPurchase findPurchaseBySku(String sku, List<RSLPurchase> purchases)
    {
        if (purchases == null){
            Log.e("Purchases null");
            return null;
        }

        // Returns the first purchase whose sku matches, or null when none does.
        for(RSLPurchase purchase:purchases)
        {
            if (EqualsHelper.equals(purchase.getSku(), sku))
                return purchase;
        }

        return null;

    }



}
