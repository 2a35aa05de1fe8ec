/*
 * Bitmask holds flags as bits of a BigInt, with each flag's index choosing its bit; enable and
 * disable return a new Subclass that the instantiator builds from the changed value.
 */
package net.cymerel.grease

abstract class Bitmask[Flag <: BitmaskFlag,
                       Subclass <: Bitmask[Flag, Subclass]]
  (
    val value: BigInt,
    instantiator: (BigInt => Subclass)
  ) {

  def isSet(flag: Flag): Boolean =
    value.testBit(flag.index)

  def enable(flag: Flag): Subclass =
    instantiator(value.setBit(flag.index))

  def disable(flag: Flag): Subclass =
    instantiator(value.clearBit(flag.index))

  def set(flag: Flag, enabled: Boolean) =
    enabled match {
      case true  => enable(flag)
      case false => disable(flag)
    }

}

trait BitmaskFlag {

  val index: Int

  /**
   * Index 3 gives 8, the amount that bit adds to value.
   */
  def power: BigInt =
    BigInt(2).pow(index)
}
