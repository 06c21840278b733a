/*
 * Wraps a private SharedPreferences file for string settings and loads the country list from a raw
 * CSV resource the first time it is needed. getCountries caches the list, so later calls and
 * findCountryByIso share the same list. It is synchronized so that only one thread fills it.
 */
package app.phonedata;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import logging.AppLogger;
import solredor.VoipChief.R;

/**
 * The app's settings (SharedPreferences) and the countries it knows, read from the shipped file
 * res/raw/countries.csv (ISO 3166 numeric id, ISO code, dialling prefix).
 */
public class SettingsStorage {

    public static class CountryInfo {
        public final int id;
        public final String iso;
        public final String prefix;

        CountryInfo(int id, String iso, String prefix) {
            this.id = id;
            this.iso = iso;
            this.prefix = prefix;
        }
    }

    private final Context context;
    private final SharedPreferences preferences;
    private ArrayList<CountryInfo> countries;

    public SettingsStorage(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply writes in the background; getString sees the new value at once, while the disk
        // write may finish later.
        preferences.edit().putString(key, value).apply();
    }

    public synchronized ArrayList<CountryInfo> getCountries() {
        if (countries == null) {
            // The list is assigned before reading, so after a read error it keeps the rows read so
            // far, and later calls return that list without reading again.
            countries = new ArrayList<CountryInfo>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.countries)))) {
                // Skips the header line.
                reader.readLine();
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Each line needs at least three comma-separated fields with an integer first;
                    // "250,FR,33" gives id 250, iso "FR" and prefix "33". A shorter line or a
                    // non-numeric id throws, and the IOException handler does not catch that.
                    String[] fields = line.split(",");
                    countries.add(new CountryInfo(Integer.parseInt(fields[0]), fields[1], fields[2]));
                }
            } catch (IOException e) {
                AppLogger.error("SETTINGS", "Cannot read the countries", e);
            }
        }
        return countries;
    }

    /** The country of an ISO code in either case, or null. */
    public CountryInfo findCountryByIso(String iso) {
        // A linear scan; a null iso never matches, so the result is then null.
        for (CountryInfo country : getCountries()) {
            if (country.iso.equalsIgnoreCase(iso)) {
                return country;
            }
        }
        return null;
    }
}
