/*
 * Incremental tag contract: reset, feed bytes, finish, then copy out the tag.
 */
package app.crypto.report;

public interface Accumulator
{
    void reset();
    void update(byte[] data, int len, boolean reset);
    void updateAll(byte[] data);
    void finish(boolean reset);
    void getTag(byte[] tag, int len);
}
