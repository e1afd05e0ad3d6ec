/*
 * Turns a long link into a short one and delivers it later through a Future.
 */
package io.belriza;

import java.util.concurrent.Future;

public interface UrlShortener {
    Future<String> shorten(String url);
}
