package bme.utils.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import biz.velrilix.budgetlib.R;

public class BZMarkets {

    private static boolean isIntentAvailable(Context context, Intent intent) {
        return context.getPackageManager().
                queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    private static Intent getMarketIntent(Context context, Uri uri){
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
        if (isIntentAvailable(context, marketIntent)) {
            return marketIntent;
        }
        return null;
    }

    /**
     * Returns null when neither scheme resolves to an activity.
     */
    public static Intent getMarketIntent(Context context, String packageName){
        Uri pageUri = Uri.parse("market://details?id=" + packageName);
        Intent intent = getMarketIntent(context, pageUri);
        if(intent == null){
            pageUri = Uri.parse("amzn://apps/android?p=" + packageName);
            intent = getMarketIntent(context, pageUri);
        }
        return intent;
    }

    /**
     * startActivity can still throw ActivityNotFoundException after the query succeeds; catching
     * it turns that case into a false result.
     */
    private static boolean openURI(Context context, Uri uri){
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
        if (isIntentAvailable(context, marketIntent)) {
            try{
                context.startActivity(marketIntent);
                return true;
            }
            catch (ActivityNotFoundException ignored){ }
        }
        return false;
    }

    private static boolean openUrlWithGoogle(Context context, String packageName){
        return openURI(context, Uri.parse("market://details?id=" + packageName));
    }

    private static boolean openUrlWithAmazon(Context context, String packageName){
        return openURI(context, Uri.parse("amzn://apps/android?p=" + packageName));
    }

    /**
     * When both stores fail, a long toast centered on screen reports it.
     */
    public static void openUrlWithInstalledMarket(Context context, String appPackage){
        if(!openUrlWithGoogle(context, appPackage)){
            if(!openUrlWithAmazon(context, appPackage)){
                final Toast toast = Toast.makeText(context, R.string.message_market_open_fails, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * Falls back to the given web URL, started without an availability check, so startActivity may
     * throw if nothing handles that URL.
     */
    public static void openUrlWithGooglePlay(Context context, String appPackage, String aUrl){
        if(!openUrlWithGoogle(context, appPackage)){
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl)));
        }
    }
}
