// Stand-in for zxing's Android-client class com.google.zxing.client.android.PlanarYUVLuminanceSource,
// which is not served at the zxing core 1.7 level: written from ScanCameraFragment's calls. It is a
// zxing 1.7 LuminanceSource over the luminance (Y) plane of a camera frame, cropped to an area.
package com.google.zxing.client.android;

import com.google.zxing.LuminanceSource;

public final class PlanarYUVLuminanceSource extends LuminanceSource {
    private final byte[] yuvData;
    private final int dataWidth;
    private final int left;
    private final int top;
    private final boolean reverseHorizontal;

    /**
     * @param yuvData the frame; its first dataWidth * dataHeight bytes are the luminance plane
     * @param left the crop area's left edge, top its top edge, width and height its size
     * @param reverseHorizontal whether each row is read mirrored
     */
    public PlanarYUVLuminanceSource(byte[] yuvData, int dataWidth, int dataHeight, int left,
            int top, int width, int height, boolean reverseHorizontal) {
        super(width, height);
        this.yuvData = yuvData;
        this.dataWidth = dataWidth;
        this.left = left;
        this.top = top;
        this.reverseHorizontal = reverseHorizontal;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        if (row == null || row.length < getWidth()) {
            row = new byte[getWidth()];
        }
        copyRow(y, row, 0);
        return row;
    }

    @Override
    public byte[] getMatrix() {
        final int width = getWidth();
        final byte[] matrix = new byte[width * getHeight()];
        for (int y = 0; y < getHeight(); y++) {
            copyRow(y, matrix, y * width);
        }
        return matrix;
    }

    private void copyRow(int y, byte[] dest, int offset) {
        final int width = getWidth();
        final int start = (top + y) * dataWidth + left;
        if (reverseHorizontal) {
            for (int x = 0; x < width; x++) {
                dest[offset + x] = yuvData[start + width - 1 - x];
            }
        } else {
            System.arraycopy(yuvData, start, dest, offset, width);
        }
    }
}
