/*
 * Request body pairing the user's UUID, as text, with a Firebase instance id; toJSON builds a new
 * object on each call, and a null value leaves its key out.
 */
package io.belriza;

import org.json.JSONException;
import org.json.JSONObject;

class DTOPublishFirebaseInstanceIdRequest {

  private final String uuid;

  private final String instanceId;

  DTOPublishFirebaseInstanceIdRequest(final String uuid, final String instanceId) {
    this.uuid = uuid;
    this.instanceId = instanceId;
  }

  JSONObject toJSON(Formatter formatter) throws JSONException {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("uuid", uuid);
    jsonObject.put("instanceId", instanceId);
    return jsonObject;
  }
}
