package net.cymerel.grease

import java.sql.{PreparedStatement, ResultSet, Statement, Connection}
import javax.sql.DataSource
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

/**
 * Every operation returns a Future. Blocking JDBC calls run on dbCtx, while result wrapping and
 * cleanup run on privateContext, so callbacks never run on the caller's thread.
 */
trait JdbcDatabaseAsync extends PreparedStatementGenerator {

  /**
   * The data source that will be used for obtaining connections. You could use a connection pool here, for example
   *
   * @return a perpetual source of connections
   */
  def dataSource: DataSource

  /**
   * This context is used for the blocking calls to JDBC, such as executeQuery, executeUpdate, execute and the
   * call to commit().
   *
   * It's recommended to have a separate execution context for the database only. Depending on the number of
   * simultaneous connections to your databases you might find that no threads can be allocated to other Futures
   * without starving your database.
   * @return a context that can be used to execute blocking database calls
   */
  def dbCtx: ExecutionContext

  /**
   * This is a private execution context used for the small transformations of results, such as wrapping and
   * unwrapping them and running the cleanup code after a Future has completed
   */
  protected val privateContext: ExecutionContext = concurrent.ExecutionContext
                                 .fromExecutorService {
    // Ten daemon threads that end after a minute idle, so an instance neither keeps the JVM running
    // nor holds on to threads it no longer uses.
    val pool = new java.util.concurrent.ThreadPoolExecutor(10, 10, 1L, java.util.concurrent.TimeUnit.MINUTES,
      new java.util.concurrent.LinkedBlockingQueue[Runnable](), { (r: Runnable) => val t = new Thread(r); t.setDaemon(true); t })
    pool.allowCoreThreadTimeOut(true)
    pool
  }

  /**
   * This function will provide a connection from the connection pool (DataSource) and ensure that it is
   * closed after the user is done with it.
   *
   * {{{
   * withConnection { connection: Connection =>
   *   // do stuff with the connection
   * }
   * }}}
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * If you already have fetched a new connection and are not using it asynchronously, this function will also
   * guarantee that it will be closed after the [[scala.concurrent.Future]] is completed
   *
   * @param function A function which will have the connection as a parameter. Must return a [[scala.concurrent.Future]]
   * @tparam R The inner type of the [[scala.concurrent.Future]] you are returning
   * @return The [[scala.concurrent.Future]] that you created in the function
   */
  def withConnection[R](function: (Connection) => Future[R]): Future[R] = {
    // dataSource.getConnection and function can both throw synchronously. Either becomes a failed
    // Future instead of an exception thrown at the caller, and a throwing function still has its
    // connection closed.
    try {
      // Each call takes its own connection from the DataSource, and this method owns it until the
      // returned Future completes.
      val connection = dataSource.getConnection
      // The close is attached to the Future that function returns, not run when function returns.
      // Work that function starts asynchronously may still use the connection after function
      // itself has returned.
      always(function(connection)) {
        // The null check covers a DataSource that returns null. The isClosed check skips
        // connections that function already closed.
        if (connection != null && !connection.isClosed) {
          connection.close()
        }
      }
    } catch {
      // This catches all Throwables, fatal ones included, and returns them as a failed Future.
      case t: Throwable => Future.failed(t)
    }
  }

  /**
   * Execute something after a future has completed regardless whether it was successful or not. Similar to how
   * Java's "finally" works in a try/catch/finally block but hooks into Future's non throwing exception style
   * @param afterThis The future that should be completed before doing something. If building it throws, that
   *                  becomes a failed Future and "doThis" still runs
   * @param doThis Code that should always be executed
   * @tparam R The type of the future
   * @return returns the future unscathed, after "doThis" executes after the future completed
   */
  private def always[R](afterThis: => Future[R])(doThis: => Unit): Future[R] = {
    // When in doubt, add more brackets!
    (try afterThis catch { case t: Throwable => Future.failed(t) }).map(Success(_))(privateContext).recover({
      // Turning a failure into a Failure value lets the following map run on both outcomes.
      // Without this step a failed Future would skip the map, and the cleanup would never run.
      case x: Throwable => Failure(x)
    })(privateContext).map { (t: scala.util.Try[R]) =>
      // doThis runs before t.get rethrows, so cleanup happens on both success and failure. If
      // doThis itself throws, the returned Future fails with that exception instead of the
      // original result.
      doThis
      // This rethrows the original exception for a failed Future, so the caller sees the original
      // failure. A successful value passes through unchanged.
      t.get
    }(privateContext)
  }

  /**
   * This function will ensure that the given prepared statement is closed after the user is done with it.
   *
   * {{{
   * withStatement(statement) { statement =>
   *   // do async stuff with the statement
   * }
   * }}}
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * If you already have fetched a new connection and are not using it asynchronously, this function will also
   * guarantee that it will be closed after the [[scala.concurrent.Future]] is completed
   *
   * @param function A function which will have the statement as a parameter. Must return a [[scala.concurrent.Future]]
   * @tparam R The inner type of the [[scala.concurrent.Future]] you are returning
   * @return The [[scala.concurrent.Future]] that you created in the function
   */
  def withStatement[R](statement: PreparedStatement)(function: (PreparedStatement) => Future[R]): Future[R] = {
    // function may throw before producing a Future. That becomes a failed Future, and the statement
    // is still closed.
    try {
      // The statement is closed only after the Future from function completes. The null and
      // isClosed checks avoid closing it twice when function already closed it.
      always(function(statement)) {
        if (statement != null && !statement.isClosed) {
          statement.close()
        }
      }
    } catch {
      case t: Throwable => Future.failed(t)
    }
  }

  /**
   * Provides a prepared statement that is guaranteed to be closed at the end and automatically fills the "?" parameters
   *
   * {{{
   * withPreparedStatement(connection, "SELECT id, age FROM users WHERE id = ? AND age < ?", Seq(1, 40)) { statement =>
   *   // do stuff with the prepared statement
   * }
   * }}}
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * @param connection A [[java.sql.Connection]] that will be used to create the prepared statement
   * @param sql The prepared sql statement
   * @param data The "?" parameters in the prepared statement get replaced by the data
   * @param function A function which will have the prepared statement as a parameter. Must return a [[scala.concurrent.Future]]
   * @tparam R The inner type of the [[scala.concurrent.Future]] you are returning
   * @return The [[scala.concurrent.Future]] that you created
   */
  def withPreparedStatement[R](connection: Connection, sql: String, data: Seq[Any])
                  (function: (PreparedStatement) => Future[R]): Future[R] = {
    try {
      // prepareStatement runs before withStatement is entered. A failure while preparing is caught
      // by the surrounding try and returned as a failed Future.
      withStatement(connection.prepareStatement(sql)) { statement =>
        // The "?" parameters are bound before function receives the statement, so function always
        // sees a fully filled statement.
        autoPrepare(statement, sql, data)
        function(statement)
      }
    } catch {
      case t: Throwable => Future.failed(t)
    }
  }

  /**
   * Provides a prepared statement that can return generated keys which is guaranteed to be closed at the
   * end and automatically fills the "?" parameters
   *
   * It will have the option Statement.RETURN_GENERATED_KEYS turned on
   *
   * {{{
   * withPreparedStatementGeneratingKeys(connection, "SELECT id, age FROM users WHERE id = ? AND age < ?", Seq(1, 40)) { statement =>
   *   // do stuff with the prepared statement
   * }
   * }}}
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * @param connection A [[java.sql.Connection]] that will be used to create the prepared statement
   * @param sql The prepared sql statement
   * @param data The "?" parameters in the prepared statement get replaced by the data
   * @param function A function which will have the prepared statement as a parameter. Must return a [[scala.concurrent.Future]]
   * @tparam R The inner type of the [[scala.concurrent.Future]] you are returning
   * @return The [[scala.concurrent.Future]] that you created
   */
  def withPreparedStatementGeneratingKeys[R](connection: Connection, sql: String, data: Seq[Any])
                                (function: (PreparedStatement) => Future[R]): Future[R] = {
    try {
      // RETURN_GENERATED_KEYS is what makes getGeneratedKeys return rows in insertWithAutoId.
      withStatement(connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) { statement =>
        autoPrepare(statement, sql, data)
        function(statement)
      }
    } catch {
      case t: Throwable => Future.failed(t)
    }
  }

  /**
   * Fetches a connection from the [[javax.sql.DataSource]], prepares the sql, fills the data, performs the select
   * with a generated prepared statement and passes the synchronous [[java.sql.ResultSet]] into the callback function
   * where you can map the result set into another synchronous type.
   *
   * {{{
   * select("SELECT id, age FROM users WHERE age < ?", Seq(40)) { resultSet =>
   *   val buffer = new ListBuffer[(Int, Int)]
   *   while (resultSet.next()) {
   *     buffer append resultSet.getInt("id") -> resultSet.getInt("age")
   *   }
   *   buffer.result().toMap
   * }
   * }}}
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * @param sql The prepared sql statement
   * @param data The "?" parameters in the prepared statement get replaced by the data
   * @param callback A function which will have the [[java.sql.ResultSet]] as a parameter. Return any synchronous type
   * @tparam R The type of the object you return when converting the result set
   * @return The [[scala.concurrent.Future]] that you created
   */
  def select[R](sql: String, data: Seq[Any] = Seq.empty)(callback: (ResultSet) => R)(implicit ctx: ExecutionContext): Future[R] = {
    // Nesting fixes the closing order. The inner withStatement closes the statement when its
    // Future completes, and only then does the outer withConnection close the connection.
    withConnection{ connection =>
      withPreparedStatement(connection, sql, data) { statement =>
        select(connection, statement)(callback)
      }
    }
  }

  /**
   * From an existing prepared statement, performs the select and passes the synchronous [[java.sql.ResultSet]] into
   * the callback function where you can map the result set into another synchronous type.
   *
   * {{{
   * withPreparedStatement(connection, "SELECT id, age FROM users WHERE age < ?", Seq(40)) { statement =>
   *   select(connection, statement) { resultSet =>
   *     val buffer = new ListBuffer[(Int, Int)]
   *     while (resultSet.next()) {
   *       buffer append resultSet.getInt("id") -> resultSet.getInt("age")
   *     }
   *     buffer.result().toMap
   *   }
   * }
   * }}}
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * @param connection An open [[java.sql.Connection]]
   * @param statement The prepared statement which is used to perform the select on
   * @param callback A function which will have the [[java.sql.ResultSet]] as a parameter. Return any synchronous type
   * @tparam R The type of the object you return when converting the result set
   * @return The [[scala.concurrent.Future]] that you created
   */
  def select[R](connection: Connection, statement: PreparedStatement)(callback: (ResultSet) => R)
               (implicit ctx: ExecutionContext): Future[R] = {
    // executeQuery blocks, so it runs on dbCtx. The callback then runs on the caller's ctx.
    // Nothing is committed here, so a caller's pending changes stay theirs to commit or roll back.
    // The ResultSet is handed on unread. It can still be read because the enclosing
    // withStatement closes the statement only after this Future completes. The callback must
    // therefore finish reading it before its result is produced.
    Future(statement.executeQuery())(dbCtx).map(callback)(ctx)
  }

  /**
   * Performs a select query with the already open connection and performs the select and passes the synchronous
   * [[java.sql.ResultSet]] into the callback function where you can map the result set into another synchronous type.
   *
   * {{{
   * withConnection { connection =>
   *   select(connection, "SELECT id, age FROM users WHERE age < ?", Seq(40)) { resultSet =>
   *     val buffer = new ListBuffer[(Int, Int)]
   *     while (resultSet.next()) {
   *       buffer append resultSet.getInt("id") -> resultSet.getInt("age")
   *     }
   *     buffer.result().toMap
   *   }
   * }
   * }}}
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * @param connection An open [[java.sql.Connection]]
   * @param query The prepared sql statement
   * @param data The "?" parameters in the prepared statement get replaced by the data
   * @param callback A function which will have the [[java.sql.ResultSet]] as a parameter. Return any synchronous type
   * @tparam R The type of the object you return when converting the result set
   * @return The [[scala.concurrent.Future]] that you created
   */
  def select[R](connection: Connection, query: String, data: Seq[Any])(callback: (ResultSet) => R)
               (implicit ctx: ExecutionContext): Future[R] = {
    // The statement is created and closed around this select. The caller keeps ownership of the
    // connection and must close it.
    withPreparedStatement(connection, query, data) { statement =>
      select(connection, statement)(callback)
    }
  }

  /**
   * Fetches a connection from the [[javax.sql.DataSource]], prepares the sql, fills the data, performs the select
   * with a generated prepared statement and passes the synchronous [[java.sql.ResultSet]] into the callback function
   * where you can map the result set into another synchronous type.
   *
   * {{{
   * selectAsync("SELECT id, age FROM users WHERE age < ?", Seq(40)) { resultSet =>
   *   val buffer = new ListBuffer[(Int, Int)]
   *   while (resultSet.next()) {
   *     buffer append resultSet.getInt("id") -> resultSet.getInt("age")
   *   }
   *   Future.successful(buffer.result().toMap)
   * }
   * }}}
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * @param sql The prepared sql statement
   * @param data The "?" parameters in the prepared statement get replaced by the data
   * @param callback A function which will have the [[java.sql.ResultSet]] as a parameter. Return any asynchronous type
   * @tparam R The type of the object you return when converting the result set
   * @return The [[scala.concurrent.Future]] that you created
   */
  def selectAsync[R](sql: String, data: Seq[Any] = Seq.empty)(callback: (ResultSet) => Future[R])(implicit ctx: ExecutionContext): Future[R] = {
    withConnection{ connection =>
      withPreparedStatement(connection, sql, data) { statement =>
        selectAsync(connection, statement)(callback)
      }
    }
  }

  /**
   * From an existing prepared statement, performs the select and passes the synchronous [[java.sql.ResultSet]] into
   * the callback function where you can map the result set into another synchronous type.
   *
   * {{{
   * withPreparedStatement(connection, "SELECT id, age FROM users WHERE age < ?", Seq(40)) { statement =>
   *   selectAsync(connection, statement) { resultSet =>
   *     val buffer = new ListBuffer[(Int, Int)]
   *     while (resultSet.next()) {
   *       buffer append resultSet.getInt("id") -> resultSet.getInt("age")
   *     }
   *     Future.successful(buffer.result().toMap)
   *   }
   * }
   * }}}
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * @param connection An open [[java.sql.Connection]]
   * @param statement The prepared statement which is used to perform the select on
   * @param callback A function which will have the [[java.sql.ResultSet]] as a parameter. Return any asynchronous type
   * @tparam R The type of the object you return when converting the result set
   * @return The [[scala.concurrent.Future]] that you created
   */
  def selectAsync[R](connection: Connection, statement: PreparedStatement)(callback: (ResultSet) => Future[R])(implicit ctx: ExecutionContext): Future[R] = {
    // The query runs on dbCtx because it blocks, and commits nothing. Only the callback runs on ctx.
    Future(statement.executeQuery())(dbCtx).flatMap(callback)(ctx)
  }

  /**
   * Performs a select query with the already open connection and performs the select and passes the synchronous
   * [[java.sql.ResultSet]] into the callback function where you can map the result set into another asynchronous type.
   *
   * {{{
   * withConnection { connection =>
   *   selectAsync(connection, "SELECT id, age FROM users WHERE age < ?", Seq(40)) { resultSet =>
   *     val buffer = new ListBuffer[(Int, Int)]
   *     while (resultSet.next()) {
   *       buffer append resultSet.getInt("id") -> resultSet.getInt("age")
   *     }
   *     Future.successful(buffer.result().toMap)
   *   }
   * }
   * }}}
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * @param connection An open [[java.sql.Connection]]
   * @param query The prepared sql statement
   * @param data The "?" parameters in the prepared statement get replaced by the data
   * @param callback A function which will have the [[java.sql.ResultSet]] as a parameter. Return any asynchronous type
   * @tparam R The type of the object you return when converting the result set
   * @return The [[scala.concurrent.Future]] that you created
   */
  def selectAsync[R](connection: Connection, query: String, data: Seq[Any])(callback: (ResultSet) => Future[R])
               (implicit ctx: ExecutionContext): Future[R] = {
    // The statement closes once the callback's Future completes. The connection stays open for the
    // caller.
    withPreparedStatement(connection, query, data) { statement =>
      selectAsync(connection, statement)(callback)
    }
  }

  /**
   * Creates a connection, creates a prepared statement from the sql and data, performs an update and commits
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * @param sql The prepared sql statement
   * @param data The "?" parameters in the prepared statement get replaced by the data
   * @return The [[scala.concurrent.Future]] that you created
   */
  def update(sql: String, data: Seq[Any] = Seq.empty): Future[Int] = {
    // This overload owns the connection, so it always commits when auto-commit is off.
    withConnection { connection =>
      withPreparedStatement(connection, sql, data) { statement =>
        update(connection, statement, commit = true)
      }
    }
  }

  /**
   * Performs an update query with the already open connection and prepared statement. Will commit if commit is true.
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * @param connection An open [[java.sql.Connection]]
   * @param statement The prepared statement which is used to perform the update on
   * @return The [[scala.concurrent.Future]] that you created
   */
  def update(connection: Connection, statement: PreparedStatement, commit: Boolean): Future[Int] = {
    // executeUpdate and commit block, so both run on dbCtx.
    Future {
      val rowsAffected = statement.executeUpdate()

      // Commit is skipped when auto-commit is on, because each statement is then committed by the
      // driver.
      if (!connection.getAutoCommit && commit) {
        connection.commit()
      }
      rowsAffected
    }(dbCtx)
  }

  /**
   * Performs an update query with the already open connection. Will automatically commit if commit is true.
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * @param connection An open [[java.sql.Connection]]
   * @param query The prepared sql statement
   * @param data The "?" parameters in the prepared statement get replaced by the data
   * @return The [[scala.concurrent.Future]] that you created
   */
  def update(connection: Connection, query: String, data: Seq[Any], commit: Boolean): Future[Int] = {
    // The statement is closed when the update Future completes. The connection and any pending
    // transaction stay with the caller.
    withPreparedStatement(connection, query, data) { statement =>
      update(connection, statement, commit)
    }
  }

  /**
   * Creates a connection, creates a prepared statement from the sql and data, performs an update and commits.
   * Returns true if it affected exactly 1 row.
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * @param sql The prepared sql statement
   * @param data The "?" parameters in the prepared statement get replaced by the data
   * @return The [[scala.concurrent.Future]] that you created
   */
  def updateOne(sql: String, data: Seq[Any] = Seq.empty): Future[Boolean] = {
    // This maps the row count on privateContext. Exactly one row gives true, while 0 or 2 rows
    // give false.
    update(sql, data).map(_ == 1)(privateContext)
  }

  /**
   * Performs an update query with the already open connection and prepared statement. Will commit if commit is true.
   * Returns true if it affected exactly 1 row.
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * @param connection An open [[java.sql.Connection]]
   * @param statement The prepared statement which is used to perform the update on
   * @return The [[scala.concurrent.Future]] that you created
   */
  def updateOne(connection: Connection, statement: PreparedStatement, commit: Boolean): Future[Boolean] = {
    // Only a count of exactly 1 yields true. A failed update stays a failed Future rather than
    // becoming false.
    update(connection, statement, commit).map(_ == 1)(privateContext)
  }

  /**
   * Performs an update query with the already open connection. Will automatically commit if commit is true.
   * Returns true if it affected exactly 1 row.
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * @param connection An open [[java.sql.Connection]]
   * @param query The prepared sql statement
   * @param data The "?" parameters in the prepared statement get replaced by the data
   * @return The [[scala.concurrent.Future]] that you created
   */
  def updateOne(connection: Connection, query: String, data: Seq[Any], commit: Boolean): Future[Boolean] = {
    // The statement is closed after the exactly-one-row check completes.
    withPreparedStatement(connection, query, data) { statement =>
      updateOne(connection, statement, commit)
    }
  }

  /**
   * Creates a connection, creates a prepared statement from the sql and data, performs an insert and commits
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * @param sql The prepared sql statement
   * @param data The "?" parameters in the prepared statement get replaced by the data
   * @return The [[scala.concurrent.Future]] that you created, containing the generated keys
   */
  def insertWithAutoId(sql: String, data: Seq[Any] = Seq.empty): Future[Seq[Long]] = {
    withConnection { connection =>
      withPreparedStatementGeneratingKeys(connection, sql, data) { statement =>
        insertWithAutoId(connection, statement, commit = true)
      }
    }
  }

  /**
   * Performs an insert query with the already open connection and prepared statement. Will commit if commit is true.
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * @param connection An open [[java.sql.Connection]]
   * @param statement The prepared statement which is used to perform the insert on
   * @return The [[scala.concurrent.Future]] that you created, containing the generated keys
   */
  def insertWithAutoId(connection: Connection, statement: PreparedStatement, commit: Boolean): Future[Seq[Long]] = {
    Future {
      // The row count is discarded; callers get the generated keys instead.
      statement.executeUpdate()

      // getGeneratedKeys only returns rows when the statement was prepared with
      // RETURN_GENERATED_KEYS. withPreparedStatementGeneratingKeys is the helper that does this.
      val resultSet = statement.getGeneratedKeys

      // Commit runs only when auto-commit is off and the caller asked for it. With commit = false
      // the changes stay pending on the caller's connection.
      if (!connection.getAutoCommit && commit) {
        connection.commit()
      }

      val autoIds = new scala.collection.mutable.ListBuffer[Long]
      while (resultSet.next()) {
        // Each key row contributes its first column as a Long, in the order the driver returns
        // them. For example, a driver returning three key rows gives a Seq of three ids.
        autoIds.append(resultSet.getLong(1))
      }
      // The result is an empty Seq when the driver returns no key rows.
      autoIds.result()
    }(dbCtx)
  }

  /**
   * Performs an insert query with the already open connection. Will automatically commit if commit is true.
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * @param connection An open [[java.sql.Connection]]
   * @param query The prepared sql statement
   * @param data The "?" parameters in the prepared statement get replaced by the data
   * @return The [[scala.concurrent.Future]] that you created, containing the generated keys
   */
  def insertWithAutoId(connection: Connection, query: String, data: Seq[Any], commit: Boolean): Future[Seq[Long]] = {
    // The statement is prepared with RETURN_GENERATED_KEYS so that the keys can be read before it
    // is closed.
    withPreparedStatementGeneratingKeys(connection, query, data) { statement =>
      insertWithAutoId(connection, statement, commit)
    }
  }

  /**
   * Performs an insert query with the already open connection and prepared statement. Will commit if commit is true.
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * @param connection An open [[java.sql.Connection]]
   * @param statement The prepared statement which is used to perform the insert on
   * @return The [[scala.concurrent.Future]] that you created, containing the first generated key or none
   */
  def insertOneWithAutoId(connection: Connection, statement: PreparedStatement, commit: Boolean): Future[Option[Long]] = {
    // This yields None when no key was generated, and only the first key when several rows were
    // inserted.
    insertWithAutoId(connection, statement, commit).map(_.headOption)(privateContext)
  }

  /**
   * Performs an insert query with the already open connection. Will automatically commit if commit is true.
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * @param connection An open [[java.sql.Connection]]
   * @param query The prepared sql statement
   * @param data The "?" parameters in the prepared statement get replaced by the data
   * @return The [[scala.concurrent.Future]] that you created, containing the first generated key or none
   */
  def insertOneWithAutoId(connection: Connection, query: String, data: Seq[Any], commit: Boolean): Future[Option[Long]] = {
    // This uses the key-generating statement too, otherwise there would be no key to return.
    withPreparedStatementGeneratingKeys(connection, query, data) { statement =>
      insertOneWithAutoId(connection, statement, commit)
    }
  }

  /**
   * Creates a connection, creates a prepared statement from the sql and data, performs an insert and commits
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * @param sql The prepared sql statement
   * @param data The "?" parameters in the prepared statement get replaced by the data
   * @return The [[scala.concurrent.Future]] that you created, containing the first generated key or none
   */
  def insertOneWithAutoId(sql: String, data: Seq[Any] = Seq.empty): Future[Option[Long]] = {
    // The keys come from the single-call insertWithAutoId, which commits. Only the first key is
    // kept, or None when there is none.
    insertWithAutoId(sql, data).map(_.headOption)(privateContext)
  }

  /**
   * Creates a connection, creates a prepared statement from the sql and data, performs an insert and commits
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * @param sql The prepared sql statement
   * @param data The "?" parameters in the prepared statement get replaced by the data
   * @return The [[scala.concurrent.Future]] that you created
   */
  def insert(sql: String, data: Seq[Any] = Seq.empty): Future[Int] = {
    // alias to update
    update(sql, data)
  }

  /**
   * Performs an insert query with the already open connection and prepared statement. Will commit if commit is true.
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * @param connection An open [[java.sql.Connection]]
   * @param statement The prepared statement which is used to perform the insert on
   * @param commit Should a commit be automatically done after the update?
   * @return The [[scala.concurrent.Future]] that you created
   */
  def insert(connection: Connection, statement: PreparedStatement, commit: Boolean): Future[Int] = {
    // alias to update
    update(connection, statement, commit)
  }

  /**
   * Performs an update query with the already open connection and prepared statement. Will commit if commit is true.
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * @param connection An open [[java.sql.Connection]]
   * @param query The prepared sql statement
   * @param data The "?" parameters in the prepared statement get replaced by the data
   * @param commit Should a commit be automatically done after the update?
   * @return The [[scala.concurrent.Future]] that you created
   */
  def insert(connection: Connection, query: String, data: Seq[Any], commit: Boolean): Future[Int] = {
    // alias to update
    withPreparedStatement(connection, query, data) { statement =>
      // This goes straight to update, which is the same path the insert overloads take.
      update(connection, statement, commit)
    }
  }

  /**
   * Creates a connection, creates a prepared statement from the sql and data, performs an insert and commits.
   * Returns true if it affected exactly 1 row.
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * @param sql The prepared sql statement
   * @param data The "?" parameters in the prepared statement get replaced by the data
   * @return The [[scala.concurrent.Future]] that you created
   */
  def insertOne(sql: String, data: Seq[Any] = Seq.empty): Future[Boolean] = {
    // insert delegates to update, so this is true only when exactly one row was affected.
    insert(sql, data).map(_ == 1)(privateContext)
  }

  /**
   * Performs an insert query with the already open connection and prepared statement. Will commit if commit is true.
   * Returns true if it affected exactly 1 row.
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * @param connection An open [[java.sql.Connection]]
   * @param statement The prepared statement which is used to perform the insert on
   * @param commit Should a commit be automatically done after the update?
   * @return The [[scala.concurrent.Future]] that you created
   */
  def insertOne(connection: Connection, statement: PreparedStatement, commit: Boolean): Future[Boolean] = {
    // This goes straight to update; the result is the same as insert followed by a check for
    // exactly one row.
    update(connection, statement, commit).map(_ == 1)(privateContext)
  }

  /**
   * Performs an update query with the already open connection and prepared statement. Will commit if commit is true.
   * Returns true if it affected exactly 1 row.
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * @param connection An open [[java.sql.Connection]]
   * @param query The prepared sql statement
   * @param data The "?" parameters in the prepared statement get replaced by the data
   * @param commit Should a commit be automatically done after the update?
   * @return The [[scala.concurrent.Future]] that you created
   */
  def insertOne(connection: Connection, query: String, data: Seq[Any], commit: Boolean): Future[Boolean] = {
    // The statement closes after insertOne's Future completes. The connection stays with the
    // caller.
    withPreparedStatement(connection, query, data) { statement =>
      insertOne(connection, statement, commit)
    }
  }

  /**
   * Creates a connection, creates a prepared statement from the sql and data, executes the statement and commits
   *
   * Useful for table alteration, inserting and more.
   *
   * Exception free. If an error is thrown, it will make it into the Future that is returned
   *
   * @param sql The prepared sql statement
   * @param data The "?" parameters in the prepared statement get replaced by the data
   * @return The [[scala.concurrent.Future]] that you created
   */
  def execute(sql: String, data: Seq[Any] = Seq.empty): Future[Unit] = {
    withConnection { connection =>
      withPreparedStatement(connection, sql, data) { statement =>
        // The boolean from execute() is discarded, so the Future completes with Unit whether or
        // not the statement produced a result set.
        Future {
          statement.execute()
          // The commit is skipped in auto-commit mode, where the driver has already committed the
          // statement.
          if (!connection.getAutoCommit) {
            connection.commit()
          }
        }(dbCtx)
      }
    }
  }
}
