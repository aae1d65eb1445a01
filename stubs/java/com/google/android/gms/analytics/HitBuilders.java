package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for Google Analytics v4's HitBuilders (see GoogleAnalytics): the builders put what
 * they are given under the Measurement Protocol parameter names (&amp;t hit type, &amp;ec
 * category, &amp;ea action, &amp;el label, &amp;ev value, &amp;cdN custom dimension N). Null
 * values are left out.
 */
public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder> {
        private final Map<String, String> hit = new HashMap<String, String>();

        HitBuilder(String hitType) {
            set("&t", hitType);
        }

        @SuppressWarnings("unchecked")
        T set(String name, String value) {
            if (value != null)
                hit.put(name, value);
            return (T)this;
        }

        public T setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }
}
