/*
 * Sealed exception family; a rollback failure keeps the original error and uses the rollback
 * exception as its cause.
 */
package net.cymerel.grease.eithert

/**
 * None becomes a null cause, which Exception accepts as meaning no cause.
 */
sealed abstract class GreaseException(message: String, causedBy: Option[Throwable] = None) extends Exception(message, causedBy.orNull)

final case class PreparedStatementMappingException(message: String) extends GreaseException(message)

final case class RollbackFailureException[ErrorClass](message: String, error: ErrorClass, rollbackException: Throwable)
  extends GreaseException(message, Some(rollbackException))
