/*
 * Builds parenthesized, comma-separated groups of question-mark placeholders from given counts.
 */
package net.cymerel.grease.eithert

object Qmarks {
  /**
   * apply(3) gives "(?,?,?)"; groupList(2, 2) gives "(?,?),(?,?)".
   */
  def apply(count: Int): String = List.fill(count)("?").mkString("(", ",", ")")
  /**
   * Zero groups yields an empty string rather than "()".
   */
  def groupList(numGroups: Int, groupSize: Int) = List.fill(numGroups)(apply(groupSize)).mkString(",")
}
