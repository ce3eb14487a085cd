package app.crypto.report;

public interface Accumulator
{
    void reset();
    void update2(byte[] data, int len, boolean reset);
    void updateAll(byte[] data);
    void finish3(boolean reset);
    void getTag2(byte[] tag, int len);
}
