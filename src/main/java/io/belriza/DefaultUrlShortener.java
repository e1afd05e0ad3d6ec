package io.belriza;

import java.util.concurrent.Future;

/**
 * Shortens nothing: the URL comes back unchanged.
 */
class DefaultUrlShortener implements UrlShortener {
    @Override
    public Future<String> shorten(String url) {
        return new ValueFuture<>(url);
    }
}
