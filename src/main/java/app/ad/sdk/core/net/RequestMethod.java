/*
 * The two HTTP methods a fusion-layer request can use.
 */
package app.ad.sdk.core.net;

public enum RequestMethod {
    Get, Post
}
