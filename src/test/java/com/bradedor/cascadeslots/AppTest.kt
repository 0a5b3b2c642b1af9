/*
 * Robolectric tests check that app start hands the AppsFlyer dev key to the SDK, and that a
 * browsable deep link resolves to DeepLinkEntryActivity, is tracked and is forwarded to
 * MainActivity. The key check searches the SDK singleton's fields by reflection for the key
 * string. The deep-link checks poll the intent through the shared tracked helper from
 * MainActivityTest.
 */
package com.bradedor.cascadeslots

import android.content.Intent
import android.net.Uri

import com.appsflyer.AppsFlyerLib

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.lang.reflect.Modifier
import java.util.Collections
import java.util.IdentityHashMap

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /** True when [value] is reachable from the AppsFlyer SDK's own objects, whose names are obfuscated. */
    private fun sdkHolds(value: String, o: Any? = AppsFlyerLib.getInstance(),
                         seen: MutableSet<Any> = Collections.newSetFromMap(IdentityHashMap())): Boolean {
        // Equality is tested first because the key is a java.lang.String, which the package filter
        // on the next line would otherwise reject before it could match.
        if (o == value) return true
        // Only SDK-owned objects are searched. The identity set stops cycles, so an object reached
        // by several paths is searched once.
        if (o == null || !o.javaClass.name.startsWith("com.appsflyer") || !seen.add(o)) return false
        // Walks the class and its SDK superclasses and recurses into every instance field of
        // reference type; static and primitive fields are skipped.
        return generateSequence<Class<*>>(o.javaClass) { it.superclass }
            .takeWhile { it.name.startsWith("com.appsflyer") }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !it.type.isPrimitive }
            .any { it.isAccessible = true; sdkHolds(value, it.get(o), seen) }
    }

    @Test
    fun appStartInitialisesTrackerWithDevKey() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is SuperNovaApp)
        assertTrue(sdkHolds(app.getString(R.string.appsflyer_dev_key)))
    }

    @Test
    fun deepLinkIsTrackedAndHandedToMainActivity() {
        val app = RuntimeEnvironment.getApplication()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("cascadeslots://play"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolving through the package manager checks the manifest's intent filter rather than
        // only the activity class.
        val target = app.packageManager.resolveActivity(link, 0)!!.activityInfo.name
        assertEquals(DeepLinkEntryActivity::class.java.name, target)

        val entry = Robolectric.buildActivity(DeepLinkEntryActivity::class.java, link).create().get()
        assertTrue(tracked(link))
        val main = shadowOf(entry).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(link.data, main.data)
        // Flags must match exactly, NEW_TASK plus CLEAR_TASK and nothing else, so MainActivity
        // starts in a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, main.flags)
        assertTrue(entry.isFinishing)
    }

    @Test
    fun deepLinkEntryKeepsAndTracksLaterIntent() {
        val entry = Robolectric.buildActivity(DeepLinkEntryActivity::class.java).setup()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("cascadeslots://bonus"))
        // Delivers the link to the already resumed activity, which is expected to replace its
        // intent and have the link tracked.
        entry.newIntent(link)
        assertSame(link, entry.get().intent)
        assertTrue(tracked(link))
    }
}
