package io.belriza;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class DTOAttributionOutputUser {

  private final UUID uuid;

  /**
   * "uuid" is required; text that is no UUID throws IllegalArgumentException.
   */
  DTOAttributionOutputUser(final JSONObject jsonObject) throws JSONException {
    this.uuid = UUID.fromString(jsonObject.getString("uuid"));
  }

  UUID getUuid() {
    return uuid;
  }
}
