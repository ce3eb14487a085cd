package load;

/**
 * How soon a fetch should run.
 */
public enum Priority {
    IMMEDIATE, HIGH, NORMAL, LOW
}
