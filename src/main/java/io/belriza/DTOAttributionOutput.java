/*
 * Turns a response JSON object into three parsed parts: a required "user" object, a required
 * "attribution" object, and an optional "recruiter" object. The user part is built first, then the
 * attribution part, which needs the Formatter to read its date. A missing required key raises
 * JSONException, and a badly formed date raises ParseException; both are passed on to the caller.
 */
package io.belriza;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

class DTOAttributionOutput {

  private final DTOAttributionOutputAttribution attribution;

  private final DTOAttributionOutputRecruiter recruiter;

  private final DTOAttributionOutputUser user;

  DTOAttributionOutput(final JSONObject jsonObject, Formatter formatter)
      throws JSONException, ParseException {
    user = new DTOAttributionOutputUser(jsonObject.getJSONObject("user"));
    attribution = new DTOAttributionOutputAttribution(jsonObject.getJSONObject("attribution"), formatter);

    // A missing key and an explicit JSON null both leave recruiter null, so callers of
    // getRecruiter must handle null.
    if (jsonObject.has("recruiter") && jsonObject.get("recruiter") != JSONObject.NULL) {
      recruiter = new DTOAttributionOutputRecruiter(jsonObject.getJSONObject("recruiter"));
    } else {
      recruiter = null;
    }
  }

  DTOAttributionOutputAttribution getAttribution() {
    return attribution;
  }

  DTOAttributionOutputRecruiter getRecruiter() {
    return recruiter;
  }

  DTOAttributionOutputUser getUser() {
    return user;
  }
}
