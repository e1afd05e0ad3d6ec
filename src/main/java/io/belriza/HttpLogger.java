/*
 * Logger that also keeps the advertiser id and the user's UUID once each is known.
 */
package io.belriza;

import java.util.UUID;

interface HttpLogger extends Logger {
    void setAdvertiserId(String advertiserId);

    void setUuid(UUID uuid);
}
