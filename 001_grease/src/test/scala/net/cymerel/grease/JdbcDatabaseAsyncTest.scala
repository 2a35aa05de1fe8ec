/*
 * Exercises the Future-returning API against an in-memory H2 database named "async", blocking on
 * each Future for at most ten seconds so JUnit can assert on plain values. AsyncDb supplies the
 * data source and execution contexts. AsyncPeople layers a Person repository over it through
 * QueriesAsync, mapping rows with H2.people from the synchronous test. Each test first creates its
 * own table through `table`, so the tests share one database but never one table. The assertions
 * cover returned counts and ids, connection closing, the commit flag on a caller's connection, and
 * errors arriving as failed Futures.
 */
package net.cymerel.grease

import java.sql.{Connection, ResultSet, SQLException}
import javax.sql.DataSource
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.concurrent.duration.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

object AsyncDb extends JdbcDatabaseAsync:
  val dataSource: DataSource = H2("async")
  def dbCtx: ExecutionContext = ExecutionContext.global
  /**
   * Runs the work as a Future on the inherited privateContext; the first test expects that
   * context's threads to be daemon threads.
   */
  def onPrivateContext[R](work: => R): Future[R] = Future(work)(privateContext)

/**
 * Table names are spliced into the SQL text, while every value goes through a `?` placeholder
 * bound from the parameter Seq.
 */
object AsyncPeople extends QueriesAsync[Person]:
  protected def db: JdbcDatabaseAsync = AsyncDb
  protected def mapSelectStar(resultSet: ResultSet): Seq[Person] = H2.people(resultSet)
  given ExecutionContext = ExecutionContext.global
  def all(table: String) = selectStar(s"SELECT * FROM $table ORDER BY id")
  def byName(table: String, name: String) = selectOne(s"SELECT * FROM $table WHERE name = ?", Seq(name))
  def add(table: String, name: String) = insert(s"INSERT INTO $table(name) VALUES (?)", Seq(name))
  def total(table: String) = count(s"SELECT COUNT(*) FROM $table")
  def rename(table: String, from: String, to: String) = update(s"UPDATE $table SET name = ? WHERE name = ?", Seq(to, from))
  /**
   * The test expects duplicates in `asked` to collapse: asking for 4, 6, 6, 7 and receiving 4, 7
   * yields just Seq(6).
   */
  def missing[B](asked: Seq[B], received: Seq[B]) = missingIds(true, asked, received)

class JdbcDatabaseAsyncTest:
  given ExecutionContext = ExecutionContext.global

  /**
   * Await.result rethrows a failed Future's own exception, which is how assertThrows sees
   * SQLException and the others; it throws TimeoutException after ten seconds.
   */
  def await[R](future: Future[R]): R = Await.result(future, 10.seconds)

  /**
   * The auto-increment id makes the first row of a fresh table get id 1, which the id assertions
   * below rely on; the name is returned so a test can create and name a table in one line.
   */
  def table(name: String): String =
    await(AsyncDb.execute(s"CREATE TABLE $name(id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20))"))
    name

  @Test def futuresDoTheWorkAndCloseTheirConnection(): Unit =
    val t = table("work")
    val insert = s"INSERT INTO $t(name) VALUES (?)"
    // Ids run a=1, b=2, c=3, d=4, e=5. The two-row insertOne reports false yet still stores f and
    // g, so seven rows exist for the update, and `id > 5` matches two rows, making updateOne
    // false.
    assertEquals(Seq(1L, 2L), await(AsyncDb.insertWithAutoId(s"INSERT INTO $t(name) VALUES (?), (?)", Seq("a", "b"))))
    assertEquals(Some(3L), await(AsyncDb.insertOneWithAutoId(insert, Seq("c"))))
    assertEquals(1, await(AsyncDb.insert(insert, Seq("d"))))
    assertTrue(await(AsyncDb.insertOne(insert, Seq("e"))))
    assertFalse(await(AsyncDb.insertOne(s"INSERT INTO $t(name) VALUES (?), (?)", Seq("f", "g"))))
    assertEquals(7, await(AsyncDb.update(s"UPDATE $t SET name = name")))
    assertTrue(await(AsyncDb.updateOne(s"UPDATE $t SET name = ? WHERE name = ?", Seq("z", "a"))))
    assertFalse(await(AsyncDb.updateOne(s"UPDATE $t SET name = ? WHERE id > ?", Seq("y", 5))))
    assertEquals(Seq("c"), await(AsyncDb.select(s"SELECT name FROM $t WHERE id = ?", Seq(3))(H2.names)))
    assertEquals(Seq("d"), await(AsyncDb.selectAsync(s"SELECT name FROM $t WHERE id = ?", Seq(4))(rs => Future(H2.names(rs)))))
    // Captures the connection handed to the block so the test can check, after the Future
    // completes, that it was closed.
    var used: Connection = null
    await(AsyncDb.withConnection { connection => used = connection; Future.successful(()) })
    assertTrue(used.isClosed)
    // A block that throws before returning any Future must still have its connection closed, and
    // the exception must surface through the awaited Future.
    assertThrows(classOf[IllegalStateException], () => await(AsyncDb.withConnection[Unit] { connection => used = connection; throw IllegalStateException("sync") }))
    assertTrue(used.isClosed)
    assertTrue(await(AsyncDb.onPrivateContext(Thread.currentThread.isDaemon)))

  /**
   * With auto-commit off, a false flag leaves the work pending, so the first rollback erases a, b
   * and c. A true flag commits everything pending, so d, e and f survive the second rollback and
   * only g is lost.
   */
  @Test def callersConnectionCommitsOnlyWhenAsked(): Unit =
    val t = table("tx")
    val insert = s"INSERT INTO $t(name) VALUES (?)"
    val names = s"SELECT name FROM $t ORDER BY id"
    await(AsyncDb.withConnection { connection =>
      connection.setAutoCommit(false)
      for
        _ <- AsyncDb.insert(connection, insert, Seq("a"), false)
        _ <- AsyncDb.insertOneWithAutoId(connection, insert, Seq("b"), false)
        // updateOne is given the INSERT text on purpose, since it only checks that exactly one row
        // changed.
        _ <- AsyncDb.updateOne(connection, insert, Seq("c"), false)
        _ <- AsyncDb.select(connection, names, Seq.empty)(H2.names)
        _ = connection.rollback()
        none <- AsyncDb.select(connection, names, Seq.empty)(H2.names)
        _ = assertEquals(Seq.empty, none)
        _ <- AsyncDb.insertOne(connection, insert, Seq("d"), true)
        _ <- AsyncDb.update(connection, insert, Seq("e"), true)
        _ <- AsyncDb.insertWithAutoId(connection, insert, Seq("f"), true)
        _ <- AsyncDb.insert(connection, insert, Seq("g"), false)
        _ <- AsyncDb.selectAsync(connection, names, Seq.empty)(rs => Future.successful(H2.names(rs)))
        _ = connection.rollback()
        kept <- AsyncDb.selectAsync(connection, names, Seq.empty)(rs => Future.successful(H2.names(rs)))
      yield assertEquals(Seq("d", "e", "f"), kept)
    })

  @Test def failuresAreFailedFutures(): Unit =
    assertThrows(classOf[SQLException], () => await(AsyncDb.execute("UPDATE no_such_table SET x = 1")))
    // Object() cannot be bound. The message names variable 1 while the unbindable value is the
    // second one, so the position counts from zero.
    val error = assertThrows(classOf[PreparedStatementValueException], () => await(AsyncDb.update("SELECT ?, ?", Seq(1, Object()))))
    assertTrue(error.getMessage.contains("at variable 1"), error.getMessage)

  /**
   * add returns the generated key, so the first two names get ids 1 and 2. A table with no
   * generated key makes add fail with InsertFailedException.
   */
  @Test def queriesAsyncRepository(): Unit =
    val t = table("repo")
    assertEquals(1L, await(AsyncPeople.add(t, "ann")))
    assertEquals(2L, await(AsyncPeople.add(t, "bob")))
    assertEquals(Seq(Person(1, "ann"), Person(2, "bob")), await(AsyncPeople.all(t)))
    assertEquals(Some(Person(2, "bob")), await(AsyncPeople.byName(t, "bob")))
    assertEquals(1, await(AsyncPeople.rename(t, "bob", "cid")))
    assertEquals(2L, await(AsyncPeople.total(t)))
    assertEquals(Seq(6), AsyncPeople.missing(Seq(4, 6, 6, 7), Seq(4, 7)))
    await(AsyncDb.execute("CREATE TABLE noid(name VARCHAR(20))"))
    assertThrows(classOf[InsertFailedException], () => await(AsyncPeople.add("noid", "ann")))
