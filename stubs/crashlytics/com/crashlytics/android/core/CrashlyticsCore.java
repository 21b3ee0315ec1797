package com.crashlytics.android.core;

/**
 * Stand-in for the crash-reporting core, which no registry here serves: it reports nothing.
 */
public class CrashlyticsCore {

    public static class Builder {

        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
