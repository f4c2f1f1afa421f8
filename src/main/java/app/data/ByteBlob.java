/*
 * Pairs a byte array with an offset and a length value.
 */
package app.data;

public class ByteBlob
{
    public byte[] data;
    public int offset;
    public int length;
}
