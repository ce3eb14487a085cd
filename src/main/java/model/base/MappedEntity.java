/*
 * Adds a string attribute map to Entity equality, comparing the inherited fields first and then
 * the map.
 */
package model.base;

import java.util.Map;

public abstract class MappedEntity extends Entity {

    /**
     * The entity attributes.
     */
    private Map<String, String> attributes;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The inherited fields must match before the map is compared.
        if (!super.equals(o)) return false;
        final MappedEntity that = (MappedEntity) o;
        // A null map equals only another null map. An empty map is not equal to null.
        return attributes != null ? attributes.equals(that.attributes) : that.attributes == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (attributes != null ? attributes.hashCode() : 0);
        return result;
    }
}
