package com.amazon.whisperlink.core.android.explorers.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.amazon.whisperlink.core.android.explorers.AndroidMdnsRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The mDNS instance name: uuid, services hash, sequence and service id are read back from what
 * was advertised, also after JmDNS renamed it on a conflict; names of other forms are not ours.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidMdnsUtilTest {

    private static final String UUID = "0123456789ABCDEF0123456789ABCDEF";

    @Test
    public void instanceNameIsReadBack() {
        // '.' cannot be in one DNS label, '-' separates the parts: the sid survives both.
        String sid = "amzn.x-y~z%.svc";
        String name = AndroidMdnsUtil.getServiceName(UUID, "1a2b3c4d", 7, sid);
        assertEquals(-1, name.indexOf('.'));
        String[] expected = { UUID, "1a2b3c4d", "7", sid };
        assertArrayEquals(expected, AndroidMdnsUtil.parseServiceName(name));
        assertArrayEquals(expected, AndroidMdnsUtil.parseServiceName(name + " (2)"));

        AndroidMdnsRecord record = AndroidMdnsRecord.getInstance(name + " (2)");
        assertEquals(UUID, record.getUuid());
        assertEquals("1a2b3c4d", record.getHash());
        assertEquals(7, record.getSequence());
        assertEquals(sid, record.getSid());
        assertEquals(name + " (2)", record.getServiceName());
    }

    @Test
    public void otherNamesAreNotOurs() {
        assertNull(AndroidMdnsUtil.getServiceName(UUID, "1a2b3c4d", 0, "a.service.id.too.long.for.one.label"));
        assertNull(AndroidMdnsUtil.parseServiceName("Living Room Printer"));
        assertNull(AndroidMdnsUtil.parseServiceName(UUID + "-1A2B-0-amzn~dmgr"));
        assertNull(AndroidMdnsUtil.parseServiceName(UUID + "-1a2b-0-amzn%41"));
        assertNull(AndroidMdnsRecord.getInstance(UUID + "-1a2b-99999999999-amzn~dmgr"));
    }
}
