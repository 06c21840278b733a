/*
 * Turns the names in the features array resource into a set of enum values that isEnabled looks
 * up.
 */
package controller;

import android.content.Context;

import java.util.EnumSet;

import solredor.VoipChief.R;

/**
 * The features of this build, read from the settings resource R.array.features.
 */
public class Features {

    public enum Feature {
        buy_credit,
        show_balance,
        notifications
    }

    private final EnumSet<Feature> enabled = EnumSet.noneOf(Feature.class);

    /**
     * Each name must match a constant exactly, or valueOf throws IllegalArgumentException and
     * construction fails.
     */
    public Features(Context context) {
        for (String name : context.getResources().getStringArray(R.array.features)) {
            enabled.add(Feature.valueOf(name));
        }
    }

    public boolean isEnabled(Feature feature) {
        return enabled.contains(feature);
    }
}
