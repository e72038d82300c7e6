/*
 * Sets up LibGpuFilter with the background blend filter on a 2x2 frame and checks that adjust maps
 * its argument onto the blend's mix weight. It then runs one frame through filter_frame on the
 * private output buffer, which is read by reflection, and expects the 16 bytes to come back
 * unchanged. It also checks that the name none yields a plain GPUImageFilter.
 */
package com.zalsaza.gpufilter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageBackgroundBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibGpuFilterTest {

    private static Object field(Object owner, String name) throws Exception {
        // Reads a private field of LibGpuFilter by reflection, since the test needs the filter and
        // buffer that are not otherwise reachable.
        Field f = LibGpuFilter.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void filtersAFrameByNameAndAdjustsTheBlend() throws Exception {
        LibGpuFilter lib = new LibGpuFilter();
        assertEquals(1, lib.init(GPUImageFilterTools.FILTER_BACKGROUND_BLEND, 2, 2));
        GPUImageBackgroundBlendFilter filter = (GPUImageBackgroundBlendFilter) field(lib, "mFilter");
        lib.adjust(30);
        // adjust(30) gives a weight of 0.3, which is the argument divided by 100.
        assertEquals(0.3f, filter.getMixWeight(), 0.001f);

        // Four RGBA pixels of 4 bytes each make the 2x2 frame, every one with alpha 255.
        byte[] frame = {10, 20, 30, (byte) 255, 40, 50, 60, (byte) 255, 70, 80, 90, (byte) 255, 1, 2, 3, (byte) 255};
        ByteBuffer buffer = (ByteBuffer) field(lib, "m_outBuffer");
        // rewind sets the position back to 0 after the frame is written.
        buffer.put(frame).rewind();
        lib.filter_frame(2, 2);
        byte[] out = new byte[16];
        buffer.get(out);
        assertArrayEquals(frame, out);
        lib.uninit();

        assertSame(GPUImageFilter.class, new GPUImageFilterTools().createFilterForName(null, "none").getClass());
    }
}
