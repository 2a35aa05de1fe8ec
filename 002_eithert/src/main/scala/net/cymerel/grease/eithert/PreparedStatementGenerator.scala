package net.cymerel.grease.eithert

import java.io.InputStream
import java.sql.PreparedStatement
import java.sql.Timestamp
import java.time.Instant

import cats.implicits._

case class PreparedStatementValueException(message: String, t: Throwable)
  extends Exception(message, t) {}

trait PreparedStatementGenerator[ErrorClass] {
  def autoPrepare(statement: PreparedStatement, sql: String, data: Seq[Any],
                  errorProducer: ErrorProducer[ErrorClass]): Either[ErrorClass, Unit] = {
    // Stops setting values after the first Left; later entries are passed through unchanged, so
    // only the first error is reported.
    data.zipWithIndex.foldLeft[Either[ErrorClass, Unit]](Right(())) { (either, data) =>
      val (value, index0) = data
      either match {
        case Right(_) =>
          try {
            // zipWithIndex counts from zero, while JDBC parameter indexes count from one.
            prepareAny(index0 + 1, value, sql, statement, errorProducer)
          } catch {
            case t: Throwable => Left(
              errorProducer.onException(
                PreparedStatementValueException(s"Exception while preparing query at variable $index0 with value ${if (value == null) "null" else value.getClass.getName} $value in query $sql: " +
                  s"${t.getClass.getName} ${t.getMessage}", t)
              )
            )
          }
        case Left(error) => Left(error)
      }
    }
  }

  /**
    * Sets a value on the prepared statement, using instance checks to pick the matching
    * set<type> method. Options are unwrapped; None and null are set as null.
    * @param index One-based index value from the auto-incrementer to pass to set<type> methods
    * @param any The value to cast for insertion into the prepared statement
    * @return Right on success, Left with the produced error for unsupported datatypes
    */
  def prepareAny(index: Int, any: Any, sql: String, stmt: PreparedStatement,
                 errorProducer: ErrorProducer[ErrorClass]): Either[ErrorClass, Unit] = {
    any match {
      case string: String =>
        stmt.setString(index, string)
        Right(())
      case int: Int =>
        stmt.setInt(index, int)
        Right(())
      case long: Long =>
        stmt.setLong(index, long)
        Right(())
      case float: Float =>
        stmt.setFloat(index, float)
        Right(())
      case double: Double =>
        stmt.setDouble(index, double)
        Right(())
      case boolean: Boolean =>
        stmt.setBoolean(index, boolean)
        Right(())
      // A value outside the Long range throws rather than being cut to its low 64 bits, and
      // autoPrepare turns that into a Left.
      case bigInt: BigInt =>
        stmt.setLong(index, bigInt.bigInteger.longValueExact)
        Right(())
      case bigDecimal: BigDecimal =>
        stmt.setBigDecimal(index, bigDecimal.bigDecimal)
        Right(())
      case inputStream: InputStream =>
        stmt.setBinaryStream(index, inputStream)
        Right(())
      case instant: Instant =>
        stmt.setTimestamp(index, Timestamp.from(instant))
        Right(())
      // Unwraps with the same index, so nested options such as Some(Some(1)) reach the inner
      // value.
      case option: Some[_] =>
        prepareAny(index, option.get, sql, stmt, errorProducer)
      // None and null both bind a SQL NULL through setString.
      case None =>
        stmt.setString(index, null)
        Right(())
      case null =>
        stmt.setString(index, null)
        Right(())
      // index - 1 reports the zero-based position, matching the numbering in the autoPrepare
      // exception message.
      case _ =>
        Left(
          errorProducer.onException(
            PreparedStatementMappingException(s"Unsupported datatype ${any.getClass.getName} at index ${index - 1} for query $sql")
          )
        )
    }
  }
}
