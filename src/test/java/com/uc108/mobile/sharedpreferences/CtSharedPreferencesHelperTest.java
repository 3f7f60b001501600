/*
 * Writes each value type through one CtSharedPreferencesHelper, both one key at a time and from
 * maps. It then reads them back through a second helper opened with the same name, showing the
 * values were stored rather than only held in memory. Last it checks the defaults returned for
 * keys that were never written or that hold another type.
 */
package com.uc108.mobile.sharedpreferences;

import static org.junit.Assert.*;

import com.uc108.gamecenter.commondata.CtGlobalDataCenter;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CtSharedPreferencesHelperTest {

    @Test
    public void everyTypeSingleAndBulkWithDefaults() {
        // Set before any helper is made, since the helpers are given no context of their own.
        CtGlobalDataCenter.applicationContext = RuntimeEnvironment.getApplication();
        CtSharedPreferencesHelper p = new CtSharedPreferencesHelper("game");
        // 1L << 40 needs more than 32 bits, so reading it back proves the value is not narrowed to
        // an int.
        p.setLongValue("l", 1L << 40);
        p.setIntValue("i", -7);
        p.setBooleanValue("b", true);
        p.setFloatValue("f", 2.5f);
        p.setStringValue("s", "文字");
        // Map.of gives an immutable map; copying it into a HashMap gives the setters a mutable
        // one.
        p.setLongValue(new HashMap<>(Map.of("l1", 5L, "l2", -6L)));
        p.setIntValue(new HashMap<>(Map.of("i1", 8)));
        p.setBooleanValue(new HashMap<>(Map.of("b1", true)));
        p.setFloatValue(new HashMap<>(Map.of("f1", -0.5f)));
        p.setStringValue(new HashMap<>(Map.of("s1", "x")));

        CtSharedPreferencesHelper q = new CtSharedPreferencesHelper("game"); // the same stored file
        assertEquals(1L << 40, q.getLongValue("l"));
        assertEquals(-7, q.getIntValue("i"));
        assertTrue(q.getBooleanValue("b"));
        assertEquals(2.5f, q.getFloatValue("f"), 0f);
        assertEquals("文字", q.getStringValue("s"));
        assertEquals(-6L, q.getLongValue("l2"));
        assertEquals(8, q.getIntValue("i1"));
        assertTrue(q.getBooleanValue("b1"));
        assertEquals(-0.5f, q.getFloatValue("f1"), 0f);
        assertEquals("x", q.getStringValue("s1"));
        // never written, or written as another type (long/int)
        assertEquals(0L, q.getLongValue("none") + q.getLongValue("i"));
        // "s" holds a string, so getIntValue gives 0 for it; added to the 0 for "none" that makes
        // 0.
        assertEquals(0, q.getIntValue("none") + q.getIntValue("s"));
        assertFalse(q.getBooleanValue("none"));
        assertEquals(0f, q.getFloatValue("none"), 0f);
        // A missing string reads as empty, not null.
        assertEquals("", q.getStringValue("none"));
    }
}
