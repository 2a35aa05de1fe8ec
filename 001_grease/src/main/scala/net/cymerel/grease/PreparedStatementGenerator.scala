/*
 * Binds a sequence of Scala values to the positional parameters of a JDBC PreparedStatement.
 * autoPrepare walks the values with their zero-based positions and hands each one to prepareAny at
 * position plus one, since JDBC parameters start at 1. Any failure is rethrown as
 * PreparedStatementValueException, which names the position, the value's class and the SQL.
 * prepareAny picks a setter by the value's runtime type.
 */
package net.cymerel.grease

import java.io.InputStream
import java.sql.PreparedStatement
import java.sql.Timestamp
import java.time.Instant

trait PreparedStatementGenerator:
  def autoPrepare(statement: PreparedStatement, sql: String, data: Seq[Any]): Unit =
    data.zipWithIndex.foreach {
      case (o, index0) =>
        try
          prepareAny(index0 + 1, o, statement)
        catch {
          case t: Throwable =>
            // The message reports the zero-based index0, so the third value shows as variable 2
            // even though it is bound to parameter 3.
            throw PreparedStatementValueException(
              s"Exception while preparing query at variable $index0 with value ${if o == null then "null" else o.getClass.getName} $o in query $sql: ${t.getClass.getName} ${t.getMessage}",
              t
            )
        }
    }

  def prepareAny(index: Int, any: Any, stmt: PreparedStatement): Unit =
    any match
      case s: String => stmt.setString(index, s)
      case i: Int => stmt.setInt(index, i)
      case l: Long => stmt.setLong(index, l)
      case f: Float => stmt.setFloat(index, f)
      case d: Double => stmt.setDouble(index, d)
      case b: Boolean => stmt.setBoolean(index, b)
      // A value outside the Long range throws rather than being cut to its low 64 bits.
      case b: BigInt => stmt.setLong(index, b.bigInteger.longValueExact)
      case b: BigDecimal => stmt.setBigDecimal(index, b.bigDecimal)
      case b: Bitmask[?, ?] => stmt.setLong(index, b.value.longValue)
      case b: BitmaskFlag => stmt.setLong(index, b.power.longValue)
      // java.io
      case is: InputStream => stmt.setBinaryStream(index, is)
      // java.time
      case t: Instant => stmt.setTimestamp(index, Timestamp.from(t))
      // special handlers
      case some: Some[?] => prepareAny(index, some.get, stmt)
      // None and null are both bound through setString with null.
      case None => stmt.setString(index, null)
      case null => stmt.setString(index, null)
      // Reporting index - 1 matches the zero-based numbering in autoPrepare, which wraps this
      // exception.
      case _ => throw new Exception(s"Unsupported datatype ${any.getClass.getName} at index ${index - 1}")
