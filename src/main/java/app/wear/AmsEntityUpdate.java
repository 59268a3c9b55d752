/*
 * Holds one entity update as two byte identifiers and a string value, and flattens it into a
 * safe-parcel object with field ids 2, 3 and 4. AmsEntityUpdateParcelCreator, its CREATOR, reads
 * those fields back into a new instance. Equality and hashing cover all three fields.
 */
package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

public final class AmsEntityUpdate extends AbstractSafeParcelable {

  public static final Parcelable.Creator<AmsEntityUpdate> CREATOR = new AmsEntityUpdateParcelCreator();

  private byte entityId;

  private final byte attributeId;

  private final String value;

  public AmsEntityUpdate(byte entityId, byte attributeId, String value) {
    this.entityId = entityId;
    this.attributeId = attributeId;
    this.value = value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AmsEntityUpdate other = (AmsEntityUpdate)o;
    if (entityId != other.entityId) {
      return false;
    }
    if (attributeId != other.attributeId) {
      return false;
    }
    // Only this instance's value has equals called on it, so it must be non-null; a null value on
    // the other side simply compares unequal.
    if (!value.equals(other.value)) {
      return false;
    }
    return true;
  }


  @Override
  public int hashCode() {
    // Hash is ((entityId + 31) * 31 + attributeId) * 31 + value hash. For example, entityId 1 and
    // attributeId 2 give (32 * 31 + 2) * 31 = 30814 plus the value hash.
    // This also throws on a null value.
    return ((this.entityId + 31) * 31 + this.attributeId) * 31 + this.value.hashCode();
  }

  @Override
  public String toString() {
    // The capacity counts 65 fixed characters plus up to 4 for each byte (as in "-128"), which
    // gives 73, then adds the value's length; a null value adds 4 for "null".
    StringBuilder sb = new StringBuilder(73 + String.valueOf(value).length());
    sb.append("AmsEntityUpdateParcelable{, mEntityId=");
    sb.append(entityId);
    sb.append(", mAttributeId=");
    sb.append(attributeId);
    sb.append(", mValue='");
    sb.append(value);
    sb.append('\'');
    sb.append('}');
    return sb.toString();
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    // These field ids must match the cases in AmsEntityUpdateParcelCreator; a field the reader
    // never sees keeps its default, 0 or null.
    int $start = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeByte(parcel, 2, this.entityId);
    SafeParcelWriter.writeByte(parcel, 3, this.attributeId);
    SafeParcelWriter.writeString(parcel, 4, this.value, false);
    SafeParcelWriter.finishObjectHeader(parcel, $start);
  }
}
