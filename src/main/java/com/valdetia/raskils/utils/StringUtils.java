/*
 * Reports whether a string parses with Double.parseDouble, so "1e3", " 2 " and "NaN" count as
 * numeric.
 */
package com.valdetia.raskils.utils;

public class StringUtils {

    public static boolean isNumeric(String str)
    {
        boolean isNumber = false;
        try
        {
            Double.parseDouble(str);
            isNumber = true;
        }
        catch (NumberFormatException e)
        {

        }
        return isNumber;
    }

}
