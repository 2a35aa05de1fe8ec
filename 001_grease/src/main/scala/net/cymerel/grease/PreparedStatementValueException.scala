/*
 * Exception that keeps a message and the cause of a failed parameter binding.
 */
package net.cymerel.grease

case class PreparedStatementValueException(
  message: String,
  t: Throwable
) extends Exception(message, t)
