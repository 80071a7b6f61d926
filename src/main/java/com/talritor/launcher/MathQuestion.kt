/*
 * Pairs a question's displayed text with its expected integer answer.
 */
package com.talritor.launcher

data class MathQuestion(val text: String, val answer: Int)
