/*
 * Launches MainActivity under Robolectric through its launcher intent and checks what a user sees:
 * live conversion, the input filter, unit swapping, clearing, copying, sharing, menu links, the
 * read-only output and the ad banner. Every test calls launch first. It then acts through the
 * small extension helpers, which go straight to views, the options menu and Robolectric shadows,
 * so no test needs real taps or a device. Intents the activity starts are read back from the
 * shadow's queue in the order they were started, and chooser intents are unwrapped to the intent
 * they carry.
 */
package com.cyrabex.fahrenheittocelsius

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.havu.fahrenheittocelsiusconverter.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** Starts the activity that the package's launcher intent names, as the launcher would. */
    private fun launch(installer: String? = null): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        // A non-null installer is recorded as both the initiating and the installing package, so
        // the app reads it as its install source. Null leaves none recorded, which the ads test
        // uses as the case with no install source.
        if (installer != null) shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, installer, installer)
        // The launcher intent names whatever activity the manifest marks as launcher; the !! fails
        // the test if there is none.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<MainActivity>
        // setup runs create, start and resume and makes the window visible, so the layout, menu
        // and focus all exist before any assertion.
        return Robolectric.buildActivity(activityClass, intent).setup().get()
    }

    private fun MainActivity.input() = findViewById<EditText>(R.id.inputValueEditText)
    private fun MainActivity.output() = findViewById<EditText>(R.id.outputValueEditText)
    /**
     * Appends one character at a time so each keystroke passes the input filter and text watcher
     * as its own change, as typing would; setText instead replaces the whole text in a single
     * change.
     */
    private fun MainActivity.type(text: String) = text.forEach { input().text.append(it) }
    private fun MainActivity.click(id: Int) = findViewById<TextView>(id).performClick()
    /**
     * Passes the item from the menu Robolectric built straight to onOptionsItemSelected, with no
     * on-screen tap.
     */
    private fun MainActivity.menu(id: Int) = onOptionsItemSelected(shadowOf(this).optionsMenu.findItem(id))
    /**
     * True while the shadow input method manager last saw the soft keyboard shown rather than
     * hidden.
     */
    private fun MainActivity.keyboardShown() =
        shadowOf(getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).isSoftInputVisible

    /**
     * Pops the next started intent, so successive calls consume intents in the order the activity
     * started them.
     */
    private fun MainActivity.started(): Intent = shadowOf(this).nextStartedActivity

    /**
     * A chooser carries the intent it offers under EXTRA_INTENT; this unwraps it and fails if that
     * extra is absent.
     */
    private fun Intent.wrapped(): Intent = getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @Test
    fun launchShowsTitleAndConvertsAsYouType() {
        val activity = launch()
        assertEquals("Fahrenheit to Celsius", activity.actionBar!!.title)
        assertTrue(activity.input().isFocused)
        activity.type("212")
        // (212 − 32) × 5 / 9 = 100, shown with no trailing fraction.
        assertEquals("100", activity.output().text.toString())
    }

    @Test
    fun conversionWritesZeroAndEmptiesOnBlankInput() {
        val activity = launch()
        activity.type("32")
        assertEquals("0", activity.output().text.toString())
        // Blank input empties the output rather than showing a value.
        activity.input().setText("")
        assertEquals("", activity.output().text.toString())
    }

    @Test
    fun filterRefusesLeadingZeroAndUndoesDeletionThatMakesOne() {
        val activity = launch()
        // After the 0, the following 1 is refused, so the text stays 0.
        activity.type("01")
        assertEquals("0", activity.input().text.toString())
        activity.input().setText("105")
        // Removing the 1 would leave 05, which has a leading zero, so the deletion is reverted and
        // 105 stays.
        activity.input().text.delete(0, 1)
        assertEquals("105", activity.input().text.toString())
        activity.input().setText("37.5")
        // (37.5 − 32) × 5 / 9 = 3.0555…, shown rounded to nine decimal places.
        assertEquals("3.055555556", activity.output().text.toString())
    }

    @Test
    fun swapTradesUnitsAndTitleAndConvertsBack() {
        val activity = launch()
        activity.type("100")
        activity.menu(R.id.action_swap_units)
        assertEquals("Celsius", activity.findViewById<TextView>(R.id.inputUnitTextView).text)
        assertEquals("Fahrenheit", activity.findViewById<TextView>(R.id.outputUnitTextView).text)
        assertEquals("Celsius to Fahrenheit", activity.actionBar!!.title)
        // The 100 already typed is now read as Celsius: 100 × 9 / 5 + 32 = 212.
        assertEquals("212", activity.output().text.toString())
    }

    @Test
    fun clearEmptiesBothAndFocusesInputWithKeyboard() {
        val activity = launch()
        activity.type("212")
        // Moving focus away first lets the later focus check show that clearing moved focus back
        // to the input.
        activity.output().requestFocus()
        activity.click(R.id.clearInputValueButton)
        assertEquals("", activity.input().text.toString())
        assertEquals("", activity.output().text.toString())
        assertTrue(activity.input().isFocused)
        assertTrue(activity.keyboardShown())
    }

    @Test
    fun copyPutsOutputOnClipboardOnlyWhenThereIsOne() {
        val activity = launch()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // With no output yet, copying sets no clip and shows no toast.
        activity.click(R.id.copyOutputValueButton)
        assertFalse(clipboard.hasPrimaryClip())
        assertEquals(0, ShadowToast.shownToastCount())
        activity.type("212")
        activity.click(R.id.copyOutputValueButton)
        assertEquals("100", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Result copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareSendsConversionInBothDirections() {
        val activity = launch()
        activity.click(R.id.shareConversionButton)
        // With no input, nothing is started; this is checked on the shadow directly because
        // started() needs an intent to be there.
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.type("212")
        activity.click(R.id.shareConversionButton)
        val send = activity.started().also { assertEquals(Intent.ACTION_CHOOSER, it.action) }.wrapped()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("212 °F = 100 °C", send.getStringExtra(Intent.EXTRA_TEXT))
        activity.menu(R.id.action_swap_units)
        activity.click(R.id.shareConversionButton)
        // After the swap, 212 °C gives 212 × 9 / 5 + 32 = 413.6 °F.
        assertEquals("212 °C = 413.6 °F", activity.started().wrapped().getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun menuLinksOpenStoreOrFallBackToChooser() {
        val activity = launch()
        activity.menu(R.id.action_more_apps)
        val store = activity.started()
        assertEquals(Intent.ACTION_VIEW, store.action)
        // Activity checks are off at this point, so the intent aimed at the store package counts
        // as started even though no store app is installed.
        assertEquals("com.android.vending", store.`package`)
        assertTrue(store.dataString!!.startsWith("https://play.google.com/store/apps/dev"))

        activity.menu(R.id.action_privacy_policy)
        val policy = activity.started().also { assertEquals(Intent.ACTION_CHOOSER, it.action) }.wrapped()
        assertEquals(Intent.ACTION_VIEW, policy.action)
        assertEquals("https://apps.example/fahrenheit-to-celsius/privacy-policy", policy.dataString)

        // With no store app, only a chooser can be resolved.
        shadowOf(activity.application).checkActivities(true)
        // The resolver registered for the chooser action lets the fallback start while the store
        // intent still cannot; it must be in place before the rate-us item is selected.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Chooser" } })
        activity.menu(R.id.action_rate_us)
        val rate = activity.started().also { assertEquals(Intent.ACTION_CHOOSER, it.action) }.wrapped()
        // The fallback carries no package, so the link is not tied to the store app.
        assertNull(rate.`package`)
        assertTrue(rate.dataString!!.startsWith("https://play.google.com/store/apps/details"))
    }

    @Test
    fun outputIgnoresKeysAndHidesKeyboardOnFocus() {
        val activity = launch()
        activity.type("212")
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(activity.input(), 0)
        activity.output().requestFocus()
        assertFalse(activity.keyboardShown())
        // A key press on the output leaves its text unchanged.
        activity.output().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5))
        assertEquals("100", activity.output().text.toString())
    }

    @Test
    fun adsShowOnlyForPlayStoreInstalls() {
        // With no install source recorded, the container gets no banner.
        assertEquals(0, launch().findViewById<FrameLayout>(R.id.adContainerView).childCount)
        val activity = launch("com.android.vending")
        val banner = activity.findViewById<FrameLayout>(R.id.adContainerView).getChildAt(0) as AdView
        assertTrue(banner.isShown)
        activity.type("212")
        activity.click(R.id.clearInputValueButton)
        assertEquals("", activity.input().text.toString())
    }
}
