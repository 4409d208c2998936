/*
 * Stand-in for tess-two's TessBaseAPI, whose natives exist only on Android. It hands each call on
 * to the machine's real Tesseract through Tess4J's TessAPI (Debian's libtesseract5), with the
 * members that the OCR screen calls.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import com.sun.jna.Callback;
import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.io.File;
import java.nio.ByteBuffer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

public class TessBaseAPI {
    private static final TessAPI API = TessAPI.INSTANCE;

    /** Tesseract's TessCancelFunc: asked between words whether to give up. */
    public interface CancelFunc extends Callback {
        boolean invoke(Pointer cancelThis, int words);
    }

    private final ITessAPI.TessBaseAPI handle = API.TessBaseAPICreate();
    private volatile boolean stopped;
    private final CancelFunc cancel = (cancelThis, words) -> stopped;

    /** Tesseract's own debug output stays off; the flag is accepted as on Android. */
    public void setDebug(boolean enabled) {
    }

    /**
     * datapath is the folder that holds tessdata/, as on Android; Tesseract 5 wants the tessdata
     * folder itself.
     */
    public boolean init(String datapath, String language) {
        String tessdata = new File(datapath, "tessdata").getPath() + File.separator;
        return API.TessBaseAPIInit3(handle, tessdata, language) == 0;
    }

    public void setPageSegMode(int mode) {
        API.TessBaseAPISetPageSegMode(handle, mode);
    }

    public boolean setVariable(String name, String value) {
        return API.TessBaseAPISetVariable(handle, name, value) != 0;
    }

    /** Hands the bitmap's pixels to Tesseract as 8-bit RGB. */
    public void setImage(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        ByteBuffer rgb = ByteBuffer.allocateDirect(pixels.length * 3);
        for (int argb : pixels) {
            rgb.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb);
        }
        rgb.flip();
        API.TessBaseAPISetImage(handle, rgb, width, height, 3, width * 3);
    }

    public void setRectangle(int left, int top, int width, int height) {
        API.TessBaseAPISetRectangle(handle, left, top, width, height);
    }

    /** Recognizes the current rectangle; null when stop() cancelled it or recognition failed. */
    public String getUTF8Text() {
        stopped = false;
        NativeLibrary lib = NativeLibrary.getInstance("tesseract");
        Pointer monitor = lib.getFunction("TessMonitorCreate").invokePointer(new Object[0]);
        try {
            lib.getFunction("TessMonitorSetCancelFunc").invokeVoid(new Object[]{monitor, cancel});
            Function recognize = lib.getFunction("TessBaseAPIRecognize");
            if (recognize.invokeInt(new Object[]{handle.getPointer(), monitor}) != 0 || stopped) {
                return null;
            }
        } finally {
            lib.getFunction("TessMonitorDelete").invokeVoid(new Object[]{monitor});
        }
        Pointer text = API.TessBaseAPIGetUTF8Text(handle);
        if (text == null) {
            return null;
        }
        try {
            return text.getString(0, "UTF-8");
        } finally {
            API.TessDeleteText(text);
        }
    }

    public int meanConfidence() {
        return API.TessBaseAPIMeanTextConf(handle);
    }

    /** Cancels a getUTF8Text running on another thread. */
    public void stop() {
        stopped = true;
    }

    public void clear() {
        API.TessBaseAPIClear(handle);
    }

    public void end() {
        API.TessBaseAPIEnd(handle);
        API.TessBaseAPIDelete(handle);
    }
}
