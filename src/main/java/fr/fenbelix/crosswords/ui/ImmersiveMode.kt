/*
 * Contract for screens that switch themselves into immersive full-screen mode.
 */
package fr.fenbelix.crosswords.ui

interface ImmersiveMode {

    fun enableImmersiveMode()
}
