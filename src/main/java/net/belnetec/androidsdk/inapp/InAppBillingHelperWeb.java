/*
 * Runs purchases through the SDK backend and an in-app web activity instead of a store SDK, so
 * init always succeeds and consuming is a no-op. querySkuDetails loads the backend product list on
 * a background thread and posts the SKU details to the main thread. purchase posts a
 * begin-purchase request and waits for the reply on the calling thread. It then reads
 * payment_data, builds a payment URI or a JSON payload for the chosen provider and starts
 * InAppActivity with them. check and checkPurchaseLog help confirm the result afterwards by
 * inspecting the returned URL or fetching the backend log by external id.
 */
package net.belnetec.androidsdk.inapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingHelperWeb extends InAppBillingHelper {
	
	/**
	 * These three values are the only provider names that purchase's switch accepts; any other
	 * platform fails with "Unknown platform".
	 */
	public static final String XSOLLA = "xsolla";
	public static final String ROBOKASSA = "robokassa";
	public static final String CLOUD = "quasavia";
	

	
	//----------------------------------------------------------------
	// InAppBillingHelper Methods
	//----------------------------------------------------------------
	
	@Override
	public String getPlatform() {
		return "webview";
	}

	@Override
	public String getCountry() {
		return "";
	}

	@Override
	protected void initApi() {
		Log.v("[RSLInapp Helper] Init Api: WebView");	
		mListener.onInited(true);
	}
	
	@Override
	protected void disposeApi() {
		// N/A
	}
	
	@Override
	public boolean isConnected() {
		return true;
	}
	
	@Override
	public void processPendingConsume(final InAppFlowScheme flowScheme, final List<ProductImpl> productList) {
		// N/A
	}

	@Override
	protected void consume(RSLPurchase purchase) throws InAppPurchaseException {
		// N/A
	}

	@Override
	public void querySkuDetails(final List<String> skuList) {		
		// The handler is bound to the main looper so that mListener is called on the UI thread
		// even though the product list is fetched on a worker thread.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final ArrayList<ProductImpl> productsList = BackendHelper.getProductsList(getPlatform(), Currency, Locale);
					final ArrayList<SkuDetailsData> list = new ArrayList<SkuDetailsData>();										
					for(int i = 0; i < productsList.size(); i++) {
						list.add(productsList.get(i).getSkuDetails());
					}									
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							mListener.onSkuDetails(list);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// The worker thread gets minimum priority and is not kept, so the query cannot be
		// cancelled or joined.
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	//----------------------------------------------------------------
	// Web Methods
	//----------------------------------------------------------------
	
	@Override
	public void launchPurchaseFlow(Product product) {
		// Platform, UserName, Locale and SessionId are fields of the base helper, so they must be
		// set before a purchase is launched.
		purchase(product, Platform, UserName, Locale, SessionId, mListener);
	}

	/**
	 * Builds the body of the begin-purchase POST; customId goes to user_name, and custom_data
	 * holding session_id is added only when sessionId is non-empty.
	 */
	static JSONObject buildBeginPurchaseParams(final String productId, final String platform, final String customId, final String locale, final String sessionId) throws JSONException {
		
		JSONObject params = new JSONObject();		
		params.put("identifier", productId);
		params.put("platform", platform);
		params.put("redirect_url", "app://xpayment.example");
		params.put("user_name", customId);
		params.put("locale", locale);
		if(sessionId != null && !sessionId.isEmpty()) {
			JSONObject customData = new JSONObject();
			customData.put("session_id", sessionId);
			params.put("custom_data", customData);
		}

		return params;
	}
	
	/**
	 * productId is quoted as a JSON string, but receipt is inserted as raw text, so it must
	 * already be valid JSON. Example: "gems" and {"a":1} give
	 * {"identifier":"gems","CloudPayments":{"a":1}}.
	 */
	static String buildQuasaViaData(final String productId, final String receipt) {
		
		StringBuilder data = new StringBuilder();
		data.append("{");
		data.append("\"identifier\":");
		data.append(JSONObject.quote(productId));		
		data.append(",\"CloudPayments\":");		
		data.append(receipt);
		data.append("}");
		return data.toString();
	}
	
	/**
	 * Runs synchronously up to the point where the activity starts. Every failure after the
	 * request is sent goes to listener.onPurchaseResultFailed with error code 0, and external_id
	 * is null if it fails before payment_data is read.
	 */
	public static void purchase(final Product product, final String platform, final String customId, final String locale, final String sessionId, final InappListener listener) {
		
		String packageName = CurrentContextStorage.getPackageName();
		// With no package name the method returns without calling the listener at all.
		if (packageName == null || packageName == "") {
			  return;
		} 
		
		Log.v("[RSLInapp Helper] Purchase Web: " + product.toString() + " (" + packageName + "), " + platform + ", locale: " + locale);

		String sku = product.getSkuDetails().Sku;
		
		JSONObject params = new JSONObject();
        try {
            // If building the params throws, the empty object created above is posted instead.
            params = buildBeginPurchaseParams(product.getProductId(), platform, customId, locale, sessionId);
        } catch (JSONException e1) {
            Log.v("[RSLInapp Helper] Error setting param: " + e1.getMessage());
        }
        
        String url = ClientConfig.getInAppPurchasesStartUrl();
        Request.Builder builder = HttpHelper.requestPost(url, params);

        String response = null;
		try {
            Log.v("[RSLInapp Helper] Sending: " + url);
			response = HttpHelper.sendRequest(builder);
		} catch (IOException e) {
            Log.v("[RSLInapp Helper] Error begin purchase (IO): " + e.getMessage());
		} catch (ServerSideException e) {
            Log.v("[RSLInapp Helper] Error begin purchase (Server): " + e.getMessage());
		}
		
		Log.v("[RSLInapp Helper] Begin purchase: " + response);
		
		// An IO or server error leaves response null, and both are reported here as one generic
		// failure.
		if(response == null) {
            Log.v("[RSLInapp Helper] Error purchase: " + sku);
            listener.onPurchaseResultFailed(sku, null, "Error begin purchase",0);
			return;
		}
		
		JSONObject json;
		JSONObject json_data;
		String token = null;
		String externalId = null;
        boolean test = false;
        String uri = "";
        String receipt = "";
        String publicId = "";
        String paymentUrl = "";
        
		try {
    		json = new JSONObject(response);
    		// A missing or non-boolean status counts as false, and the failure message then
    		// carries the whole raw response.
    		boolean status = json.optBoolean("status", false);
        	if(!status) {
        		listener.onPurchaseResultFailed(sku, null, "[RSLInapp Helper] Error begin purchase, status: " + response, 0);
    			return;
        	}
		} catch (JSONException e) {
            Log.v("[RSLInapp Helper] Error parse json: " + response + ", e: " + e.getMessage());
            listener.onPurchaseResultFailed(sku, externalId, "Error parse json", 0);
            return;
		}

		try {
        	// Success
        	json_data = json.getJSONObject("payment_data");
			token = json_data.optString("token", null);
            externalId = json_data.optString("external_id", "");
            test = json_data.optBoolean("sandbox", false);
            paymentUrl = json_data.optString("payment_url", "");
            publicId = json_data.optString("public_id", "");
            receipt = json_data.optString("receipt", "");
		} catch (JSONException e) {
            Log.e("Error parse data: " + e.getMessage());
            listener.onPurchaseResultFailed(sku, externalId, "Error parse payment_data", 0);
            return;
		}

		String data = null;
		// Defaults to the web-purchase code, and only the CLOUD branch switches it; XSOLLA and
		// ROBOKASSA send a URI, while CLOUD sends data and leaves the uri empty.
		int code = InAppActivity.ACTIVITY_CODE_PURCHASE_WEB;
		
		switch(platform)
		{
			case XSOLLA:
		   		// The sandbox flag from payment_data adds a "sandbox-" prefix to the host, and the
		   		// token is then appended as the access_token query parameter.
		   		uri = "https://" + (test ? "sandbox-" : "") + "secure.xsolla.com/paystation3/";
		   		
		   		if(token == null) {			
	    	        Log.v("Error parse token: " + response);
	    	        listener.onPurchaseResultFailed(sku, externalId, "Error parse json", 0);
					return;
				}

		   		uri = appendUriParam(uri, "access_token", token);

		   		break;
				
			case ROBOKASSA:
			   	if(paymentUrl != null && !paymentUrl.isEmpty()) {
			   		Log.v("paymentUrl: " + paymentUrl);				
			   		uri = paymentUrl;
			   	} else {
			   		Log.e("No robokassa uri");
					listener.onPurchaseResultFailed(sku, externalId, "No robokassa uri", 0);
					return;
			   	}

			   	break;

            case CLOUD:
                Log.v("Cloud Launch Purchase: " + product.getProductId() + " (sku " + sku + ")");
                try {
                    // The receipt comes base64-encoded and is decoded to UTF-8 JSON text before
                    // buildQuasaViaData wraps it; a decode error ends the purchase as failed.
                    receipt = new String(Base64.decode(receipt), StandardCharsets.UTF_8);
                } catch (Base64DecoderException e) {
                    Log.v("Cloud base64 error: " + e.getMessage());
                    listener.onPurchaseResultFailed(sku, externalId, "Cloud base64 error", 0);
                    return;
                }
                data = buildQuasaViaData(product.getProductId(), receipt);
                Log.v("Cloud receipt: " + data);
                code = InAppActivity.ACTIVITY_CODE_PURCHASE_CLOUD;
                break;

			default:
				Log.e("Unknown platform: " + platform);
				listener.onPurchaseResultFailed(sku, externalId, "Unknown platform: " + platform, 0);
				return;
		}
		
		Log.v("Launching intent: " + uri + ", test: " + test + ", sku: " + sku);

		Intent invoice = new Intent(CurrentContextStorage.getActivity(), InAppActivity.class);
		invoice.putExtra("uri", uri);
		invoice.putExtra("sku", sku);
		invoice.putExtra("code", code);
		invoice.putExtra("external_id", externalId);
		invoice.putExtra("price", product.getPrice());
		invoice.putExtra("currency", product.getCurrency());
		invoice.putExtra("description", product.getDescription());
		invoice.putExtra("public_id", publicId);
		// data is null for every provider except CLOUD.
		invoice.putExtra("data", data);
        invoice.putExtra("test", test);
        invoice.putExtra("provider", platform);
		safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(CurrentContextStorage.getActivity(), invoice);
	}
	
	
	
	public static String unescape( String jsonString ) {
		
	    StringBuilder result = new StringBuilder();

	    int length = jsonString.length();
	    int i = 0;
	    char c = 0;
	    while( i < length ) {
	        c = jsonString.charAt(i);
	        i++;
	        // A backslash that is the last character has nothing after it to escape, so it is
	        // copied literally.
	        if ( c == '\\' && i < length) {
	            char unescaped = jsonString.charAt(i++);
	            switch (unescaped) {
		            case '"':
		            case '\\':
		            case '/':
		            case '\'':
		                result.append(unescaped);
		                break;
		            case 'b':
		                result.append('\b');
		                break;
		            case 'f':
		                result.append('\f');
		                break;
		            case 'n':
		                result.append('\n');
		                break;
		            case 'r':
		                result.append('\r');
		                break;
		            case 't':
		                result.append('\t');
		                break;
		            case 'u' :
		            	StringBuilder hex = new StringBuilder();
		            	// i is moved past the four digits first, so the check rejects input that
		            	// ends too early. Letters that are not hex digits pass the letter-or-digit
		            	// test but make parseInt throw NumberFormatException.
		            	i += 4;
		            	if(i > jsonString.length()) {
		            		throw new RuntimeException( "Not enough unicode digits! ");
		            	}		            	
		            	for ( char x : jsonString.substring(i - 4, i).toCharArray() )  {
		            		if ( !Character.isLetterOrDigit(x) ) {
		            			throw new RuntimeException( "Bad character in unicode escape.");
		            		}
		            		hex.append(Character.toLowerCase(x));
		            	}
		            	result.append((char) Integer.parseInt(hex.toString(), 16));
		            	break;
		            default: 
		            	throw new RuntimeException( "Illegal escape sequence: " + "\\" + unescaped);
                }
	        } else {
	            result.append(c);
            }
	    }
	    
	    return result.toString();
	}

	/**
	 * Decides whether the URL returned by a provider marks a finished payment by looking for a
	 * provider-specific substring.
	 */
	public static boolean check(String invoice, String platform) {
		
		if(platform == null) {
	        Log.e("Purchase provider null");
			return false;
		}
		
		Log.v("Check purchase: " + invoice + ", " + platform);

		if(invoice == null || invoice == "") {
	        Log.e("No purchase url");
			return false;
		}
		
		switch(platform)
		{
			case XSOLLA:
				// XSOLLA counts as complete when the URL contains either invoice_id or done
				// anywhere, for example in a query parameter.
				if(invoice.contains("invoice_id") || invoice.contains("done")) {
					return true;
				}
				break;
				
			case ROBOKASSA:
				if(invoice.contains("SignatureValue")) {
					return true;
				}
				break;
				
			// Any other provider, CLOUD included, is logged and treated as unconfirmed.
			default:
		        Log.e("Unknown provider: " + platform);
				break;
		}
		
		return false;
	}
	
	/**
	 * Returns the raw backend log text for the given external id, or null when the id is empty or
	 * the GET request fails. It blocks until the response arrives.
	 */
	public static String checkPurchaseLog(String externalId) {
		
		if(externalId == null || externalId.isEmpty()) {
			return null;
		}

        String url = ClientConfig.getInAppPurchasesLogsUrl(externalId);
		Request.Builder checkBuilder = HttpHelper.requestGet(url);

		String results = null;
		try {
			results = HttpHelper.sendRequest(checkBuilder);
		} catch (IOException e) {
			Log.e("Error: " + e.getMessage());
			return null;
		} catch (ServerSideException e) {
			Log.e("Error: " + e.getMessage());
			return null;
		}
		
		Log.v("checkPurchaseLog: " + results + " (" + url + ") ");
		
		return results;
	}
	
	/**
	 * Uses '?' for the first parameter and '&' after that; for example, base "p/" gives
	 * "p/?access_token=T". name and value are appended exactly as given.
	 */
	public static String appendUriParam(String uri, String name, String value) {
		 StringBuilder sb = new StringBuilder();
		 sb.append(uri);
		if (uri.contains("?")) {
		    sb.append("&");
		} else {
		    sb.append("?");
		}
		sb.append(name);
		sb.append("=");
		sb.append(value);
		return sb.toString();
	}
	
	/**
	 * Logs the call and then starts the activity, returning without action when the Intent is
	 * null.
	 */
	public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity p0, Intent p1) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
		if (p1 == null) {
			return;
		}
		p0.startActivity(p1);
	}
	
}
