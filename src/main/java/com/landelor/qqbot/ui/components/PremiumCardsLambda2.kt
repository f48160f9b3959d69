/*
 * Holds the arguments for a PremiumCards call so the call can be passed as a (Composer, Int) ->
 * Unit value. invoke forwards the stored arguments together with the given Composer and Int.
 */
package com.landelor.qqbot.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class PremiumCardsLambda2(val onClick: () -> Unit, val enabled: Boolean, val modifier: Modifier, val title: String, val subtitle: String, val count: Int, val index: Int):
    (Composer, Int) -> Unit {
   override fun invoke(p1: Composer, p2: Int) {
      PremiumCards(onClick,enabled,modifier,title,subtitle,count,index,p1,p2)
   }
}
