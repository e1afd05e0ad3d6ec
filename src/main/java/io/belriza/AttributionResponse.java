/*
 * Getters of an attribution answer: campaign, channel and network as id-and-name pairs, creation
 * time, ad set and sub ids, type, user UUID and recruiter.
 */
package io.belriza;

import java.util.Date;
import java.util.UUID;

public interface AttributionResponse {
  String getAdSetId();

  IdString getCampaign();

  IdString getChannel();

  Date getCreatedAt();

  IdString getNetwork();

  Recruiter getRecruiter();

  String getSubAppId();

  String getSubId();

  String getType();

  UUID getUuid();

  interface IdString {
    int getId();

    String getName();
  }

  interface Recruiter {
    String getAdvertiserId();

    String getClientId();
  }
}
