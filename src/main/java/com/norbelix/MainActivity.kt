/*
 * Runs a tap-timing arcade game: two arrows move toward a box, and a tap pushes them together,
 * which must happen while they are inside it. The same screen holds a menu with a sound toggle, a
 * share action, a how-to-play dialog and a one-time purchase that turns off interstitial ads. A
 * tap on playArea starts a countdown when idle; tickRunnable then begins each round and hands off
 * to setupArrowViews, which starts either the falling path in setupArrows or the rising path in
 * moveArrows. Scores, misses and gameOver all cancel or reschedule tickRunnable on the shared
 * main-thread handler. Billing callbacks record the purchase in SharedPreferences under "NO",
 * which onCreate reads back along with the high score and sound flag.
 */
package com.norbelix

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.AnimationDrawable
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.Libraries.CBLogging
import com.norbelix.databinding.ActivityMainBinding
import com.norbelix.databinding.DialogHowToPlayBinding

/**
 * Implements PurchasesUpdatedListener so that the billing client, built with setListener(this),
 * reports purchase results to onPurchasesUpdated.
 */
class MainActivity : Activity(), PurchasesUpdatedListener {

    // Sounds
    private var arrowMoveSound: Int = 0
    /**
     * SoundPool sample IDs returned by load in onCreate; this one plays instead of arrowMoveSound
     * when a single hit adds more than one point.
     */
    private var arrowMove2Sound: Int = 0
    private var missSound: Int = 0
    private var miss1Sound: Int = 0
    private var miss2Sound: Int = 0
    private var miss3Sound: Int = 0
    /**
     * Played at each of 3, 2 and 1 in startCountdown; countdownDoneSound plays at the final step.
     */
    private var countdownSound: Int = 0
    private var countdownDoneSound: Int = 0

    // Arrows
    private lateinit var leftArrow: TextView
    /**
     * tickRunnable replaces both arrows with new TextViews, so these fields always point at the
     * current round's pair.
     */
    private lateinit var rightArrow: TextView

    // Game variables
    private var gameRunning = false
    /**
     * While false, tickRunnable fixes startSide at 2, so every round takes the falling path in
     * setupArrows.
     */
    private var randomDifficulty = false
    /**
     * addScore sets this flag and moveArrows clears it after a box hit, so moveArrows calls
     * addScore only when it is false.
     */
    var isScoring: Boolean = false
    private var score: Int = 0
    /**
     * Three misses end a game on the falling path; a hit on a type 2 box lowers the count.
     */
    private var missCount: Int = 0
    /**
     * Below 5 the arrows start above the screen and fall; at 5 or more they start below it and
     * rise through moveArrows.
     */
    private var startSide: Int = 0
    /**
     * A new instance is created in startCountdown for each game; its type selects the hit outcome:
     * 0 adds a point, 1 ends the game, 2 adds two points and removes a miss.
     */
    lateinit var gameBox: GameBox

    // User settings
    private var noAds: Boolean = false
    private var highScore: Int = 0

    /**
     * onCreate builds this client without connecting it, so isReady stays false until
     * initBillingClient replaces and connects it.
     */
    private lateinit var billingClient: BillingClient

    private var screenWidth: Int = 0
    /**
     * Public getter with a private setter; it is set only once, in onCreate, from the display
     * metrics.
     */
    var screenHeight: Int = 0
        private set
    /**
     * Margin that keeps a random box away from the top and bottom edges; for a 2000 px screen it
     * is 400, so the box y falls in 400..1600.
     */
    private var screenHeightFifth: Int = 0
    /**
     * One instance is shared by both arrows: full width, wrapped height, centred vertically in
     * each side layout.
     */
    private lateinit var arrowLayoutParams: RelativeLayout.LayoutParams

    private lateinit var soundPool: SoundPool
    private lateinit var prefs: SharedPreferences
    private lateinit var typeface: Typeface
    private lateinit var binding: ActivityMainBinding

    /**
     * Current vertical position of both arrows, reset for each round by setupArrowViews and read
     * by isInBox checks.
     */
    private var arrowY: Double = -500.0
    /**
     * Animator length in milliseconds for the falling path; setupArrows shortens it as the score
     * grows.
     */
    private var moveDuration: Long = 5000
    /**
     * While true, tickRunnable keeps the box at mid-screen; the first point clears it.
     */
    private var firstRound: Boolean = true
    private var soundEnabled: Boolean = true

    val isGameRunning: Boolean get() = gameRunning

    /**
     * Maps 0..10 to color resources and anything else to white; tickRunnable draws from 0..12, so
     * 11 and 12 give white arrows, 2 chances in 13.
     */
    private fun colorResource(i: Int): Int = when (i) {
        0 -> R.color.a
        1 -> R.color.b
        2 -> R.color.c
        3 -> R.color.d
        4 -> R.color.e
        5 -> R.color.f
        6 -> R.color.g
        7 -> R.color.h
        8 -> R.color.i
        9 -> R.color.j
        10 -> R.color.k
        else -> R.color.white
    }
    /**
     * Round ticks, position pollers and restarts all run through this one handler, so
     * removeCallbacks(tickRunnable) here cancels any pending round.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Adds i points and disables playArea so that further taps are ignored until setupArrows
     * enables it again. It plays a single or double sound, enlarges the score and shows a filled
     * box label. After 150 ms it restores the normal styling and the label for the box's current
     * type. Because hit handlers queue the next tick at 100 ms, the type read at that point is
     * usually the next round's.
     */
    private fun addScore(i: Int) {
        score += i

        // The first point ends the centred-box phase, so the next tickRunnable places the box at
        // random.
        if (score >= 1) {
            firstRound = false
        }

        isScoring = true
        // Green while the running score beats the stored high score, grey otherwise; a tie stays
        // grey.
        binding.scoreText.setTextColor(if (score > highScore) Color.rgb(100, 255, 100) else Color.rgb(200, 200, 200))
        binding.playArea.isEnabled = false
        binding.scoreText.text = score.toString()
        if (soundEnabled) {
            if (i > 1) {
                soundPool.play(arrowMove2Sound, 1f, 1f, 0, 0, 1f)
            } else {
                soundPool.play(arrowMoveSound, 1f, 1f, 0, 0, 1f)
            }
        }
        binding.scoreText.setShadowLayer(8f, 0f, 0f, Color.rgb(200, 200, 200))
        binding.scoreText.textSize = 28f
        binding.box.text = getString(if (i > 1) R.string.boxrefreshfilled else R.string.boxfilled)
        // A separate Handler instance, so onStop's removeCallbacksAndMessages on the shared
        // handler does not drop this restore.
        Handler(Looper.getMainLooper()).postDelayed({
            binding.scoreText.setShadowLayer(0f, 0f, 0f, Color.GRAY)
            binding.scoreText.textSize = 20f
            when (gameBox.getType()) {
                0 -> binding.box.text = getString(R.string.box)
                1 -> binding.box.text = getString(R.string.boxerror)
                2 -> binding.box.text = getString(R.string.boxrefresh)
            }
        }, 150)
    }
    /**
     * Starts one round. It makes new arrow views, and earlier ones stay children of the side
     * layouts until gameOver calls removeAllViews. When no game is running, creating the views is
     * all it does.
     */
    private val tickRunnable = Runnable {
        leftArrow = TextView(applicationContext)
        rightArrow = TextView(applicationContext)
        if (isGameRunning) {
            startSide = if (randomDifficulty) (0..10).random() else 2
            // Box types vary only once the score passes 5. Of the 41 values in 0..40, 9 give type
            // 1, 2 give type 2 and the other 30 give type 0.
            if (score > 5) {
                gameBox.reset()
                when ((0..40).random()) {
                    in 0..8 -> gameBox.setType(1)
                    in 9..10 -> gameBox.setType(2)
                    else -> gameBox.setType(0)
                }
            }
            var y = screenHeight / 2
            if (!firstRound) {
                // Random box position inside the margins, for example 400..1600 on a 2000 px
                // screen.
                y = (screenHeightFifth..screenHeight - screenHeightFifth).random()
            }
            binding.box.y = y.toFloat()
            // Keeps the score label sitting just above the box.
            binding.scoreText.y = binding.box.y - binding.box.height
            setupArrowViews(colorResource((0..12).random()))
        }
    }

    /**
     * After a successful acknowledgement it stores the flag and recreates the activity, so
     * onCreate rereads "NO", hides the button and skips ad caching.
     */
    private val acknowledgeListener = AcknowledgePurchaseResponseListener { billingResult ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            prefs.edit().putBoolean("NO", true).apply()
            Toast.makeText(applicationContext, "Item Purchased", Toast.LENGTH_SHORT).show()
            recreate()
        }
    }

    /**
     * OK with a list processes the purchases. ITEM_ALREADY_OWNED re-reads the owned in-app
     * purchases so that an earlier buy still turns ads off. Every other code only shows a toast.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases)
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            val purchaseList = billingClient.queryPurchases(BillingClient.SkuType.INAPP).purchasesList
            if (purchaseList != null) {
                handlePurchases(purchaseList)
            }
        } else {
            Toast.makeText(applicationContext, if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) "Purchase Canceled" else "Error " + billingResult.debugMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Acts only on the remove-ads product ID. An unacknowledged purchase is acknowledged, and the
     * flag is then saved in acknowledgeListener. An acknowledged one not yet recorded is saved
     * here and the button is hidden without recreating. A pending purchase only shows a toast, and
     * an unspecified state clears the stored flag and shows the button again.
     */
    private fun handlePurchases(purchases: List<Purchase>) {
        for (purchase in purchases) {
            if (purchase.sku == "com.norbelix.removeads" && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged) {
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener)
                } else if (!prefs.getBoolean("NO", false)) {
                    noAds = true
                    prefs.edit().putBoolean("NO", noAds).apply()
                    Toast.makeText(applicationContext, "Item Purchased", Toast.LENGTH_SHORT).show()
                    binding.noAdsButton.visibility = View.GONE
                }
            } else if (purchase.sku == "com.norbelix.removeads" && purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                Toast.makeText(applicationContext, "Purchase is Pending. Please complete Transaction", Toast.LENGTH_SHORT).show()
            } else if (purchase.sku == "com.norbelix.removeads" && purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                prefs.edit().putBoolean("NO", false).apply()
                binding.noAdsButton.visibility = View.VISIBLE
                Toast.makeText(applicationContext, "Purchase Status Unknown", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Asks for the details of the one in-app product and, when any come back, opens the purchase
     * flow with the first entry; the outcome arrives later in onPurchasesUpdated.
     */
    private fun queryRemoveAdsDetails() {
        val skuList: MutableList<String> = java.util.ArrayList()
        skuList.add("com.norbelix.removeads")

        val skuDetailsListener = SkuDetailsResponseListener { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size > 0) {
                val flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetailsList[0])
                    .build()
                billingClient.launchBillingFlow(this@MainActivity, flowParams)
            } else {
                // An OK response here means the query succeeded but returned no details.
                val message = if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) "Purchase Item not Found" else " Error " + billingResult.debugMessage
                Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
            }
        }

        val skuDetailsParams = SkuDetailsParams.newBuilder()
        skuDetailsParams.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient.querySkuDetailsAsync(skuDetailsParams.build(), skuDetailsListener)
    }

    // Arrows count only while inside the box and pushed together (not centered)
    private fun isInBox(arrowY: Double, leftGravity: Int, rightGravity: Int): Boolean {
        // Box edges are inclusive. For a box at y 800 that is 100 high, arrowY 800 through 900
        // counts, but only while alignArrowsForPlay holds the arrows at END and START gravity.
        return (arrowY >= binding.box.y) && (arrowY <= binding.box.y + binding.box.height) &&
                leftGravity != Gravity.CENTER && rightGravity != Gravity.CENTER
    }

    /**
     * Only DOWN and UP change the label; other actions, including a cancelled touch, leave
     * whatever text was last set.
     */
    private fun setButtonLabel(button: Button, event: MotionEvent, selectedText: String, normalText: String) {
        if (event.action == MotionEvent.ACTION_DOWN) {
            button.text = selectedText
        } else if (event.action == MotionEvent.ACTION_UP) {
            button.text = normalText
        }
    }

    /**
     * Runs the falling path. It enables taps, shows the arrows and box, and animates both arrows
     * down over moveDuration. It then polls every 50 ms to see whether a tap has caught them in
     * the box or they have left the screen.
     */
    private fun setupArrows() {
        binding.playArea.isEnabled = true
        binding.directionIndicator.text = "\u21E9"
        leftArrow.visibility = View.VISIBLE
        rightArrow.visibility = View.VISIBLE
        when (gameBox.getType()) {
            0 -> binding.box.text = getString(R.string.box)
            1 -> binding.box.text = getString(R.string.boxerror)
            2 -> binding.box.text = getString(R.string.boxrefresh)
        }
        binding.box.visibility = View.VISIBLE
        binding.scoreText.visibility = View.VISIBLE
        // Each 5 points cut 250 ms from 5000 down to 2250 at 50 and above; for example, a score of
        // 12 gives 4250 ms.
        when (score) {
            0 -> moveDuration = 5000
            in 1..4 -> moveDuration = 4750
            in 5..9 -> moveDuration = 4500
            in 10..14 -> moveDuration = 4250
            in 15..19 -> moveDuration = 4000
            in 20..24 -> moveDuration = 3750
            in 25..29 -> moveDuration = 3500
            in 30..34 -> moveDuration = 3250
            in 35..39 -> moveDuration = 3000
            in 40..44 -> moveDuration = 2750
            in 45..49 -> moveDuration = 2500
            else -> if (score >= 50) moveDuration = 2250
        }
        // Moves the arrows from a third of the screen plus 500 px above to a full screen below; on
        // a 1800 px screen that is -1100 to 1800.
        val animLeft = ObjectAnimator.ofFloat(leftArrow, "translationY", (-screenHeight / 3 - 500).toFloat(), screenHeight.toFloat())
        animLeft.setDuration(moveDuration)
        animLeft.interpolator = LinearInterpolator()
        animLeft.start()
        val animRight = ObjectAnimator.ofFloat(rightArrow, "translationY", (-screenHeight / 3 - 500).toFloat(), screenHeight.toFloat())
        animRight.setDuration(moveDuration)
        animRight.interpolator = LinearInterpolator()
        animRight.start()

        // The poller reads the animated y of the left arrow as arrowY, so isInBox and
        // alignArrowsForPlay see the current position.
        handler.post(object : Runnable {
            override fun run() {
                arrowY = leftArrow.y.toDouble()
                if (arrowY < screenHeight + 100 && isGameRunning) {
                    // Since isInBox needs non-centred gravity, this branch fires only within 150
                    // ms after a tap made while the arrows were inside the box.
                    if (isInBox(arrowY, leftArrow.gravity, rightArrow.gravity)) {
                        when (gameBox.getType()) {
                            0 -> {
                                addScore(1)
                                binding.box.setTextColor(leftArrow.currentTextColor)
                                // Removing before posting leaves exactly one pending tick, even if
                                // another path queued one.
                                handler.removeCallbacks(tickRunnable)
                                handler.postDelayed(tickRunnable, 100)
                            }
                            // Pushing the arrows together inside a type 1 box ends the game.
                            1 -> gameOver()
                            2 -> {
                                // Lowering by two before countMiss adds one back leaves a net of
                                // one miss removed, e.g. 2 becomes 0 and then 1. From 0 it becomes
                                // -1, which no indicator branch matches, so the indicator keeps
                                // its last text.
                                missCount -= 2
                                addScore(2)
                                countMiss()
                                binding.box.setTextColor(leftArrow.currentTextColor)
                                handler.removeCallbacks(tickRunnable)
                                handler.postDelayed(tickRunnable, 100)
                            }
                        }
                        leftArrow.visibility = View.GONE
                        rightArrow.visibility = View.GONE
                    } else if (isGameRunning) {
                        // Not caught yet, so it polls again; once gameRunning is false the poller
                        // stops on its own.
                        handler.postDelayed(this, 50)
                    }
                } else if (isGameRunning && gameBox.getType() != 1) {
                    // countMiss schedules the next round itself; on the third miss gameOver then
                    // cancels that tick.
                    countMiss()
                    if (missCount == 3) {
                        gameOver()
                    }
                } else {
                    handler.removeCallbacks(tickRunnable)
                    handler.postDelayed(tickRunnable, 100)
                }
            }
        })
    }

    /**
     * Runs the rising path. Every 50 ms it lifts both arrows by screenHeight divided by a
     * score-based divisor and checks the box. If they get above y -100 uncaught, the game ends at
     * once without counting a miss.
     */
    private fun moveArrows() {
        handler.post(object : Runnable {
            override fun run() {
                if (arrowY > -100 && isGameRunning) {
                    binding.directionIndicator.text = "\u21E7"
                    leftArrow.visibility = View.VISIBLE
                    rightArrow.visibility = View.VISIBLE
                    binding.box.visibility = View.VISIBLE
                    binding.scoreText.visibility = View.VISIBLE
                    // Smaller divisors mean bigger steps; on a 1920 px screen a score of 0 gives
                    // 1920/64 = 30 px per step and 40 or more gives 1920/29 = 66 px, using integer
                    // division.
                    val divisor = when (score) {
                        0 -> 64
                        in 1..4 -> 60
                        in 5..9 -> 56
                        in 10..14 -> 52
                        in 15..19 -> 48
                        in 20..24 -> 44
                        in 25..29 -> 40
                        in 30..34 -> 36
                        in 35..39 -> 32
                        else -> if (score >= 40) 29 else 0
                    }
                    // A divisor of 0 would skip the step instead of dividing by zero.
                    if (divisor != 0) {
                        arrowY -= screenHeight / divisor
                    }
                    leftArrow.y = arrowY.toFloat()
                    rightArrow.y = arrowY.toFloat()
                    // A box hit here scores, hides the arrows and queues the next round in 100 ms,
                    // then clears isScoring for the next hit.
                    if (isInBox(arrowY, leftArrow.gravity, rightArrow.gravity)) {
                        if (!isScoring) {
                            addScore(1)
                        }
                        leftArrow.visibility = View.GONE
                        rightArrow.visibility = View.GONE
                        binding.box.setTextColor(leftArrow.currentTextColor)
                        handler.removeCallbacks(tickRunnable)
                        handler.postDelayed(tickRunnable, 100)
                        isScoring = false
                    } else if (isGameRunning) {
                        handler.postDelayed(this, 50)
                    }
                } else if (isGameRunning) {
                    // Leaving the top without a hit ends the game directly, unlike the falling
                    // path's miss count.
                    gameOver()
                }
            }
        })
    }

    /**
     * Fades the menu out, resets the game state and shows a 3, 2, 1, go countdown at one-second
     * steps. The first round and tap input both begin at 3500 ms.
     */
    private fun startCountdown() {
        // One fade-out animation object is shared by seven views, and its listener hides all of
        // them when it ends.
        android.view.animation.AlphaAnimation(1f, 0f).apply {
            duration = 300
            startOffset = 20
            repeatMode = 0
            binding.bestScoreText.startAnimation(this)
            binding.lastScoreText.startAnimation(this)
            binding.menuView.startAnimation(this)
            binding.noAdsButton.startAnimation(this)
            binding.soundToggle.startAnimation(this)
            binding.sharebtn.startAnimation(this)
            binding.htpbtn.startAnimation(this)
            binding.scoreText.setTextColor(Color.rgb(200, 200, 200))
            setAnimationListener(object : android.view.animation.Animation.AnimationListener {
                override fun onAnimationEnd(animation: android.view.animation.Animation) {
                    binding.bestScoreText.visibility = View.GONE
                    binding.lastScoreText.visibility = View.GONE
                    binding.menuView.visibility = View.GONE
                    binding.noAdsButton.visibility = View.GONE
                    binding.soundToggle.visibility = View.GONE
                    binding.sharebtn.visibility = View.GONE
                    binding.htpbtn.visibility = View.GONE
                }
                override fun onAnimationRepeat(animation: android.view.animation.Animation) {}
                override fun onAnimationStart(animation: android.view.animation.Animation) {}
            })
        }
        // Resetting firstRound makes the first box of the new game appear at mid-screen.
        firstRound = true
        score = 0
        missCount = 0
        binding.missIndicator.text = "○═○═○"
        // Calls the same ad SDK back-press handler that onBackPressed checks before its default
        // handling.
        Chartboost.onBackPressed()
        // Taps stay off during the countdown; the 3500 ms callback below turns them back on.
        binding.playArea.isEnabled = false
        gameBox = GameBox()
        binding.messageText.text = "3"
        if (soundEnabled) {
            soundPool.play(countdownSound, 1f, 1f, 0, 0, 1f)
        }
        // These are posted on the view's own queue, so onStop's clearing of the shared handler
        // does not remove them.
        binding.messageText.postDelayed({
            binding.messageText.text = "2"
            if (soundEnabled) {
                soundPool.play(countdownSound, 1f, 1f, 0, 0, 1f)
            }
        }, 1000)
        binding.messageText.postDelayed({
            binding.messageText.text = "1"
            if (soundEnabled) {
                soundPool.play(countdownSound, 1f, 1f, 0, 0, 1f)
            }
        }, 2000)
        binding.messageText.postDelayed({
            binding.messageText.text = getString(R.string.go)
            if (soundEnabled) {
                soundPool.play(countdownDoneSound, 1f, 1f, 0, 0, 1f)
            }
        }, 3000)
        handler.postDelayed(tickRunnable, 3500)

        // The miss indicator becomes visible when the fade-in starts and reaches full opacity as
        // the countdown ends.
        android.view.animation.AlphaAnimation(0f, 1f).apply {
            duration = 3000
            startOffset = 20
            repeatMode = 0
            binding.missIndicator.startAnimation(this)
            setAnimationListener(object : android.view.animation.Animation.AnimationListener {
                override fun onAnimationEnd(animation: android.view.animation.Animation?) {}
                override fun onAnimationRepeat(animation: android.view.animation.Animation?) {}
                override fun onAnimationStart(animation: android.view.animation.Animation?) {
                    binding.missIndicator.visibility = View.VISIBLE
                }
            })
        }
        binding.messageText.postDelayed({
            binding.scoreText.text = score.toString()
            binding.messageText.visibility = View.GONE
            binding.directionIndicator.visibility = View.VISIBLE
            binding.playArea.isEnabled = true
        }, 3500)
        // Set at once, so a tick or poller that checks isGameRunning during the countdown already
        // sees a running game.
        gameRunning = true
    }

    /**
     * Styles both arrows in the given color with centred gravity and hidden. It places them
     * off-screen on the start side and adds them to the side layouts, then starts the falling or
     * rising path for startSide.
     */
    private fun setupArrowViews(color: Int) {
        // Starting 500 px past the edge keeps the arrows out of sight until they move in.
        arrowY = if (startSide < 5) -500.0 else screenHeight + 500.0

        leftArrow.apply {
            layoutParams = arrowLayoutParams
            gravity = Gravity.CENTER
            textSize = 34f
            setTextColor(ResourcesCompat.getColor(resources, color, null))
            text = getString(R.string.leftarrow)
            y = arrowY.toFloat()
            visibility = View.INVISIBLE
        }

        rightArrow.apply {
            layoutParams = arrowLayoutParams
            gravity = Gravity.CENTER
            textSize = 34f
            setTextColor(ResourcesCompat.getColor(resources, color, null))
            text = getString(R.string.rightarrow)
            y = arrowY.toFloat()
            visibility = View.INVISIBLE
        }

        // Both arrows reuse the shared layout params, and updateViewLayout applies them once more
        // after the view is attached.
        binding.leftLayout.addView(leftArrow)
        binding.leftLayout.updateViewLayout(leftArrow, arrowLayoutParams)
        binding.rightLayout.addView(rightArrow)
        binding.rightLayout.updateViewLayout(rightArrow, arrowLayoutParams)

        if (startSide < 5) {
            setupArrows()
        } else {
            moveArrows()
        }
    }

    /**
     * Handles a tap during play. It pushes the arrows together and checks after 50 ms that they
     * are in the box, otherwise the game ends. After 150 ms it re-centres them. In between, the
     * falling-path poller can see the non-centred gravity and score the hit.
     */
    private fun alignArrowsForPlay() {
        leftArrow.gravity = Gravity.END
        rightArrow.gravity = Gravity.START
        binding.playArea.isEnabled = false
        Handler(Looper.getMainLooper()).postDelayed({
            // For example, with arrowY 700 and the box top at 800, the tap comes too early and the
            // game ends.
            if (isGameRunning && !isInBox(arrowY, leftArrow.gravity, rightArrow.gravity)) {
                gameOver()
            }
        }, 50)
        Handler(Looper.getMainLooper()).postDelayed({
            leftArrow.gravity = Gravity.CENTER
            rightArrow.gravity = Gravity.CENTER
            // After a game over, taps stay disabled until gameOver's own 2500 ms callback enables
            // them.
            if (isGameRunning) {
                binding.playArea.isEnabled = true
            }
        }, 150)
    }


    /**
     * Cancels the next round, plays the miss sound and clears all arrow views. After 1 s it saves
     * a new high score and shows an interstitial unless ads are off. After 2.5 s it restores the
     * menu and taps, so the next tap calls startCountdown.
     */
    private fun gameOver() {
        handler.removeCallbacks(tickRunnable)
        if (soundEnabled) {
            soundPool.play(missSound, 1f, 1f, 0, 0, 1f)
        }
        binding.playArea.isEnabled = false
        gameRunning = false
        binding.directionIndicator.visibility = View.GONE
        binding.missIndicator.visibility = View.GONE
        binding.messageText.visibility = View.VISIBLE
        binding.messageText.text = getString(R.string.gameover)
        binding.leftLayout.removeAllViews()
        binding.rightLayout.removeAllViews()
        binding.box.visibility = View.GONE
        binding.scoreText.visibility = View.GONE
        binding.messageText.postDelayed({
            // Only a strictly higher score replaces the record and shows the high-score message.
            if (highScore < score) {
                highScore = score
                prefs.edit().putInt("HIGH", highScore).apply()
                binding.messageText.text = getString(R.string.highscore)
            }
            binding.bestScoreText.text = getString(R.string.bestscore, highScore)
            binding.lastScoreText.text = getString(R.string.lastscore, score)
            // Uses the "Default" location that onCreate caches when ads are on.
            if (!noAds) {
                Chartboost.showInterstitial("Default")
            }
        }, 1000)
        binding.playArea.postDelayed({
            binding.playArea.isEnabled = true
            binding.messageText.text = getString(R.string.taptoretry)
            binding.bestScoreText.visibility = View.VISIBLE
            binding.lastScoreText.visibility = View.VISIBLE
            binding.menuView.visibility = View.VISIBLE
            if (!noAds) {
                binding.noAdsButton.visibility = View.VISIBLE
            }
            binding.sharebtn.visibility = View.VISIBLE
            binding.soundToggle.visibility = View.VISIBLE
            binding.htpbtn.visibility = View.VISIBLE
        }, 2500)
    }

    // Counts a miss, updates the miss indicator and schedules the next round
    private fun countMiss() {
        // Values other than 0..3 match no branch, so the indicator text stays as it was and no
        // sound plays.
        missCount++

        when (missCount) {
            0 -> binding.missIndicator.text = "○═○═○"
            1 -> {
                binding.missIndicator.text = "●═○═○"
                if (soundEnabled) {
                    soundPool.play(miss1Sound, 1f, 1f, 0, 0, 1f)
                }
            }
            2 -> {
                binding.missIndicator.text = "●═●═○"
                if (soundEnabled) {
                    soundPool.play(miss2Sound, 1f, 1f, 0, 0, 1f)
                }
            }
            3 -> {
                binding.missIndicator.text = "●═●═●"
                if (soundEnabled) {
                    soundPool.play(miss3Sound, 1f, 1f, 0, 0, 1f)
                }
            }
        }
        // A miss on the falling path starts the next round 100 ms later; gameOver removes this
        // tick when the third miss ends the game.
        handler.removeCallbacks(tickRunnable)
        handler.postDelayed(tickRunnable, 100)
    }

    /**
     * Replaces the client and connects it. A successful setup opens the purchase flow straight
     * away, which is why only the remove-ads button calls this. After a disconnect, the next click
     * finds isReady false and rebuilds the client.
     */
    private fun initBillingClient() {
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryRemoveAdsDetails()
                } else {
                    Toast.makeText(
                        applicationContext,
                        "Error " + billingResult.debugMessage,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
    }

    /**
     * Lets the ad SDK consume the back press first; the activity handles it only when the SDK does
     * not.
     */
    override fun onBackPressed() {
        if (Chartboost.onBackPressed()) {
            return
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)



        binding = ActivityMainBinding.inflate(layoutInflater)

        setContentView(binding.root)

        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        val metrics = DisplayMetrics()
        // Pixel size of the default display, used for every arrow travel distance and box
        // position.
        windowManager.defaultDisplay.getMetrics(metrics)
        screenWidth = metrics.widthPixels
        screenHeight = metrics.heightPixels
        screenHeightFifth = screenHeight / 5
        arrowLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.CENTER_VERTICAL)
        }
        // The font asset is loaded once and reused for the menu texts and the how-to-play dialog.
        typeface = Typeface.createFromAsset(assets, "CODE_Bold.otf")
        binding.messageText.typeface = typeface
        binding.bestScoreText.typeface = typeface
        binding.lastScoreText.typeface = typeface
        binding.scoreText.typeface = typeface
        binding.soundToggle.typeface = typeface
        binding.noAdsButton.typeface = typeface
        binding.sharebtn.typeface = typeface
        binding.htpbtn.typeface = typeface

        // Activity-private preferences with keys "HIGH" for the best score, "SOUND" for the sound
        // flag and "NO" for the ad-free flag.
        prefs = getPreferences(Context.MODE_PRIVATE)
        highScore = prefs.getInt("HIGH", 0)
        soundEnabled = prefs.getBoolean("SOUND", true)
        noAds = prefs.getBoolean("NO", false)

        binding.bestScoreText.text = getString(R.string.bestscore, highScore)

        // Uses the builder on API 21 and above and the older constructor on earlier versions; both
        // allow 10 streams at once.
        soundPool = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder().setMaxStreams(10).build()
        } else {
            SoundPool(10, AudioManager.STREAM_MUSIC, 0)
        }

        arrowMoveSound = soundPool.load(this, R.raw.arrowmove, 1)
        missSound = soundPool.load(this, R.raw.miss, 1)
        miss1Sound = soundPool.load(this, R.raw.miss1, 1)
        miss2Sound = soundPool.load(this, R.raw.miss2, 1)
        miss3Sound = soundPool.load(this, R.raw.miss3, 1)
        countdownSound = soundPool.load(this, R.raw.countdown, 1)
        countdownDoneSound = soundPool.load(this, R.raw.countdowndone, 1)
        arrowMove2Sound = soundPool.load(this, R.raw.arrowmove2, 1)

        // Interstitial Ads
        Chartboost.startWithAppId(
            baseContext, getString(R.string.appId),
            getString(R.string.appSignature)
        )
        Chartboost.setLoggingLevel(CBLogging.Level.ALL)
        // An interstitial is cached only when ads are on, matching the check in gameOver.
        if (!noAds) {
            Chartboost.cacheInterstitial("Default")
        }

        // rotation animation
        val rotation = android.view.animation.AnimationUtils.loadAnimation(this, R.anim.rotate)
        binding.rotatingView.startAnimation(rotation)

        // The cast requires playArea's background to be an AnimationDrawable; any other drawable
        // throws here.
        val backgroundAnimation = binding.playArea.background as AnimationDrawable
        backgroundAnimation.setEnterFadeDuration(2000)
        backgroundAnimation.setExitFadeDuration(4000)
        backgroundAnimation.start()
        // The one play-area listener both starts a game when idle and handles in-game taps.
        binding.playArea.setOnClickListener {
            if (!isGameRunning) {
                startCountdown()
            } else {
                alignArrowsForPlay()
            }
        }
        if (!noAds) {
            binding.noAdsButton.visibility = View.VISIBLE
        } else {
            binding.noAdsButton.visibility = View.GONE
        }
        // Returning false lets the click listener below still run after the label change.
        binding.htpbtn.setOnTouchListener { view, event ->
            setButtonLabel(
                binding.htpbtn,
                event,
                getString(R.string.howtoplayselected),
                getString(R.string.howtoplay)
            )
            false
        }
        binding.htpbtn.setOnClickListener {
            // A new dialog is built on each click, and its close button dismisses only that
            // instance.
            val dialog = android.app.Dialog(this@MainActivity, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar)
            val dialogBinding = DialogHowToPlayBinding.inflate(layoutInflater)
            dialog.setContentView(dialogBinding.root)
            dialog.show()
            dialogBinding.titleText.typeface = this@MainActivity.typeface
            dialogBinding.descriptionText.typeface = this@MainActivity.typeface
            dialogBinding.closeButton.typeface = this@MainActivity.typeface
            dialogBinding.closeButton.setOnClickListener {
                dialog.dismiss()
            }
        }
        binding.sharebtn.setOnTouchListener { view, event ->
            setButtonLabel(
                binding.sharebtn, event,
                getString(R.string.shareselected),
                getString(R.string.share)
            )
            false
        }
        // Opens the system chooser for a plain-text share message.
        binding.sharebtn.setOnClickListener {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.type = "text/plain"
            intent.putExtra(
                Intent.EXTRA_TEXT,
                "Check out Linear Smash, an addicting casual game. Download it today at: http://play.google.com/store/apps/details?id=com.norbelix"
            )
            startActivity(Intent.createChooser(intent, "Tell friends:"))
        }
        // Setting isChecked before the change listener is attached keeps this from flipping
        // soundEnabled at startup.
        binding.soundToggle.isChecked = soundEnabled
        binding.soundToggle.setOnTouchListener { view, event ->
            when (event.action) {
                // Labels follow soundEnabled before the click toggles it, so the UP label reflects
                // the old state until the next touch.
                MotionEvent.ACTION_DOWN -> binding.soundToggle.text = getString(if (soundEnabled) R.string.soundonselected else R.string.soundoffselected)
                MotionEvent.ACTION_UP -> binding.soundToggle.text = getString(if (soundEnabled) R.string.soundon else R.string.soundoff)
            }
            false
        }
        // It flips the stored flag rather than reading isChecked; the two stay in step because
        // isChecked starts equal to soundEnabled.
        binding.soundToggle.setOnCheckedChangeListener { _, _ ->
            soundEnabled = !soundEnabled
            prefs.edit().putBoolean("SOUND", soundEnabled).apply()
        }
        binding.noAdsButton.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> binding.noAdsButton.text =
                    getString(R.string.noadsselected)
                MotionEvent.ACTION_UP -> binding.noAdsButton.text =
                    getString(R.string.noads)
            }
            false
        }
        // When ready, it goes straight to the product query; otherwise initBillingClient connects
        // first and then runs the query itself.
        binding.noAdsButton.setOnClickListener {
            if (billingClient.isReady) {
                queryRemoveAdsDetails()
            } else {
                initBillingClient()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops every pending tick and poller on the shared handler before the sound pool is
        // released.
        handler.removeCallbacksAndMessages(null)
        soundPool.release()
        finish()
    }

    override fun onPause() {
        super.onPause()
        // Pauses all active streams; onResume resumes them.
        soundPool.autoPause()
        if (isFinishing) {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        soundPool.autoResume()
    }

    override fun onStop() {
        super.onStop()
        soundPool.autoPause()
        // Clearing the shared handler stops pending ticks and pollers, while callbacks posted on
        // views or on separate Handler instances still run.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onRestart() {
        super.onRestart()
        // onStop dropped the pending round and poller, so a game still running gets a new round.
        if (isGameRunning) {
            handler.postDelayed(tickRunnable, 100)
        }
    }
}
