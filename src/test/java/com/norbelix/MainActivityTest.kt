/*
 * Drives MainActivity under Robolectric with the choreographer paused and main-looper time moved
 * only by idle in 10 ms steps, so countdowns, falling arrows and end-of-game delays land at the
 * same points on every run. Each test calls launch() first, because the activity getter and the
 * view helpers read the controller it sets.
 */
package com.norbelix

import android.content.Context
import android.content.Intent
import android.media.SoundPool
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The preferences file named MainActivity, where the tests check the game's HIGH, SOUND and NO
     * keys; commit() stores a value before launch reads it.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        ShadowChoreographer.setPaused(true) // animation frames wait for the test's clock
        // owned lives in a companion object, so a purchase that one test adds could otherwise
        // carry into the next test.
        BillingClient.owned.clear()
    }

    private fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(100) // the first frame attaches the window
        return activity
    }

    /** Lets ms pass in steps of 10 ms, so that each task runs at its own time, as on a device. */
    private fun idle(ms: Long) = repeat((ms / 10).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }
    private fun view(id: Int): View = activity.findViewById(id)!!
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun tap() = view(R.id.playArea).performClick()

    /** Taps the play area to start, then waits for the first round's arrows. */
    private fun startRound() {
        tap()
        idle(3500)
    }

    /** Waits until the falling arrow has entered the box, then taps. */
    private fun tapInBox() {
        val arrows = view(R.id.leftLayout) as RelativeLayout
        // The newest arrow is leftLayout's last child. This loop polls in 10 ms steps until that
        // arrow's top reaches the box's top, and it needs at least one arrow to be present.
        while (arrows.getChildAt(arrows.childCount - 1).y < view(R.id.box).y) idle(10)
        tap()
        idle(200)
    }

    @Test
    fun launchShowsMenuWithBestScore() {
        prefs.edit().putInt("HIGH", 7).commit()
        launch()
        assertEquals("BEST 7", text(R.id.bestScoreText))
        assertEquals("TAP TO START", text(R.id.messageText))
        for (id in listOf(R.id.menuView, R.id.noAdsButton, R.id.sharebtn, R.id.htpbtn, R.id.soundToggle)) assertEquals(View.VISIBLE, view(id).visibility)
        for (id in listOf(R.id.box, R.id.scoreText, R.id.directionIndicator, R.id.missIndicator)) assertNotEquals(View.VISIBLE, view(id).visibility)
    }

    @Test
    fun tapCountsDownThenStartsRound() {
        launch()
        tap()
        // The countdown steps once a second: it shows 3 at the tap and 2 after 1000 ms. By 3500 ms
        // the box is showing and one arrow is in leftLayout.
        assertEquals("3", text(R.id.messageText))
        idle(1000)
        assertEquals("2", text(R.id.messageText))
        idle(2500)
        assertEquals(View.VISIBLE, view(R.id.box).visibility)
        assertEquals(1, (view(R.id.leftLayout) as RelativeLayout).childCount)
        assertTrue(view(R.id.playArea).isEnabled)
    }

    @Test
    fun leavingDuringCountdownStillStartsRoundOnReturn() {
        launch()
        tap()
        idle(1000)
        // Leaving 1 s into the countdown and staying away for 3 s spans the moment the countdown
        // would end; after restart the round must still begin, with a hit scoring 1.
        controller.pause().stop()
        idle(3000)
        controller.restart().resume()
        idle(200)
        assertEquals(1, (view(R.id.leftLayout) as RelativeLayout).childCount)
        tapInBox()
        assertEquals("1", text(R.id.scoreText))
    }

    @Test
    fun tapWithArrowsInBoxScores() {
        launch()
        startRound()
        tapInBox()
        assertEquals("1", text(R.id.scoreText))
    }

    @Test
    fun tapOutsideBoxEndsGameAndStoresBeatenHighScore() {
        launch()
        startRound()
        tapInBox()
        // This second tap comes with no arrow in the box, so it ends the game at score 1.
        tap()
        idle(100)
        assertEquals("GAME OVER", text(R.id.messageText))
        assertEquals("○═○═○", text(R.id.missIndicator))
        // Timeline from game over: by 1100 ms HIGH holds 1 and NEW HIGH SCORE is shown; by 2600 ms
        // TAP TO RETRY and the menu are back.
        idle(1000)
        assertEquals(1, prefs.getInt("HIGH", 0))
        assertEquals("NEW HIGH SCORE!", text(R.id.messageText))
        assertEquals("LAST 1", text(R.id.lastScoreText))
        idle(1500)
        assertEquals("TAP TO RETRY", text(R.id.messageText))
        assertEquals(View.VISIBLE, view(R.id.menuView).visibility)
        tap()
        assertEquals("3", text(R.id.messageText))
    }

    @Test
    fun scoreBelowHighScoreLeavesItAlone() {
        prefs.edit().putInt("HIGH", 5).commit()
        launch()
        startRound()
        // This tap comes with no arrow in the box, so it ends the game at 0. That is below the
        // stored 5, so HIGH stays 5, and 2600 ms later TAP TO RETRY shows.
        tap()
        idle(2600)
        assertEquals(5, prefs.getInt("HIGH", 0))
        assertEquals("BEST 5", text(R.id.bestScoreText))
        assertEquals("TAP TO RETRY", text(R.id.messageText))
    }

    @Test
    fun boxTypes() {
        launch()
        tap()
        // The type is set during the countdown, before any arrow, so the first hit meets a type-1
        // box and ends the game.
        activity.gameBox.setType(1)
        idle(3500)
        tapInBox()
        assertEquals("GAME OVER", text(R.id.messageText))

        idle(2500)
        startRound()
        idle(7000) // the first arrow passes unhit: a miss
        assertEquals("●═○═○", text(R.id.missIndicator))
        // With one miss counted, a hit on a type-2 box scores 2 and takes the miss back: the score
        // goes from 0 to 2 and the misses from 1 to 0.
        activity.gameBox.setType(2)
        tapInBox()
        assertEquals("2", text(R.id.scoreText))
        assertEquals("○═○═○", text(R.id.missIndicator))
    }

    @Test
    fun threeMissesEndGame() {
        launch()
        startRound()
        idle(15000)
        assertEquals("●═●═●", text(R.id.missIndicator))
        assertEquals("GAME OVER", text(R.id.messageText))
    }

    @Test
    fun tapAsThirdArrowLeavesEndsGameOnce() {
        launch()
        startRound()
        while (text(R.id.missIndicator) != "●═●═○") idle(10)
        idle(200)
        val arrows = view(R.id.leftLayout) as RelativeLayout
        // This waits until the third arrow, child 2, is over 100 px below the screen. The assert
        // below shows its miss is not yet counted, so the tap falls between the arrow leaving and
        // the poll that counts it.
        while (arrows.getChildAt(2).y < activity.screenHeight + 100) idle(10)
        assertEquals("●═●═○", text(R.id.missIndicator)) // the poll has not seen it leave yet
        tap()
        idle(100)
        assertEquals("GAME OVER", text(R.id.messageText))
        // soundPool is private, so reflection reads it. One playback of R.raw.miss means the game
        // end ran once, not once for the tap and again for the poll.
        val sounds = MainActivity::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(activity)
        assertEquals(1, shadowOf(sounds as SoundPool).getResourcePlaybacks(R.raw.miss).size)
    }

    @Test
    fun howToPlayOpensAndCloses() {
        launch()
        view(R.id.htpbtn).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertEquals("> HOW TO PLAY <", text(R.id.htpbtn))
        view(R.id.htpbtn).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.closeButton)!!.performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun shareStartsChooser() {
        launch()
        view(R.id.sharebtn).performClick()
        // nextStartedActivity gives the first started intent not yet taken: here the chooser,
        // which wraps ACTION_SEND as EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Check out"))
    }

    @Test
    fun soundToggleFlipsAndStores() {
        launch()
        // One click from the default state gives SOUND OFF; the true default passed to getBoolean
        // shows that SOUND was actually written as false.
        view(R.id.soundToggle).performClick()
        assertEquals("SOUND OFF", text(R.id.soundToggle))
        assertFalse(prefs.getBoolean("SOUND", true))
    }

    @Test
    fun backFinishes() {
        launch().onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun removeAdsUnpaidThenPaid() {
        ShadowChoreographer.setPaused(false) // recreate() waits for the new window's first frame without a clock step
        launch()
        // owned is empty, so the billing flow answers USER_CANCELED: the activity shows a toast
        // and writes no NO key.
        view(R.id.noAdsButton).performClick()
        assertEquals("Purchase Canceled", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.contains("NO"))

        // An unacknowledged purchase comes back OK; the activity must then acknowledge it, store
        // NO and hide the button.
        val purchase = Purchase("com.norbelix.removeads", Purchase.PurchaseState.PURCHASED, "token")
        BillingClient.owned.add(purchase)
        view(R.id.noAdsButton).performClick()
        idle(100)
        assertTrue(purchase.isAcknowledged)
        assertTrue(prefs.getBoolean("NO", false))
        assertEquals(View.GONE, view(R.id.noAdsButton).visibility)
    }

    @Test
    fun billingBranches() {
        launch()
        BillingClient.owned.add(Purchase("com.norbelix.removeads", Purchase.PurchaseState.PENDING, "pending"))
        view(R.id.noAdsButton).performClick()
        assertEquals("Purchase is Pending. Please complete Transaction", ShadowToast.getTextOfLatestToast())

        // owned[0] is replaced in place. An unknown state, with NO preset to true and the button
        // hidden, must clear NO and show the button.
        BillingClient.owned[0] = Purchase("com.norbelix.removeads", Purchase.PurchaseState.UNSPECIFIED_STATE, "unknown")
        prefs.edit().putBoolean("NO", true).commit()
        view(R.id.noAdsButton).visibility = View.GONE
        view(R.id.noAdsButton).performClick()
        assertFalse(prefs.getBoolean("NO", true))
        assertEquals(View.VISIBLE, view(R.id.noAdsButton).visibility)

        // An already acknowledged purchase makes the flow report ITEM_ALREADY_OWNED, which the
        // activity treats as bought.
        BillingClient.owned[0] = Purchase("com.norbelix.removeads", Purchase.PurchaseState.PURCHASED, "owned", isAcknowledged = true)
        view(R.id.noAdsButton).performClick()
        assertEquals("Item Purchased", ShadowToast.getTextOfLatestToast())
        assertTrue(prefs.getBoolean("NO", false))
        assertEquals(View.GONE, view(R.id.noAdsButton).visibility)
    }
}
