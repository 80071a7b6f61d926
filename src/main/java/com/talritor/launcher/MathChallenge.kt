/*
 * Builds random arithmetic quiz questions, each from random operands and one of three formula
 * shapes, keeping the shown text and the computed answer together.
 */
package com.talritor.launcher

object MathChallenge {
    fun create(count: Int = 1): List<MathQuestion> = List(count) {
        val a = (2..9).random(); val b = (2..9).random(); val c = (2..6).random()
        when ((0..2).random()) {
            0 -> MathQuestion("($a + $b) × $c", (a + b) * c)
            1 -> MathQuestion("($a × $b) − $c", a * b - c)
            else -> MathQuestion("($a + $b) + ($c × 2)", a + b + c * 2)
        }
    }
}
