/*
 * Inflates the how-to-play layout unattached and looks up its title, description and close button
 * during construction; a missing id throws through !!, and a root other than LinearLayout fails
 * the cast in inflate.
 */
package com.norbelix.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.norbelix.R

/** View binding for res/layout/dialog_how_to_play.xml, as view binding generates it. */
class DialogHowToPlayBinding private constructor(val root: LinearLayout) {
    val titleText: TextView = root.findViewById(R.id.titleText)!!
    val descriptionText: TextView = root.findViewById(R.id.descriptionText)!!
    val closeButton: Button = root.findViewById(R.id.closeButton)!!

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): DialogHowToPlayBinding =
            DialogHowToPlayBinding(inflater.inflate(R.layout.dialog_how_to_play, null, false) as LinearLayout)
    }
}
