/*
 * Negates an Int, so ordering by the result reverses natural order.
 */
package com.evvivio.android.ui.pages.reading

private object NegatedIntKeyOne : (Int) -> Int {
  override fun invoke(value: Int): Int = -value
}
