/*
 * Parses the recruiter object of the attribution JSON into two strings in the constructor, so any
 * built instance holds both; Store copies them into the public Recruiter.
 */
package io.belriza;

import org.json.JSONException;
import org.json.JSONObject;

class DTOAttributionOutputRecruiter {

  private final String advertiserId;

  private final String clientId;

  /**
   * Both keys are required, and a missing one throws JSONException.
   */
  DTOAttributionOutputRecruiter(final JSONObject jsonObject) throws JSONException {
    this.advertiserId = jsonObject.getString("advertiserId");
    this.clientId = jsonObject.getString("clientId");
  }

  String getAdvertiserId() {
    return advertiserId;
  }

  String getClientId() {
    return clientId;
  }
}
