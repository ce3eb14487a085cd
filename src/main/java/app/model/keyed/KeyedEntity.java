/*
 * Adds a key to BaseEntity's name-based equality: two instances are equal only when class, name
 * and key all match, and the hash combines the two.
 */
package app.model.keyed;

public class KeyedEntity extends BaseEntity {

    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        KeyedEntity that = (KeyedEntity) o;

        return key != null ? key.equals(that.key) : that.key == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // With a null name and key "a", the result is 31 * 0 + 97 = 97.
        result = 31 * result + (key != null ? key.hashCode() : 0);
        return result;
    }
}
