/*
 * Finds the first occurrence of a byte pattern using only the bad-character rule. The constructor
 * records the last index of each byte value in the pattern, and search compares right to left and
 * shifts by that table.
 */
package app.crypto;

public class BoyerMooreMatcher
{
    private byte[] pattern;
    private final int alphabetSize;
    private int[] badCharTable;
    public BoyerMooreMatcher(final byte[] src, final int alphabetSize) {
        this.alphabetSize = alphabetSize;
        this.pattern = new byte[src.length];
        for(int i = 0; i < src.length; i++)
            pattern[i] = src[i];

        badCharTable = new int[alphabetSize];
        for (int i = 0; i < alphabetSize; i++)
            badCharTable[i] = -1;

        for (int i = 0; i < src.length; i++)
            badCharTable[src[i] & 0xFF] = i;
    }


    /**
     * Returns the start of the match, or text.length when there is none. For "abc" in "xxabc": at
     * j=0, 'c' meets 'a', whose last index is 0, so it shifts 2; at j=2 all bytes match and the
     * result is 2.
     */
    public int search(final byte[] text) {
        final int patternLength = pattern.length;
        final int length = text.length;
        int j = 0;

        while (j <= length - patternLength) {
            int min = 0;
            int n = patternLength - 1;
            for(; n >= 0; n--) {
                if (this.pattern[n] != text[j + n]) {
                    min = Math.max(1, n - this.badCharTable[text[n + j]&0xFF]);
                    break;
                }
            }
            if (min == 0) {
                return j;
            }
            j += min;
        }



        return length;
    }
}
