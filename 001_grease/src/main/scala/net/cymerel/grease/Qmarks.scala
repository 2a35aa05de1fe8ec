/*
 * Builds SQL placeholder groups: apply(3) gives "(?,?,?)", and groupList(2, 2) gives
 * "(?,?),(?,?)".
 */
package net.cymerel.grease

object Qmarks:

  def apply(count: Int): String =
    List.fill(count)("?").mkString("(", ",", ")")

  def groupList(numGroups: Int, groupSize: Int): String =
    List.fill(numGroups)(apply(groupSize)).mkString(",")
