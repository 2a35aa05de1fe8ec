/*
 * Base for asynchronous query helpers. Subclasses supply the database and a mapper from a
 * ResultSet to rows. The protected helpers pass the SQL and parameters to db and reshape the
 * Future result. insert fails its Future with InsertFailedException when no auto id comes back.
 */
package net.cymerel.grease

import java.sql.ResultSet
import scala.concurrent.{ ExecutionContext, Future }

trait QueriesAsync[A]:
  protected def db: JdbcDatabaseAsync

  protected def mapSelectStar(resultSet: ResultSet): Seq[A]

  protected def selectStar(
    sql: String,
    params: Seq[Any] = Seq.empty[Any]
  )(implicit ctx: ExecutionContext): Future[Seq[A]] =
    db.select[Seq[A]](sql, params)(mapSelectStar)

  protected def selectOne(
    sql: String,
    params: Seq[Any] = Seq.empty[Any]
  )(implicit ctx: ExecutionContext): Future[Option[A]] =
    // All rows are fetched and mapped before the first row is kept, and an empty result gives
    // None.
    selectStar(sql, params).map(_.headOption)

  protected def insert(
    sql: String,
    params: Seq[Any]
  )(implicit ctx: ExecutionContext): Future[Long] =
    db.insertOneWithAutoId(sql, params).map(
      _.getOrElse(throw InsertFailedException(
        "Attempted to insert to DB and return auto id, but no auto ids were found",
        sql,
        params
      ))
    )

  protected def count(
    sql: String,
    params: Seq[Any] = Seq.empty[Any]
  )(implicit ctx: ExecutionContext): Future[Long] =
    db.select(sql, params)(mapExactlyOneLong)

  protected def update(
    sql: String,
    params: Seq[Any]
  ): Future[Int] =
    db.update(sql, params)

  /**
   * Duplicates collapse and order is not kept: originals 1, 2, 2, 3 with 2 received give 1 and 3.
   */
  protected def missingIds[B](ensureAllFound: Boolean, originalIds: Seq[B], receivedIds: Seq[B]): Seq[B] =
    val receivedSet = receivedIds.toSet
    val originalIdsSet = originalIds.toSet
    originalIdsSet.diff(receivedSet).toSeq

  /**
   * Reads the first column of the first row, as a COUNT query returns.
   */
  protected def mapExactlyOneLong(resultSet: ResultSet): Long =
    resultSet.next()
    resultSet.getLong(1)
