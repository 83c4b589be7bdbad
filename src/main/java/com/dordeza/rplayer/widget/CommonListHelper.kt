/*
 * Holds one placeholder drawable tinted gray_2, built lazily on first access and shared by every
 * cell that shows it.
 */
package com.dordeza.rplayer.widget

import android.graphics.drawable.Drawable
import com.dordeza.rplayer.R
import com.dordeza.rplayer.utils.resColor
import com.dordeza.rplayer.utils.resTintDrawable

internal val placeholderDrawable: Drawable by lazy { resTintDrawable(R.drawable.placeholder, resColor(R.color.gray_2)) }
