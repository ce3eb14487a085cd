/*
 * Base for entities whose equality and hash code depend only on the concrete class and the name,
 * where a null name equals only another null name.
 */
package app.model.keyed;

public abstract class BaseEntity {

    private String name;

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BaseEntity that = (BaseEntity) o;

        return name != null ? name.equals(that.name) : that.name == null;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }
}
