/*
 * Tests chains of Statements built from Begin and the andThen family, each run by commit against
 * QueryDb as one transaction, with Errors turning exceptions into Lefts. Each statement receives
 * the previous result and returns a directive. Continue carries the value on, StopExecution ends
 * with a Left, and DifferentQuery replaces the rest of the chain. A Left from a step, from a
 * directive or from an exception rolls back everything the chain did.
 */
package net.cymerel.grease.eithert

import java.sql.SQLException
import scala.concurrent.ExecutionContext
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import net.cymerel.grease.eithert.Statements._

object QueryDb extends H2Database("query")

class QueryTest {
  import QueryDb.{failedWith, names, run, table}
  implicit val ctx: ExecutionContext = ExecutionContext.global

  /**
   * Continue(_) passes the generated id to the next step, and Oops("no id") is the Left used if
   * the insert gives no key.
   */
  def add(table: String, name: String) = InsertOneWithAutoId[Long, Oops](s"INSERT INTO $table(name) VALUES (?)", Seq(name), Oops("no id"), Continue(_))
  /**
   * An INSERT run as a plain Update whose result is discarded, for steps that need no id.
   */
  def addUnit(table: String, name: String) = Update[Unit, Oops](s"INSERT INTO $table(name) VALUES (?)", Seq(name), _ => Continue(()))
  def select(table: String) = Select(s"SELECT name FROM $table ORDER BY id", Seq.empty, Names)

  @Test def chainRunsEveryStatementKindInOrderInOneTransaction(): Unit = {
    val t = table("chain")
    // Trace: a and b get ids 1 and 2, "after 2" gets 3, and `id.get` unwraps the Option so "after
    // 3" gets 4. Deleting ids below 4 removes 3 rows, and row 4 is renamed "deleted 3", so the
    // final select sees just that name.
    val chain = Begin(InsertWithAutoId[Seq[Long], Oops](s"INSERT INTO $t(name) VALUES (?), (?)", Seq("a", "b"), Continue(_)))
      .andThen(ids => InsertOneWithAutoIdSafe[Option[Long], Oops](s"INSERT INTO $t(name) VALUES (?)", Seq(s"after ${ids.last}"), Continue(_)))
      .andThen(id => add(t, s"after ${id.get}"))
      .andThen(id => Update[Int, Oops](s"DELETE FROM $t WHERE id < ?", Seq(id), Continue(_)))
      .andThenEither(deleted => Right(Update[Int, Oops](s"UPDATE $t SET name = ? WHERE id = ?", Seq(s"deleted $deleted", 4), Continue(_))))
      .andThen(_ => select(t))
    assertEquals(Right(Seq("deleted 3")), run(chain.commit(QueryDb, Errors)))
    assertEquals(Seq("deleted 3"), names(t))
  }

  @Test def failuresMidChainRollBackAndOnErrorDecides(): Unit = {
    val t = table("failing")
    // All three failing chains roll back, so a, b, c and d are gone. Their ids stay used, though,
    // so x gets id 5.
    failedWith(classOf[SQLException], run(Begin(add(t, "a")).andThen(_ => Update[Int, Oops]("DELETE FROM nowhere", Seq.empty, Continue(_))).commit(QueryDb, Errors)))
    val stop = Begin(add(t, "b")).andThen(_ => Update[Int, Oops](s"INSERT INTO $t(name) VALUES (?)", Seq("c"), _ => StopExecution(Oops("stop"))))
    assertEquals(Left(Oops("stop")), run(stop.commit(QueryDb, Errors)))
    assertEquals(Left(Oops("no")), run(Begin(add(t, "d")).andThenEither(_ => Left(Oops("no"))).commit(QueryDb, Errors)))
    assertEquals(Seq.empty, names(t))
    // The fourth argument handles the statement's failure: inserting an id that already exists
    // fails, and Continue(-1) lets the chain carry on. That is why x and "recovered -1" are kept.
    val duplicate = (id: Long) => Update[Int, Oops](s"INSERT INTO $t(id, name) VALUES (?, ?)", Seq(id, "dup"), Continue(_), _ => Continue(-1))
    val recovered = Begin(add(t, "x")).andThen(duplicate).andThen(n => addUnit(t, s"recovered $n"))
    assertEquals(Right(()), run(recovered.commit(QueryDb, Errors)))
    val duplicateWithId = (id: Long) => InsertOneWithAutoId[Long, Oops](s"INSERT INTO $t(id, name) VALUES (?, ?)", Seq(id, "dup"), Oops("no id"), Continue(_), _ => Continue(-2L))
    assertEquals(Right(()), run(Begin(add(t, "y")).andThen(duplicateWithId).andThen(n => addUnit(t, s"recovered $n")).commit(QueryDb, Errors)))
    // The result handler returns DifferentQuery, so the chain's result is the select's rows,
    // including the just-inserted e.
    val different = Begin(Update[Seq[String], Oops](s"INSERT INTO $t(name) VALUES (?)", Seq("e"), _ => DifferentQuery(Begin(select(t)))))
    assertEquals(Right(Seq("x", "recovered -1", "y", "recovered -2", "e")), run(different.commit(QueryDb, Errors)))
  }

  @Test def combinatorsGiveTheirResults(): Unit = {
    val t = table("combined")
    // Id trace: a=1, b=2, c=3. The two updates match `id > 2` (1 row) and `id > 0` (3 rows). Then
    // d=4 and e=5, with only e's id in the list. The failed f still uses id 6, so g=7.
    assertEquals(Right(Seq(1L, 2L)), run(Begin(Seq(add(t, "a"), add(t, "b"))).commit(QueryDb, Errors)))
    val all = Begin(add(t, "c")).andThenAll(id => Seq(1, 3).map(n => Update[Int, Oops](s"UPDATE $t SET name = name WHERE id > ?", Seq(id - n), Continue(_))))
    assertEquals(Right(Seq(1, 3)), run(all.commit(QueryDb, Errors)))
    assertEquals(Right(Seq(5L)), run(Begin(add(t, "d")).andThenAllEither(_ => Right(Seq(add(t, "e")))).commit(QueryDb, Errors)))
    assertEquals(Left(Oops("no")), run(Begin(add(t, "f")).andThenAllEither[Long](_ => Left(Oops("no"))).commit(QueryDb, Errors)))
    // The returned value, not the statements' results, becomes the chain's result. The ids 8 to 12
    // go to h, i, j, k and the rolled-back l.
    val returning = Begin(add(t, "g")).andThenAllReturning(id => (s"kept $id", Seq(addUnit(t, "h"), addUnit(t, "i"))))
    assertEquals(Right("kept 7"), run(returning.commit(QueryDb, Errors)))
    assertEquals(Right("j"), run(Begin(add(t, "j")).andThenAllReturningEither(_ => Right(("j", Seq(addUnit(t, "k"))))).commit(QueryDb, Errors)))
    assertEquals(Left(Oops("no")), run(Begin(add(t, "l")).andThenAllReturningEither[String](_ => Left(Oops("no"))).commit(QueryDb, Errors)))
    assertEquals(Seq("a", "b", "c", "d", "e", "g", "h", "i", "j", "k"), names(t))
    // m makes 11 rows, n gets id 14 as the 12th row, and o makes 13 rows.
    assertEquals(Right(11), run(Begin(add(t, "m")).andThenQuery(_ => Begin(select(t))).map(_.size).commit(QueryDb, Errors)))
    val both = for { id <- Begin(add(t, "n")); seen <- Begin(select(t)) } yield (id, seen.last)
    assertEquals(Right((14L, "n")), run(both.commit(QueryDb, Errors)))
    assertEquals(Right(13), run(Begin(add(t, "o")).andThenEitherQuery(_ => Right(Begin(select(t)))).map(_.size).commit(QueryDb, Errors)))
    assertEquals(Left(Oops("no")), run(Begin(add(t, "p")).andThenEitherQuery[Int](_ => Left(Oops("no"))).commit(QueryDb, Errors)))
  }
}
