/*
 * Abstract base giving value-based equality to models that carry labels, a timestamp, a UUID, a
 * label, a description and an extra object. Two instances are equal only when their runtime
 * classes match exactly and every one of these fields is equal, with null equal only to null.
 * hashCode mixes the same fields with the usual multiply-by-31 chain, so equal entities hash
 * alike.
 */
package model.base;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public abstract class Entity {

    /**
     * The set keeps insertion order, but Set equality ignores order, so the same labels added in
     * different orders still compare equal.
     */
    private final Set<String> labels = new LinkedHashSet<>();
    private Date timestamp;

    /**
     * The unique identifier.
     */
    private UUID uuid;

    private String label;
    private String description;

    private Object extra;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact getClass comparison means two different subclasses are never equal, even with
        // identical field values.
        if (o == null || getClass() != o.getClass()) return false;
        final Entity entity = (Entity) o;
        if (!labels.equals(entity.labels)) return false;
        if (timestamp != null ? !timestamp.equals(entity.timestamp) : entity.timestamp != null) return false;
        if (uuid != null ? !uuid.equals(entity.uuid) : entity.uuid != null) return false;
        if (label != null ? !label.equals(entity.label) : entity.label != null) return false;
        if (description != null ? !description.equals(entity.description) : entity.description != null) return false;
        return extra != null ? extra.equals(entity.extra) : entity.extra == null;
    }

    @Override
    public int hashCode() {
        // Built from the same fields that equals compares, keeping equal objects on equal hashes.
        int result = labels.hashCode();
        result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
        result = 31 * result + (uuid != null ? uuid.hashCode() : 0);
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (0);
        result = 31 * result + (extra != null ? extra.hashCode() : 0);
        return result;
    }
}
