/*
 * Tests the EitherT-based JdbcDatabase against an in-memory H2 database named "eithert", where
 * every call yields a Future of an Either instead of throwing. Errors turns each caught exception
 * into an Oops that keeps the exception as its cause. Names maps rows and always succeeds.
 * H2Database records every SQL text passing through queryFilter and supplies run, table, names and
 * failedWith, which QueryTest and TransactionTest also use on their own instances. failedWith
 * checks the class of the cause, not the message.
 */
package net.cymerel.grease.eithert

import java.sql.{ResultSet, SQLException}
import javax.sql.DataSource
import scala.collection.mutable.ListBuffer
import scala.concurrent.{Await, ExecutionContext}
import scala.concurrent.duration._
import cats.data.EitherT
import org.h2.jdbcx.JdbcDataSource
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * Because the cause defaults to null, an Oops built without one equals another Oops with the same
 * message, so tests can compare whole Left values.
 */
case class Oops(message: String, cause: Throwable = null)

object Errors extends ErrorProducer[Oops] {
  /**
   * The message is only the exception's simple class name; the exception itself is kept as the
   * cause for failedWith to inspect.
   */
  def onException(exception: Throwable): Oops = Oops(exception.getClass.getSimpleName, exception)
}

object Names extends Mapper[Oops, Seq[String]] {
  def mapResult(resultSet: ResultSet): Either[Oops, Seq[String]] = {
    val names = ListBuffer[String]()
    while (resultSet.next()) names += resultSet.getString("name")
    Right(names.result())
  }
}

object H2Database {
  def source(name: String): DataSource = {
    val source = new JdbcDataSource()
    source.setURL(s"jdbc:h2:mem:$name;DB_CLOSE_DELAY=-1")
    source
  }
}

class H2Database(name: String) extends JdbcDatabase[Oops] {
  /**
   * A mutable log on a shared object, so it grows across every test that uses the same instance.
   */
  val filtered = ListBuffer[String]()
  /**
   * Builds a fresh JdbcDataSource on each call; they all point at the same named database, which
   * DB_CLOSE_DELAY keeps alive.
   */
  protected def dataSource: DataSource = H2Database.source(name)
  protected def dbCtx: ExecutionContext = ExecutionContext.global
  /**
   * Records the SQL and hands it back unchanged, so the test can check which statements went
   * through the filter.
   */
  override protected def queryFilter(sql: String): String = {
    filtered += sql
    sql
  }

  def run[R](result: EitherT[scala.concurrent.Future, Oops, R]): Either[Oops, R] = Await.result(result.value, 10.seconds)

  def table(name: String): String = {
    assertEquals(Right(()), run(execute(s"CREATE TABLE $name(id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20))", Seq.empty, Errors)))
    name
  }

  /**
   * toOption.get throws if the select gave a Left, which fails the calling test at once.
   */
  def names(table: String): Seq[String] = run(select(s"SELECT name FROM $table ORDER BY id", Seq.empty, Errors, Names)(ExecutionContext.global)).toOption.get

  def failedWith(kind: Class[_], result: Either[Oops, Any]): Unit =
    assertTrue(result.left.exists(error => kind.isInstance(error.cause)), result.toString)
}

object EitherDb extends H2Database("eithert")

class JdbcDatabaseTest {
  import EitherDb._
  implicit val ctx: ExecutionContext = ExecutionContext.global

  @Test def callsGiveEithers(): Unit = {
    val t = table("calls")
    val insertSql = s"INSERT INTO $t(name) VALUES (?)"
    // Id trace: a=1 and b=2 from the first insert, c=3 and d=4 from the second, then e=5 and f=6.
    // The Safe variant wraps the id in an Option, while insertOneWithAutoId unwraps it and would
    // return the given Oops if no id came back.
    assertEquals(Right(2), run(insert(s"INSERT INTO $t(name) VALUES (?), (?)", Seq("a", "b"), Errors)))
    assertEquals(Right(Seq(3L, 4L)), run(insertWithAutoId(s"INSERT INTO $t(name) VALUES (?), (?)", Seq("c", "d"), Errors)))
    assertEquals(Right(Some(5L)), run(insertOneWithAutoIdSafe(insertSql, Seq("e"), Errors)))
    assertEquals(Right(6L), run(insertOneWithAutoId(insertSql, Seq("f"), Errors, Oops("no id"))))
    assertEquals(Right(1), run(update(s"UPDATE $t SET name = ? WHERE id = ?", Seq("z", 1), Errors)))
    assertEquals(Right(Seq("b")), run(select(s"SELECT name FROM $t WHERE id = ?", Seq(2L), Errors, Names)))
    assertEquals(Seq("z", "b", "c", "d", "e", "f"), names(t))
    assertTrue(filtered.contains(insertSql))
  }

  @Test def exceptionsAndMapperErrorsBecomeLefts(): Unit = {
    val t = table("errors")
    val insertSql = s"INSERT INTO $t(id, name) VALUES (?, ?)"
    assertEquals(Right(1), run(insert(insertSql, Seq(1, "a"), Errors)))
    // Reusing id 1 breaks the primary key. A BigInt of 2^64 + 2 does not fit the column's range
    // and fails while binding. A plain Object gives a mapping exception here, not a value
    // exception.
    failedWith(classOf[SQLException], run(insert(insertSql, Seq(1, "b"), Errors)))
    failedWith(classOf[PreparedStatementValueException], run(insert(insertSql, Seq(BigInt(2).pow(64) + 2, "b"), Errors)))
    failedWith(classOf[SQLException], run(select("SELECT name FROM nowhere", Seq.empty, Errors, Names)))
    failedWith(classOf[SQLException], run(execute("DROP TABLE nowhere", Seq.empty, Errors)))
    failedWith(classOf[PreparedStatementMappingException], run(update(insertSql, Seq(2, new Object), Errors)))
    // A mapper's own Left is passed through unchanged, without being wrapped by Errors.
    val refusing = new Mapper[Oops, Int] { def mapResult(resultSet: ResultSet) = Left(Oops("refused")) }
    assertEquals(Left(Oops("refused")), run(select(s"SELECT name FROM $t", Seq.empty, Errors, refusing)))
  }

  @Test def tableWithoutGeneratedIdGivesNoneOrTheMissingIdError(): Unit = {
    assertEquals(Right(()), run(execute("CREATE TABLE noid(name VARCHAR(20))", Seq.empty, Errors)))
    // With no generated key, the Safe variant gives Right(None), while the other variant turns the
    // missing id into the error it was given.
    assertEquals(Right(None), run(insertOneWithAutoIdSafe("INSERT INTO noid VALUES (?)", Seq("a"), Errors)))
    assertEquals(Left(Oops("no id")), run(insertOneWithAutoId("INSERT INTO noid VALUES (?)", Seq("b"), Errors, Oops("no id"))))
  }

  @Test def qmarksWritePlaceholderLists(): Unit = {
    assertEquals("(?,?)", Qmarks(2))
    assertEquals("(?),(?),(?)", Qmarks.groupList(3, 1))
  }
}
