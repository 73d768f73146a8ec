/*
 * Static helpers that pick a default currency from the device locale with a dollar fallback, look
 * up a code's symbol, and widen some codes into space-separated alias lists.
 */
package bme.service.currency;

import java.util.Currency;
import java.util.Locale;

public class BZCurrencyUtil {
	    
    /**
     * Currency.getInstance(Locale) throws for a locale without a supported country and returns
     * null for a country without a currency; in either case the USD lookup below takes over.
     */
    public static Currency getDefaultCurrency(){
    	Currency currency = null;
    	
    	try {
    		currency = Currency.getInstance(Locale.getDefault());
    	} catch (IllegalArgumentException e) {	
    	}
    	
    	try {    	
	    	if (currency == null){
	    		currency = Currency.getInstance("USD");
	    	}    	
    	} catch (IllegalArgumentException e) {    		
	    }

    	
    	return currency;   	
    }
    
    public static String getDefaultCurrencyCode(){
    	String code;
    	Currency defaultCurrency = getDefaultCurrency();
    	if (defaultCurrency != null){
    		code = defaultCurrency.getCurrencyCode();    		    		
    	}else{
    		code = "USD";
    	}
    	return code;
    }
    
    /**
     * Returns "" when the JDK does not know the code; otherwise it returns the symbol as the
     * default locale shows it.
     */
    public static String getSign(String currencyCode){
    	String result = "";
    	Currency currency = null;

    	try {    
    		currency = Currency.getInstance(currencyCode);
    	} catch (IllegalArgumentException e) {    					
    	}
    		    	
    	if (currency != null){
    		result = currency.getSymbol(Locale.getDefault());
    	}    		    	
    	
    	return result;
    }
    
    public static String getCode(String value){
    	String result = value;
		
		// RUB and RUR map to the same alias list, and codes not listed here come back unchanged.
		if (value.equals("RUB") || value.equals("RUR")){
			result = "RUB RUR руб р";
		} else if (value.equals("UAH")){
			result = "UAH грн";
		} else if (value.equals("AED")){
			result = "AED DH DHS";
		} else if (value.equals("BRL")){
			result = "BRL RS";			
		}		
    	
    	return result;
    }
}
