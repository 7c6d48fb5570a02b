/*
 * Converts temperatures between Fahrenheit and Celsius as the user types, and can show ads around
 * the screen's actions. onCreate binds the views and adds a filter that only accepts decimal text.
 * It adds a watcher that recomputes the read-only output after each accepted edit, and starts the
 * ads library only when the installer check passes. Clear, copy, share and unit swap all go
 * through showInterstitialAd, which runs the action after a loaded ad closes, or at once when none
 * is held. The input unit label is the shared state: its text picks the conversion direction and
 * the wording of the shared text.
 */
package com.cyrabex.fahrenheittocelsius

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.havu.fahrenheittocelsiusconverter.R
import java.math.BigDecimal
import java.math.RoundingMode

class MainActivity : Activity() {

    /**
     * Bound in onCreate before any listener is attached, so every handler below may use these
     * views without a null check.
     */
    private lateinit var inputUnitTextView: TextView
    private lateinit var outputUnitTextView: TextView
    private lateinit var inputValueEditText: EditText
    private lateinit var outputValueEditText: EditText
    private lateinit var clearInputValueButton: Button
    private lateinit var copyOutputValueButton: Button
    private lateinit var shareConversionButton: Button

    /**
     * Holds a loaded ad until it is shown once. It is cleared when the ad shows or fails to show,
     * and it stays null when ads were never initialized.
     */
    private var interstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        inputUnitTextView = findViewById(R.id.inputUnitTextView)
        outputUnitTextView = findViewById(R.id.outputUnitTextView)
        inputValueEditText = findViewById(R.id.inputValueEditText)
        outputValueEditText = findViewById(R.id.outputValueEditText)
        clearInputValueButton = findViewById(R.id.clearInputValueButton)
        copyOutputValueButton = findViewById(R.id.copyOutputValueButton)
        shareConversionButton = findViewById(R.id.shareConversionButton)

        // Assigning a new array replaces any filters set in the layout, so this decimal check is
        // the only filter on the input.
        inputValueEditText.filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            filterDecimalInput(source, start, end, dest, dstart, dend)
        })
        inputValueEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Runs after every change that the filter let through, including the setText(null)
                // made by the clear button, so the output always follows the input.
                convertInputValue()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Ignore this event
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Ignore this event
            }
        })
        outputValueEditText.keyListener = null // Disable keyboard input for this edit text
        // The output can still take focus and be selected for copying. Focusing it hides the
        // keyboard, because typing there has no effect.
        outputValueEditText.setOnFocusChangeListener { v, hasFocus ->
            onOutputFocusChanged(v, hasFocus)
        }
        clearInputValueButton.setOnClickListener { v ->
            onClearInputClick(v)
        }
        copyOutputValueButton.setOnClickListener { v ->
            onCopyOutputClick(v)
        }
        shareConversionButton.setOnClickListener { v ->
            onShareClick(v)
        }

        // Without this check no banner or interstitial is ever loaded, interstitialAd stays null,
        // and every action runs at once.
        if (isInstalledFromPlayStore()) {
            MobileAds.initialize(this) { initializationStatus ->
                onMobileAdsInitialized(initializationStatus)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_more_apps -> {
                // The second argument targets the store app; openUrl falls back to a chooser if
                // that app cannot open it.
                openUrl("https://play.google.com/store/apps/dev?id=0000000000000000000", "com.android.vending")
                true
            }

            R.id.action_rate_us -> {
                openUrl("https://play.google.com/store/apps/details?id=com.example.fahrenheittocelsiusconverter", "com.android.vending")
                true
            }

            R.id.action_privacy_policy -> {
                openUrl("https://apps.example/fahrenheit-to-celsius/privacy-policy")
                true
            }

            R.id.action_swap_units -> {
                // The swap keeps the typed number and converts it the other way. For example, 100
                // entered as °F gives 37.777777778, and after the swap the same 100 is read as °C
                // and gives 212.
                showInterstitialAd {
                    val inputUnitText = outputUnitTextView.text
                    val outputUnitText = inputUnitTextView.text
                    inputUnitTextView.text = inputUnitText
                    outputUnitTextView.text = outputUnitText
                    // The title is built from the swapped labels, so it always names the current
                    // direction.
                    actionBar?.title = "$inputUnitText to $outputUnitText"
                    convertInputValue()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, not only the first, so the input field has focus whenever the
        // screen comes back.
        inputValueEditText.requestFocus()
    }

    private fun onMobileAdsInitialized(initializationStatus: InitializationStatus) {
        // Both ads are loaded only from here, so they depend on the installer check in onCreate.
        loadBannerAd(findViewById(R.id.adContainerView))
        loadInterstitialAd()
    }

    private fun loadBannerAd(adContainerView: ViewGroup) {
        val adSize: AdSize = run {
            // The adaptive banner needs the window width in dp. Both branches divide the pixel
            // width by the screen density.
            val adWidthDp: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val windowMetrics = windowManager.currentWindowMetrics
                // densityDpi / DENSITY_DEFAULT (160) is the pixels-per-dp scale. For example,
                // 1080 px at 420 dpi gives 2.625, which makes the width 411 dp.
                val density = resources.configuration.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT
                adWidthDp = (windowMetrics.bounds.width() / density).toInt()
            } else {
                // Used on versions before currentWindowMetrics exists; it reads the display
                // metrics through the deprecated defaultDisplay.
                val displayMetrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(displayMetrics)
                adWidthDp = (displayMetrics.widthPixels / displayMetrics.density).toInt()
            }
            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidthDp)
        }
        val adView = AdView(this)
        adView.setAdSize(adSize)
        adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        adView.setAdListener(object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                // Hiding the view on close or on a failed load frees the space it took in the
                // container.
                adView.visibility = View.GONE
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)
                adView.visibility = View.GONE
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                adView.visibility = View.VISIBLE
            }
        })
        // The view is added to the container before loading starts, and it stays there even when
        // it is hidden.
        adContainerView.addView(adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    private fun loadInterstitialAd() {
        val adRequest = AdRequest.Builder().build()
        // A result that arrives later only changes the field. An action that runs before the ad
        // has loaded proceeds without one.
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/1111111111", adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                    interstitialAd = null
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    super.onAdLoaded(ad)
                    interstitialAd = ad
                }
            })
    }

    private fun convertInputValue() {
        // An empty or blank input clears the output instead of trying to parse it.
        if (inputValueEditText.text.isNullOrBlank()) {
            outputValueEditText.setText(null)
            return
        }
        try {
            val inputValue = BigDecimal(inputValueEditText.text.toString())
            val outputValue: BigDecimal =
                if (inputUnitTextView.text == getString(R.string.fahrenheit))
                    (inputValue - BigDecimal(32)).divide(BigDecimal("1.8"), 9, RoundingMode.HALF_UP)
                else (inputValue * BigDecimal("1.8") + BigDecimal(32)).setScale(9, RoundingMode.HALF_UP)
            // Zero is written as "0" directly, so a result such as 32 °F never shows the scale-9
            // zero digits.
            if (outputValue.signum() == 0) outputValueEditText.setText("0")
            else {
                // stripTrailingZeros alone can give an exponent form; for example, 212 °F becomes
                // 100.000000000, which strips to 1E+2. toPlainString turns that into "100".
                val outputValueText = outputValue.stripTrailingZeros().toPlainString()
                outputValueEditText.setText(outputValueText)
            }
        }
        catch (e: Exception) {
            outputValueEditText.setText(null)
        }
    }

    private fun onClearInputClick(view: View) {
        showInterstitialAd {
            // Nothing happens when the input is already empty. Otherwise the cleared text clears
            // the output through the watcher, and the keyboard is shown only if focus was granted.
            if (inputValueEditText.text.isNotEmpty()) {
                inputValueEditText.setText(null)
                if (inputValueEditText.requestFocus()) {
                    showSoftInput(inputValueEditText)
                }
            }
        }
    }

    private fun onCopyOutputClick(view: View) {
        showInterstitialAd {
            if (outputValueEditText.text.isNullOrBlank()) return@showInterstitialAd
            // Moving focus to the output also hides the keyboard through onOutputFocusChanged.
            outputValueEditText.requestFocus()
            copyToClipboard(outputValueEditText.text)
            Toast.makeText(this, R.string.toast_result_copied, Toast.LENGTH_SHORT).show()
        }
    }

    private fun onShareClick(view: View) {
        showInterstitialAd {
            // Sharing needs both values. With the °F label the text reads, for example, "212 °F =
            // 100 °C".
            if (inputValueEditText.text.isNullOrBlank()) return@showInterstitialAd
            if (outputValueEditText.text.isNullOrBlank()) return@showInterstitialAd
            val inputUnitText = inputUnitTextView.text
            val inputValue = inputValueEditText.text
            val outputValue = outputValueEditText.text
            val content = StringBuilder()
            if (inputUnitText == getString(R.string.fahrenheit))
                content.append(inputValue).append(" °F = ").append(outputValue).append(" °C")
            else content.append(inputValue).append(" °C = ").append(outputValue).append(" °F")
            shareText(content.toString())
        }
    }

    private fun onOutputFocusChanged(view: View, hasFocus: Boolean) {
        if (hasFocus) hideSoftInput()
    }

    // Rejects an edit when the resulting text would not match the number pattern
    private fun filterDecimalInput(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        // Builds the text that the field would hold after the edit: the part before the replaced
        // range, then the new characters, then the rest.
        val sourceString = source.subSequence(start, end).toString()
        val destString = "${dest.subSequence(0, dstart)}$sourceString${dest.subSequence(dend, dest.length)}"
        // Allows the empty string, a single 0 or a number without a leading zero, with an optional
        // point and up to 9 decimals. "5." and "0.5" pass; "05" and "1.0000000001" fail.
        if (Regex("(([0]|([1-9][0-9]*))(\\.[0-9]{0,9})?)?").matches(destString)) return null
        // A rejected deletion returns the removed characters so they stay in place; for example,
        // deleting the 1 in "105" would leave "05", so "1" is put back. A rejected insertion
        // returns "" so nothing is inserted.
        return if (source.isEmpty()) dest.subSequence(dstart, dend).toString() else ""
    }

    // Runs the callback after the interstitial ad is closed or fails to show, or at once when no ad is loaded
    private fun showInterstitialAd(onClosedCallback: (() -> Unit)?) {
        // The callback is replaced on every call, so only the most recent action runs when the ad
        // closes.
        interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()
                onClosedCallback?.invoke()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                super.onAdFailedToShowFullScreenContent(adError)
                interstitialAd = null
                onClosedCallback?.invoke()
            }

            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()
                // Clearing the field here means each loaded ad is shown once, and later actions
                // run at once.
                interstitialAd = null
            }
        }
        // show returns Unit when an ad is held, so the elvis branch runs the action directly only
        // when interstitialAd is null.
        interstitialAd?.show(this) ?: onClosedCallback?.invoke()
    }

    private fun isInstalledFromPlayStore(): Boolean {
        var packageInstallerName: String? = null
        try {
            // API 30 and later read the installer from install source info; earlier versions use
            // the deprecated getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                packageInstallerName = packageManager.getInstallSourceInfo(packageName).installingPackageName
            else {
                @Suppress("DEPRECATION")
                packageInstallerName = packageManager.getInstallerPackageName(packageName)
            }
        }
        catch (e: Exception) { /* Ignore exception */ }
        return packageInstallerName == "com.android.vending"
    }

    private fun hideSoftInput() {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    private fun showSoftInput(view: View) {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, 0)
    }

    private fun copyToClipboard(text: CharSequence) {
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText(null, text))
    }

    private fun shareText(text: CharSequence) {
        // Wrapping the send intent in a chooser lets the user pick the target app each time.
        startActivity(Intent.createChooser(Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }, null))
    }

    private fun openUrl(url: String, packageName: String? = null) {
        val intent = Intent().apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(url)
            setPackage(packageName)
        }
        // Without a target app, the link always opens through a chooser.
        if (packageName == null) {
            startActivity(Intent.createChooser(intent, null))
            return
        }
        try {
            startActivity(intent)
        }
        catch (e: Exception) {
            // If the target app cannot open the link, this call retries without a package. That
            // call takes the chooser branch above, so the recursion stops after one level.
            openUrl(url)
        }
    }
}
