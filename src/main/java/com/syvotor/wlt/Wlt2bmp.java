/*
 * Passes two byte arrays to a native routine from the wlt2bmp library and returns its int result.
 */
package com.syvotor.wlt;

public class Wlt2bmp {

    static {
        // Runs once when the class initializes; if the library cannot be loaded, the class is
        // unusable.
        System.loadLibrary("wlt2bmp");
    }

    public static int picUnpack(byte[] datas, byte[] wlt2bmp) {
        return kaerunpack(datas, wlt2bmp);
    }

    private static native int kaerunpack(byte[] datas, byte[] wlt2bmp);
}
