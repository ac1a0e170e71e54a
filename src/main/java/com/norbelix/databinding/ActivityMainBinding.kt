/*
 * Inflates the main screen layout once and looks up every view the game touches while the binding
 * is built, so each field is filled and non-null before inflate returns. Callers reach the views
 * only through these fields and set root as their content themselves.
 */
package com.norbelix.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ToggleButton
import com.norbelix.R

/** View binding for res/layout/activity_main.xml, as view binding generates it: one field for each view that is used. */
class ActivityMainBinding private constructor(val root: RelativeLayout) {
    /**
     * The !! makes a missing id fail with NullPointerException while the binding is built, not
     * later when the view is first used.
     */
    val playArea: View = root.findViewById(R.id.playArea)!!
    val leftLayout: RelativeLayout = root.findViewById(R.id.leftLayout)!!
    val rightLayout: RelativeLayout = root.findViewById(R.id.rightLayout)!!
    val box: TextView = root.findViewById(R.id.box)!!
    val scoreText: TextView = root.findViewById(R.id.scoreText)!!
    val directionIndicator: TextView = root.findViewById(R.id.directionIndicator)!!
    val messageText: TextView = root.findViewById(R.id.messageText)!!
    val missIndicator: TextView = root.findViewById(R.id.missIndicator)!!
    val bestScoreText: TextView = root.findViewById(R.id.bestScoreText)!!
    val lastScoreText: TextView = root.findViewById(R.id.lastScoreText)!!
    val menuView: ImageView = root.findViewById(R.id.menuView)!!
    val rotatingView: ImageView = root.findViewById(R.id.rotatingView)!!
    val noAdsButton: Button = root.findViewById(R.id.noAdsButton)!!
    val sharebtn: Button = root.findViewById(R.id.sharebtn)!!
    val htpbtn: Button = root.findViewById(R.id.htpbtn)!!
    val soundToggle: ToggleButton = root.findViewById(R.id.soundToggle)!!

    companion object {
        /**
         * The parent is null and attachToRoot is false, so the root comes back unattached; the
         * cast throws ClassCastException if the layout's root is not a RelativeLayout.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as RelativeLayout)
    }
}
