package net.belnetec.androidsdk.rcontent;

/**
 * The server's types "Image", "File" and "JSON", in that order.
 */
public enum ContentType {
    IMAGE,
    BINARY,
    TEXT
}
