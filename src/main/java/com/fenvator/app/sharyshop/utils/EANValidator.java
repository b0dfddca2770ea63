package com.fenvator.app.sharyshop.utils;

import java.util.regex.Pattern;

/**
 * Class (as in C) to validate EAN13/8 and UPC barcodes.
 */
public class EANValidator {
    /**
     * Private constructor to prevent instances creation
     */
    private EANValidator() {}
    /**
     * matches() needs the whole string to be digits, so signs, spaces or an empty string give -1.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("[0-9]+");
    
    /**
     * Computes the check digit
     *
     * @param ean The EAN number (may be with or without the check digit)
     * @return The check digit or -1 if EAN is not valid
     */
    public static byte computeCheckDigit(String ean) {
        byte result = -1;
        
        if(NUMBER_PATTERN.matcher(ean).matches()) {
	        int len = ean.length();
	        boolean odd_len = true;
	        
	        // The fall-through is intended: 8 and 13 drop the check digit, then share the 7 and 12
	        // cases, and only 12 and 13 clear odd_len.
	        switch(len) {
	        case 8: 
	            len=7;
	        case 7:
	            break;
	        case 13:
	            len=12;
	        case 12: 
	            odd_len = false;
	            break;
	        default: 
	            return result; /* not an EAN code */
	        }
	        
	        char[] eanCs = ean.toCharArray();
	        int sum = 0;
	        
	        for(int i=0; i<len; i++) {
	            byte digit = (byte) (eanCs[i]-'0');
	            // Weights 3 and 1 alternate so the digit just before the check digit always gets
	            // 3, whatever the length.
	            if(((i&1)!=0) ^ odd_len) {
	                digit*=3;
	            }
	            sum+=digit;
	        }
	        
	        // 220 exceeds the largest possible sum (216 for 12 digits), keeping the value
	        // non-negative before the modulo. Example: a sum of 89 gives 131, so the check digit
	        // is 1.
	        sum = 220 - sum;
	        sum %= 10;
	        result = (byte) sum;
        }
        
        return result;
    }
    
    /**
     * Computes the check digit
     *
     * @param ean The EAN number (may be with or without the check digit)
     * @return The check digit or -1 if EAN is not valid
     */
    public static byte computeCheckDigit(long ean) {
        // The number is zero-padded to 13 digits, so its last digit is taken as the check digit. A
        // negative number fails the digit pattern.
        return computeCheckDigit(String.format("%013d", ean));
    }
    
    /*
     * Static validation methods
     */
    
    public static boolean isValidUPC(String upc) {
    	// A leading zero turns a 12-digit UPC-A into an EAN-13 without changing its check digit.
    	return isValidEAN("0"+upc);
    }
    
    public static boolean isValidEAN(String ean) {
        boolean result = false;
        int len = ean.length();
        if(len == 13 || len == 8) {
            byte chk = (byte) (ean.charAt(len-1)-'0');
            byte computed_check = computeCheckDigit(ean);
            // A last character of '/' maps to -1, which would equal the error value without the >=
            // 0 test.
            result = computed_check>=0 && chk == computed_check;
        }
        return result;
    }
    
    public static boolean isValidEANOrUPC(String text) {
    	if(text.length()==12) {
    		text = '0'+text;
    	}
    	return isValidEAN(text);
    }
    
    public static boolean isValidUPC(long ean) {
        return isValidEAN(String.format("%013d", ean));
    }
    
    public static boolean isValidEAN(long ean) {
        return isValidEAN(String.format("%013d", ean));
    }
    
    public static boolean isValidEANOrUPC(long ean) {
        return isValidEAN(String.format("%013d", ean));
    }
}
