package io.belriza;

import org.json.JSONException;
import org.json.JSONObject;

class DTOAttributionOutputAttributionNamed {

  private final int id;

  private final String name;

  /**
   * Both keys are required, and a missing one throws JSONException.
   */
  DTOAttributionOutputAttributionNamed(final JSONObject jsonObject) throws JSONException {
    this.id = jsonObject.getInt("id");
    this.name = jsonObject.getString("name");
  }

  int getId() {
    return id;
  }

  String getName() {
    return name;
  }
}
