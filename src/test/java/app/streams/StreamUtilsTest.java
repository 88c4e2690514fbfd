package app.streams;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class StreamUtilsTest {
    @Test
    public void readBytesReadsAllAndLimitStopsAtTheGivenCount() throws Exception {
        // 30000 bytes span three of readBytes' doubling buffers (8192 + 16384 + part of 32768).
        byte[] data = new byte[30000];
        new Random(1).nextBytes(data);
        assertArrayEquals(data, StreamUtils.readBytes(new ByteArrayInputStream(data)));
        assertEquals(0, StreamUtils.readBytes(new ByteArrayInputStream(new byte[0])).length);
        assertArrayEquals(Arrays.copyOf(data, 10), StreamUtils.readBytes(StreamUtils.limit(new ByteArrayInputStream(data), 10)));
    }
}
