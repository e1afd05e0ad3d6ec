/*
 * Immutable value object that carries one attribution result, with nested value types for the
 * recruiter and for id-plus-name pairs. Every field is set once in the constructor and only read
 * back through getters. Equality and hashing are built from all fields. subId, subAppId, adSetId
 * and recruiter may be null and are compared through a null-tolerant helper. The other six fields
 * are dereferenced directly in equals and hashCode, so they must be non-null for those calls to
 * work.
 */
package io.belriza;

import java.util.Date;
import java.util.UUID;

class AttributionResponseImpl implements AttributionResponse {

  private final UUID uuid;

  private final IdString campaign;

  private final String type;

  private final IdString channel;

  private final IdString network;

  private final String subId;

  private final String subAppId;

  private final String adSetId;

  private final Recruiter recruiter;

  private final Date createdAt;

  AttributionResponseImpl(
      final UUID uuid,
      final IdString campaign,
      final String type,
      final IdString channel,
      final IdString network,
      final String subId,
      final String subAppId,
      final String adSetId,
      final Recruiter recruiter,
      final Date createdAt
  ) {
    this.uuid = uuid;
    this.campaign = campaign;
    this.type = type;
    this.channel = channel;
    this.network = network;
    this.subId = subId;
    this.subAppId = subAppId;
    this.adSetId = adSetId;
    this.recruiter = recruiter;
    this.createdAt = createdAt;
  }

  /**
   * Null-tolerant comparison: the reference check covers both values being null, and a null lhs
   * with a non-null rhs falls through to false.
   */
  private static boolean equals(final Object lhs, final Object rhs) {
    return lhs == rhs || (lhs != null && lhs.equals(rhs));

  }

  @Override public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass instead of using instanceof means an instance of a subclass is never
    // equal to an instance of this class, which keeps equals symmetric.
    if ((o == null) || (getClass() != o.getClass())) {
      return false;
    }
    final AttributionResponseImpl that = (AttributionResponseImpl) o;
    // The required fields are compared with their own equals, so this throws NullPointerException
    // if any of them is null; the four optional fields go through the helper instead.
    return uuid.equals(that.uuid)
        && campaign.equals(that.campaign)
        && type.equals(that.type)
        && channel.equals(that.channel)
        && network.equals(that.network)
        && equals(subId, that.subId)
        && equals(subAppId, that.subAppId)
        && equals(adSetId, that.adSetId)
        && equals(recruiter, that.recruiter)
        && createdAt.equals(that.createdAt);
  }

  @Override public String getAdSetId() {
    return adSetId;
  }

  @Override public IdString getCampaign() {
    return campaign;
  }

  @Override public IdString getChannel() {
    return channel;
  }

  @Override public Date getCreatedAt() {
    return createdAt;
  }

  @Override public IdString getNetwork() {
    return network;
  }

  @Override public Recruiter getRecruiter() {
    return recruiter;
  }

  @Override public String getSubAppId() {
    return subAppId;
  }

  @Override public String getSubId() {
    return subId;
  }

  @Override public String getType() {
    return type;
  }

  @Override public UUID getUuid() {
    return uuid;
  }

  /**
   * Combines field hashes with the usual multiplier of 31, and int overflow simply wraps. A null
   * optional field is skipped rather than mixed in as 0, so with subId null the value goes
   * straight from the network step to the subAppId step.
   */
  @Override public int hashCode() {
    int result = uuid.hashCode();
    result = 31 * result + campaign.hashCode();
    result = 31 * result + type.hashCode();
    result = 31 * result + channel.hashCode();
    result = 31 * result + network.hashCode();
    // Skipping null fields still agrees with equals, because two equal objects have the same
    // fields null.
    if (subId != null) {
      result = 31 * result + subId.hashCode();
    }
    if (subAppId != null) {
      result = 31 * result + subAppId.hashCode();
    }
    if (adSetId != null) {
      result = 31 * result + adSetId.hashCode();
    }
    if (recruiter != null) {
      result = 31 * result + recruiter.hashCode();
    }
    result = 31 * result + createdAt.hashCode();
    return result;
  }

  /**
   * Advertiser and client id pair; both must be non-null, since equals and hashCode call methods
   * on them directly.
   */
  static class RecruiterImpl implements Recruiter {

    private final String advertiserId;

    private final String clientId;

    RecruiterImpl(final String advertiserId, final String clientId) {
      this.advertiserId = advertiserId;
      this.clientId = clientId;
    }

    @Override public boolean equals(final Object o) {
      if (this == o) {
        return true;
      }
      if ((o == null) || (getClass() != o.getClass())) {
        return false;
      }
      final RecruiterImpl recruiter = (RecruiterImpl) o;
      return advertiserId.equals(recruiter.advertiserId)
          && clientId.equals(recruiter.clientId);
    }

    @Override public String getAdvertiserId() {
      return advertiserId;
    }

    @Override public String getClientId() {
      return clientId;
    }

    @Override public int hashCode() {
      // For example, the result is 31 times the hash of advertiserId plus the hash of clientId.
      int result = advertiserId.hashCode();
      result = 31 * result + clientId.hashCode();
      return result;
    }
  }

  /**
   * Numeric id paired with a name; two instances are equal only when both the id and the name
   * match.
   */
  static class IdStringImpl implements IdString {

    private final int id;

    private final String name;

    IdStringImpl(final int id, final String name) {
      this.id = id;
      this.name = name;
    }

    @Override public boolean equals(final Object o) {
      if (this == o) {
        return true;
      }
      if ((o == null) || (getClass() != o.getClass())) {
        return false;
      }
      final IdStringImpl idString = (IdStringImpl) o;
      return id == idString.id && name.equals(idString.name);
    }

    @Override public int getId() {
      return id;
    }

    @Override public String getName() {
      return name;
    }

    @Override public int hashCode() {
      // For example, with id 5 the result is 155 plus the hash of the name.
      int result = id;
      result = 31 * result + name.hashCode();
      return result;
    }
  }
}
