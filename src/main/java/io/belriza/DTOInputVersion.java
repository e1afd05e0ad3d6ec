/*
 * Holds a major and minor version number and writes them as a JSON object with those two keys,
 * nested as appVersion and sdkVersion in a log body.
 */
package io.belriza;

import org.json.JSONException;
import org.json.JSONObject;

class DTOInputVersion {

  private final int major;

  private final int minor;

  DTOInputVersion(final int major, final int minor) {
    this.major = major;
    this.minor = minor;
  }

  JSONObject toJSON(Formatter formatter) throws JSONException {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("major", major);
    jsonObject.put("minor", minor);
    return jsonObject;
  }
}
