// Stand-in for card.io's CreditCard: the scanned card's fields, as a Parcelable.
package io.card.payment;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a scanned card's fields through a Parcel, written and read back in constructor order.
 */
public class CreditCard implements Parcelable {

    public enum CardType { AMEX, MASTERCARD, VISA, UNKNOWN }

    public String cardNumber;
    public int expiryMonth;
    public int expiryYear;
    public String cvv;
    public String postalCode;
    public String cardholderName;

    public CreditCard(String cardNumber, int expiryMonth, int expiryYear, String cvv, String postalCode, String cardholderName) {
        this.cardNumber = cardNumber;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvv = cvv;
        this.postalCode = postalCode;
        this.cardholderName = cardholderName;
    }

    /**
     * This stub knows only Visa, Amex and Mastercard prefixes; card.io also detects types such as
     * Discover and JCB.
     */
    public CardType getCardType() {
        if (cardNumber == null) {
            return CardType.UNKNOWN;
        }
        if (cardNumber.startsWith("4")) {
            return CardType.VISA;
        }
        if (cardNumber.startsWith("34") || cardNumber.startsWith("37")) {
            return CardType.AMEX;
        }
        if (cardNumber.startsWith("5")) {
            return CardType.MASTERCARD;
        }
        return CardType.UNKNOWN;
    }

    /** All but the last four digits replaced by bullets. */
    public String getRedactedCardNumber() {
        if (cardNumber == null || cardNumber.length() <= 4) {
            return cardNumber;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < cardNumber.length() - 4; i++) {
            out.append('\u2022');
        }
        return out.append(cardNumber.substring(cardNumber.length() - 4)).toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(cardNumber);
        out.writeInt(expiryMonth);
        out.writeInt(expiryYear);
        out.writeString(cvv);
        out.writeString(postalCode);
        out.writeString(cardholderName);
    }

    public static final Creator<CreditCard> CREATOR = new Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel in) {
            return new CreditCard(in.readString(), in.readInt(), in.readInt(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };
}
