package rallemex.dorvefen.olap.facts.column.list;

/**
 * Paginated list of bytes, read and written by slices.
 */
public interface IOlapFactByteList extends IOlapFactList {

    /**
     * Offsets count bytes, not rows, and a slice may cross a page boundary.
     */
    byte getQuick(int offset);

    void add(byte val);

    void add(byte[] values, int srcPos, int len);

    void setQuick(int offset, byte[] src, int srcPos, int len);

    void getQuick(byte[] dst, int dstPos, int offset, int len);

    /**
     * Appends count pages of zeros.
     */
    void createZeroBuffers(int count);
}
