/*
 * Tests Transaction, which runs a block with a connection and commits when the block's EitherT is
 * a Right. It rolls back on a Left, on a synchronous throw, on a failed Future or on a refused
 * commit, and restores the connection's earlier auto-commit setting. TransactionDb and KeptDb open
 * the same named H2 database. Reads through TransactionDb use their own connection, so they see
 * only committed rows. KeptDb's single kept connection lets a test inspect auto-commit after
 * Transaction has finished with it.
 */
package net.cymerel.grease.eithert

import java.lang.reflect.Proxy
import java.sql.{Connection, SQLException}
import javax.sql.DataSource
import scala.concurrent.ExecutionContext
import cats.data.EitherT
import cats.instances.future._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

object TransactionDb extends H2Database("transaction")

// Hands out one connection again and again, ignoring close and refusing commit when asked, so the test can see the state it is left in.
object KeptDb extends H2Database("transaction") {
  /**
   * Opened once when the object is first used; the proxy forwards every call except the ones it
   * intercepts to this connection.
   */
  val connection: Connection = H2Database.source("transaction").getConnection()
  /**
   * Reflection passes null as args for methods that take none, so they are replaced with an empty
   * array before invoking.
   */
  private val kept = Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[Connection]), (_, method, args) =>
    if (method.getName == "close") null
    else if (method.getName == "commit" && refuseCommit) throw new SQLException("commit refused")
    else method.invoke(connection, Option(args).getOrElse(Array.empty[AnyRef])*))
  /**
   * Read by the proxy on each commit call, so a test can flip it between transactions.
   */
  var refuseCommit = false
  override protected def dataSource: DataSource =
    // Every DataSource method answers with the kept connection, so getConnection always returns
    // the same proxy.
    Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[DataSource]), (_, _, _) => kept).asInstanceOf[DataSource]
}

class TransactionTest {
  import TransactionDb.{failedWith, names, run, table}
  implicit val ctx: ExecutionContext = ExecutionContext.global

  def insertSql(table: String) = s"INSERT INTO $table(name) VALUES (?)"

  @Test def transactionCommitsARight(): Unit = {
    val t = table("committed")
    val result = Transaction(TransactionDb, Errors) { connection =>
      TransactionDb.insert(connection, insertSql(t), Seq("a"), Errors)
        .flatMap(_ => TransactionDb.select(connection, s"SELECT name FROM $t", Seq.empty, Errors, Names))
    }
    assertEquals(Right(Seq("a")), run(result))
    assertEquals(Seq("a"), names(t))
  }

  @Test def transactionRollsBackLeftsAndThrowsAndRestoresAutoCommit(): Unit = {
    val t = table("rolledback")
    val left = Transaction(KeptDb, Errors) { connection =>
      KeptDb.update(connection, insertSql(t), Seq("a"), Errors).flatMap(_ => EitherT.leftT[scala.concurrent.Future, Int](Oops("no")))
    }
    assertEquals(Left(Oops("no")), run(left))
    assertTrue(KeptDb.connection.getAutoCommit)
    val thrown = Transaction(KeptDb, Errors) { connection =>
      // The update runs to completion before the throw, so the test shows that a synchronous throw
      // still rolls back work already done.
      run(KeptDb.update(connection, insertSql(t), Seq("b"), Errors))
      throw new IllegalStateException("boom")
    }
    failedWith(classOf[IllegalStateException], run(thrown))
    val failedLater = Transaction(KeptDb, Errors) { connection =>
      KeptDb.update(connection, insertSql(t), Seq("late"), Errors).map[Int](_ => throw new IllegalStateException("late"))
    }
    failedWith(classOf[IllegalStateException], run(failedLater))
    KeptDb.refuseCommit = true
    failedWith(classOf[SQLException], run(Transaction(KeptDb, Errors)(KeptDb.update(_, insertSql(t), Seq("refused"), Errors))))
    KeptDb.refuseCommit = false
    assertEquals(Seq.empty, names(t))
    // When the caller had auto-commit off beforehand, Transaction still commits a Right but leaves
    // auto-commit off afterwards.
    KeptDb.connection.setAutoCommit(false)
    assertEquals(Right(1), run(Transaction(KeptDb, Errors)(KeptDb.update(_, insertSql(t), Seq("c"), Errors))))
    assertFalse(KeptDb.connection.getAutoCommit)
    assertEquals(Seq("c"), names(t))
  }

  @Test def failedRollbackGivesRollbackFailureException(): Unit = {
    val result = Transaction(TransactionDb, Errors) { connection =>
      // Closing the connection inside the block makes the rollback after the Left fail. The
      // resulting RollbackFailureException keeps the block's own Left as its `error`.
      connection.close()
      EitherT.leftT[scala.concurrent.Future, Int](Oops("no"))
    }
    failedWith(classOf[RollbackFailureException[_]], run(result))
    assertEquals(Oops("no"), run(result).left.toOption.get.cause.asInstanceOf[RollbackFailureException[Oops]].error)
  }
}
