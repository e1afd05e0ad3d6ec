/*
 * Reads one attribution JSON object into typed fields. id, name, type, channel, network and
 * attributedAt are required, and a missing one makes the constructor throw JSONException. subId,
 * subAppId and adSetId are optional and become null when they are absent. The channel and network
 * objects are each parsed by their own named-value class. The date text is turned into a Date by
 * the Formatter passed in, and a ParseException from it reaches the caller.
 */
package io.belriza;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class DTOAttributionOutputAttribution {

  private final int id;

  private final String name;

  private final String type;

  private final DTOAttributionOutputAttributionNamed channel;

  private final DTOAttributionOutputAttributionNamed network;

  private final String subId;

  private final String subAppId;

  private final String adSetId;

  private final Date attributedAt;

  DTOAttributionOutputAttribution(final JSONObject jsonObject, Formatter formatter)
      throws JSONException, ParseException {
    this.id = jsonObject.getInt("id");
    this.name = jsonObject.getString("name");
    this.type = jsonObject.getString("type");
    this.channel = new DTOAttributionOutputAttributionNamed(jsonObject.getJSONObject("channel"));
    this.network = new DTOAttributionOutputAttributionNamed(jsonObject.getJSONObject("network"));
    this.subId = getNullableString("subId", jsonObject);
    this.subAppId = getNullableString("subAppId", jsonObject);
    this.adSetId = getNullableString("adSetId", jsonObject);
    // The date is read last, so a bad date fails only after every other field has been read.
    this.attributedAt = formatter.parseDate(jsonObject.getString("attributedAt"));
  }

  /**
   * Returns null both when the key is missing and when it maps to JSONObject.NULL, and calls
   * getString only otherwise. For example, {"subId": null} gives null, {} gives null, and
   * {"subId": "abc"} gives "abc".
   */
  private static String getNullableString(final String key, final JSONObject jsonObject)
      throws JSONException {
    if (jsonObject.has(key) && jsonObject.get(key) != JSONObject.NULL) {
      return jsonObject.getString(key);
    }
    return null;
  }

  String getAdSetId() {
    return adSetId;
  }

  Date getAttributedAt() {
    return attributedAt;
  }

  DTOAttributionOutputAttributionNamed getChannel() {
    return channel;
  }

  int getId() {
    return id;
  }

  String getName() {
    return name;
  }

  DTOAttributionOutputAttributionNamed getNetwork() {
    return network;
  }

  String getSubAppId() {
    return subAppId;
  }

  String getSubId() {
    return subId;
  }

  String getType() {
    return type;
  }
}
