/*
 * Builds a fresh map on every call, from each ISO two-letter code to its name in the default
 * locale; looking up a code not in that set gives null.
 */
package com.valtavo.yoozvpn.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CountriesNames {

    /**
     * Country names in the device's language, by two-letter code as the lists give it ("JP").
     */
    public static Map<String, String> getCountries() {
        Map<String, String> countries = new HashMap<>();
        for (String code : Locale.getISOCountries()) {
            countries.put(code, new Locale("", code).getDisplayCountry());
        }
        return countries;
    }
}
