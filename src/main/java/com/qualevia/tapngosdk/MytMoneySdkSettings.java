package com.qualevia.tapngosdk;

/**
 * SDK-wide settings. Sandbox mode is off by default; while on, payAuth and payment-status go to
 * the sandbox hosts.
 */
public class MytMoneySdkSettings {
    private static boolean sandboxModeEnabled = false;

    public static boolean isSandboxModeEnabled() {
        return sandboxModeEnabled;
    }

    public static void setSandboxModeEnabled(boolean enabled) {
        sandboxModeEnabled = enabled;
    }
}
