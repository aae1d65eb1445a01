package store;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the Google Play Store's in-app billing service (v3) and its purchase screen, bound
 * for the intent action ACTION with package "com.android.vending" (a test binds it through
 * Robolectric). It owns nothing at first and offers every SKU it is asked about at one price. Its
 * purchase screen answers "user cancelled" unless a test has called pay(sku) first; then the user
 * pays, the store owns the SKU and the purchase is signed with the stand-in's key, whose public
 * half is the Google Play key in src/main/assets/Config.plist. The publisher stand-in checks
 * receipts with isOwned.
 */
public class GooglePlayBilling extends IInAppBillingService.Stub {
    public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String SCREEN = "store.GooglePlayBilling.PURCHASE";
    private static final String PRIVATE_KEY = "MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgVERhLMEBu6BJPAe8+kRdfThqL7tjUTVYngItdQpdSuouijMRmuWu6HRwOP4S04ZJT4cXncPxO+ew/AjGknKg3e1tekxu5sUE+roNTivnFxK9cqTtj+qsN3exGikStfvZiP1HkaIAkKMVnFMe5Hd61VeKJTuCXIRxCRctURrsUlawcUSaumEiKUMZZLsMAiBSXCvpSyNcIZncV9bVR9t7ZHla61p/uxT+YoWgOWIAfyjbWWIGCLV3i+vNGA4Z0JcPTFbWjrZyzZiPwAQp0MSx4KxxsKX8iKogLVH93uMDcMIei6l+AZJFnMT2Nvn9odpgAluWHTrhTJlFtYQA44Bm1TwvEtgkx3ZqhbAGsauGSRTYECanQjdRXwy+3sHslWhm7aQIDkabdiija/oFIgubda17lRETjg5SUBoIeSaC23j7QSAkvT72Wh/uYNpiu6lGQWPWUIwTYzpIi0gy+fvUaixJKcNUEhGCWaBpEJmewVBdaEHJliBGtuQBFkMR1f/zZOZoOINpHmUSkyq2eVRTilO1Q7ZwEU0FLh3IOSuv3u51gpGZdoEWNoQuyXol7nxqbl1KesLlW5q9RKLMoQxUdZfcTMtmHgfLPaoN8/Ujt6UK7BKpR0SfPOvSHG35+Tj0Eu9x+Kb9prJeyWtOazGFY6dmulb+Rf2foh/Ok3W0WQQFoFzmlAc0HrJYu4H93SP9JAEBJvX1r2SDXDD59Ef60cZNaxTSnsVsK/XXP7EkzfQhIQU2ELQUedt7SrMsPRMR+Q9T/mqlExMI0plIPFF1F8fkMp0YJG9J1UVK==";

    private record Bought(String sku, String type, String json, String signature) {}

    private static final Set<String> paying = Collections.synchronizedSet(new HashSet<String>());
    private static final Map<String, Bought> owned = Collections.synchronizedMap(new LinkedHashMap<String, Bought>());
    private static int orders;
    private final Context context;

    public GooglePlayBilling(Context context) {
        this.context = context;
    }

    /** A test's own call: the user pays at the next purchase screen for sku. */
    public static void pay(String sku) {
        paying.add(sku);
    }

    /** Whether the purchase with this token is of productId and still owned (Play's purchase check). */
    public static boolean isOwned(String productId, String token) {
        Bought bought = owned.get(token);
        return bought != null && bought.sku().equals(productId);
    }

    /**
     * The purchase screen that a BUY_INTENT opens, answered as Play answers onActivityResult:
     * RESPONSE_CODE 0 with INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE when the user pays, else
     * RESPONSE_CODE 1 (cancelled; the activity result is then RESULT_CANCELED).
     */
    public static Intent purchaseScreen(Intent screen) throws Exception {
        String sku = screen.getStringExtra("sku"), type = screen.getStringExtra("type");
        if (!paying.remove(sku)) {
            return new Intent().putExtra("RESPONSE_CODE", 1);
        }
        int order = ++orders;
        JSONObject purchase = new JSONObject().put("orderId", "GPA.0000-" + order)
            .put("packageName", screen.getStringExtra("package")).put("productId", sku)
            .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
            .put("developerPayload", screen.getStringExtra("payload")).put("purchaseToken", "token-" + order);
        if ("subs".equals(type)) {
            purchase.put("autoRenewing", true);
        }
        String json = purchase.toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
        signer.update(json.getBytes("UTF-8"));
        Bought bought = new Bought(sku, type, json, Base64.getEncoder().encodeToString(signer.sign()));
        owned.put("token-" + order, bought);
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
            .putExtra("INAPP_DATA_SIGNATURE", bought.signature());
    }

    /**
     * apiVersion and packageName are ignored here, whereas Play answers 3 for an API version it
     * does not support.
     */
    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) || "subs".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                details.add(new JSONObject().put("productId", sku).put("type", type).put("price", "\u00a30.99")
                    .put("price_amount_micros", 990000).put("price_currency_code", "GBP").put("title", sku).toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        synchronized (owned) {
            for (Bought bought : owned.values()) {
                if (bought.sku().equals(sku)) {
                    answer.putInt("RESPONSE_CODE", 7);    // already owned
                    return answer;
                }
            }
        }
        Intent screen = new Intent(SCREEN).putExtra("sku", sku).putExtra("type", type)
            .putExtra("payload", developerPayload).putExtra("package", packageName);
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /**
     * Everything of the type comes in one page here, with continuationToken ignored and no
     * INAPP_CONTINUATION_TOKEN returned, whereas Play may split the list and hand back a
     * continuation token.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
        synchronized (owned) {
            for (Bought bought : owned.values()) {
                if (bought.type().equals(type)) {
                    skus.add(bought.sku());
                    data.add(bought.json());
                    signatures.add(bought.signature());
                }
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;    // 8: item not owned
    }
}
