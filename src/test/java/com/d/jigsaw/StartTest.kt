package com.d.jigsaw

import android.widget.ListView
import com.d.jigsaw.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val lv = activity.findViewById<ListView>(R.id.lvApps)
        assertEquals(3, lv.adapter.count)
    }
}
