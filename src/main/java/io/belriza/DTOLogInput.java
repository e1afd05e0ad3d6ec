/*
 * Body of a log upload: the message, its fields as a ready JSONObject, and the app and SDK
 * versions, serialised by passing the formatter down to each version's toJSON. A null message or
 * fields leaves that key out, as JSONObject.put removes a key given null, while a null version
 * throws a NullPointerException.
 */
package io.belriza;

import org.json.JSONException;
import org.json.JSONObject;

class DTOLogInput {

  private final String message;

  private final JSONObject fields;

  private final DTOInputVersion appVersion;

  private final DTOInputVersion sdkVersion;

  DTOLogInput(final String message, final JSONObject fields, final DTOInputVersion appVersion,
      final DTOInputVersion sdkVersion) {
    this.message = message;
    this.fields = fields;
    this.appVersion = appVersion;
    this.sdkVersion = sdkVersion;
  }

  JSONObject toJSON(Formatter formatter) throws JSONException {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("message", message);
    jsonObject.put("fields", fields);
    jsonObject.put("appVersion", appVersion.toJSON(formatter));
    jsonObject.put("sdkVersion", sdkVersion.toJSON(formatter));
    return jsonObject;
  }
}
