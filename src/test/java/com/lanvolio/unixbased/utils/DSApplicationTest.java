package com.lanvolio.unixbased.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.NoExit;

@RunWith(RobolectricTestRunner.class)
public class DSApplicationTest {

    @Test
    public void acquireNeedsCacheAndLastReleaseExits() {
        DSApplication app = (DSApplication) RuntimeEnvironment.getApplication();
        assertFalse(app.isCacheCleared());          // onCreate made the cache
        assertTrue(app.acquire());
        assertTrue(app.acquire());
        app.release();
        assertFalse(app.isCacheCleared());          // one activity still alive
        NoExit.run(app::release);                   // last one: exitApp clears everything
        assertTrue(app.isCacheCleared());
        assertFalse(app.acquire());                 // start refused until the cache is made again
        app.ensureCache();
        assertTrue(app.acquire());
    }
}
