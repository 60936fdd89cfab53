/*
 * Represents a payment card kept in the credit_cards table, exchanged as JSON and passed between
 * Android components as a Parcelable. Besides the card details it carries a usage code recording
 * whether the card is to be used as default, and a save flag. The parcel writer and CREATOR handle
 * the same fields in the same order after the base entity's own fields. Two static helpers compare
 * cards by their identifying details, one with and one without the remote id.
 */
package com.valmelia.booking.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valmelia.booking.lib.store.database.CreditCardDao;
import com.valmelia.booking.lib.utils.ApplicationClock;
import com.valmelia.booking.lib.utils.Utilities;
import com.valmelia.booking.lib.utils.json.CustomJsonRule;

import java.util.Date;

@DatabaseTable(daoClass = CreditCardDao.class, tableName = "credit_cards")
public class CreditCard extends AbstractStorableEntity implements Parcelable, Cloneable {


    /**
     * Values of usageCode: UNDEFINED until a choice is made, then USE_AS_DEFAULT or
     * DON_NOT_USE_AS_DEFAULT through setUseAsDefault.
     */
    public final static int UNDEFINED = -1;
    public static final int USE_AS_DEFAULT = 1;
    public static final int DON_NOT_USE_AS_DEFAULT = 2;

    @SerializedName("number")
    @DatabaseField(columnName = "card_number")
    private String number;

    @DatabaseField(columnName = "card_type")
    @CustomJsonRule
    private CreditCardType type;

    /**
     * Mapped only for JSON; it has no database column.
     */
    @SerializedName("secureCode")
    private String secureCode;

    @SerializedName("name")
    @DatabaseField(columnName = "card_holder")
    private String holderName;

    @CustomJsonRule
    @DatabaseField(columnName = "card_exp_date")
    private Date expirationDate;

    /**
     * Public and starting as UNDEFINED; isUseAsDefault is true only for USE_AS_DEFAULT, so both
     * UNDEFINED and DON_NOT_USE_AS_DEFAULT read as false.
     */
    @SerializedName("enabled")
    @CustomJsonRule
    public int usageCode = UNDEFINED;

    @SerializedName("save")
    private boolean save;

    public CreditCard() {
    }


    /**
     * Copies the base entity and the card fields with a cloned expiration; a missing expiration is
     * replaced by the application clock's current time, so the copy always has a non-null date.
     */
    public CreditCard(CreditCard creditCard) {
        super(creditCard);

        this.number = creditCard.number;
        this.type = creditCard.type;
        this.secureCode = creditCard.secureCode;
        this.holderName = creditCard.holderName;
        this.expirationDate = new Date(creditCard.expirationDate == null ? ApplicationClock.getInstance().getTime() : creditCard.expirationDate.getTime());
        this.save = creditCard.save;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSecureCode() {
        return secureCode;
    }

    public void setSecureCode(String secureCode) {
        this.secureCode = secureCode;
    }

    public String getHolderName() {
        return holderName;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public CreditCardType getType() {
        return type;
    }

    public void setType(CreditCardType type) {
        this.type = type;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }


    public boolean isSave() {
        return save;
    }

    public void setSave(boolean save) {
        this.save = save;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(number);
        dest.writeInt(type == null ? 0 : type.code());
        dest.writeString(secureCode);
        dest.writeString(holderName);
        // A null expiration is written as 0 and read back as null; a null type was written above
        // as code 0.
        dest.writeLong(expirationDate != null ? expirationDate.getTime() : 0);
        dest.writeInt(save ? 1 : 0);
        dest.writeInt(usageCode);
    }

    public void setUseAsDefault(boolean useAsDefault) {
        this.usageCode = useAsDefault ? USE_AS_DEFAULT : DON_NOT_USE_AS_DEFAULT;
    }

    public boolean isUseAsDefault() {
        return usageCode == USE_AS_DEFAULT;
    }

    public int getUsageCode() {
        return usageCode;
    }

    public static final Parcelable.Creator<CreditCard> CREATOR = new Parcelable.Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel source) {
            CreditCard creditCard = new CreditCard();

            creditCard.readFromParcel(source);

            creditCard.number = source.readString();
            // The type comes back from the numeric code that CreditCardType.code() gave when
            // writing.
            creditCard.type = Utilities.lookupEnumBy(CreditCardType.class, "code", source.readInt());
            creditCard.secureCode = source.readString();
            creditCard.holderName = source.readString();
            long expDate = source.readLong();
            creditCard.expirationDate = expDate == 0 ? null : new Date(expDate);
            // Only 1 means true, matching the 1 or 0 written for save.
            creditCard.save = source.readInt() == 1;
            creditCard.usageCode = source.readInt();

            return creditCard;
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };


    /**
     * True when both references are the same, including both null; otherwise both must be non-null
     * with equal remote id, expiration, holder name, number and type. The security code, save flag
     * and usage code are not compared.
     */
    public static boolean isSameCreditCards(CreditCard cc1, CreditCard cc2) {
        return cc1 == cc2 || (cc1 != null && cc2 != null) && Utilities.safeEquals(cc1.getRemoteId(), cc2.getRemoteId()) &&
                Utilities.safeEquals(cc1.expirationDate, cc2.expirationDate) && Utilities.safeEquals(cc1.holderName, cc2.holderName) &&
                Utilities.safeEquals(cc1.number, cc2.number) && Utilities.safeEquals(cc1.type, cc2.type);
    }

    /**
     * Same test as isSameCreditCards without the remote id, so cards whose remote ids differ still
     * match when their other details agree.
     */
    public static boolean isSameCreditCardsWoIDAndCvv(CreditCard cc1, CreditCard cc2) {
        return cc1 == cc2 || (cc1 != null && cc2 != null) &&
                Utilities.safeEquals(cc1.expirationDate, cc2.expirationDate) && Utilities.safeEquals(cc1.holderName, cc2.holderName) &&
                Utilities.safeEquals(cc1.number, cc2.number) && Utilities.safeEquals(cc1.type, cc2.type);
    }


}
