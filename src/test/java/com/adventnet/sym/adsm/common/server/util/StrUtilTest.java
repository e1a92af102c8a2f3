package com.adventnet.sym.adsm.common.server.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StrUtilTest {

    @Test
    void canonicalNames() {
        assertEquals("sample.local/Sales/John Doe", StrUtil.getCanonicalName("CN=John Doe,OU=Sales,DC=sample,DC=local"));
        // level 1 is the object's container, the OU_NAME of the per-domain tables
        assertEquals("sample.local/Engineering/Dev", StrUtil.getCanonicalName("CN=Anna Smith,OU=Dev,OU=Engineering,DC=sample,DC=local", 1));
        assertEquals("sample.local/", StrUtil.getCanonicalName("CN=Users,DC=sample,DC=local", 1));
        assertEquals("sample.local/Sales/Doe, John", StrUtil.getCanonicalName("CN=Doe\\, John,OU=Sales,DC=sample,DC=local"));
        assertEquals("sample.local/A\\/B", StrUtil.getCanonicalName("OU=A/B,DC=sample,DC=local"));
    }

    @Test
    void emailIds() {
        assertTrue(StrUtil.isValidEmailID("jdoe@sample.local"));
        assertFalse(StrUtil.isValidEmailID("jdoe"));
        assertFalse(StrUtil.isValidEmailID("jdoe@sample"));
        assertFalse(StrUtil.isValidEmailID("a@b.c,d@e.f"));
    }
}
