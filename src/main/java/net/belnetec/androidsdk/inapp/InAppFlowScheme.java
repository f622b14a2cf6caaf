package net.belnetec.androidsdk.inapp;

/**
 * Who consumes a validated purchase: the SDK itself, or the game's server.
 */
public enum InAppFlowScheme {
    LocalConsumption,
    RemoteConsumption
}
