package org.amnezia.awg.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/** The root of a tunnel row. */
class MultiselectableRelativeLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : RelativeLayout(context, attrs)
