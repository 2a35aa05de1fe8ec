package net.cymerel.grease

import java.sql.{Connection, PreparedStatement, ResultSet, Statement}
import javax.sql.DataSource
import scala.collection.mutable.ListBuffer

trait JdbcDatabase extends PreparedStatementGenerator {
  def dataSource: DataSource

  def withConnection[R](function: Connection => R): R = {
    val connection = dataSource.getConnection
    try {
      function(connection)
    } finally {
      if (connection != null && !connection.isClosed) {
        connection.close()
      }
    }
  }

  /**
   * Takes ownership of the statement and closes it even when the function throws.
   */
  def withStatement[R](statement: PreparedStatement)(function: PreparedStatement => R): R = {
    try {
      function(statement)
    } finally {
      if (statement != null && !statement.isClosed) {
        statement.close()
      }
    }
  }

  def withPreparedStatement[R](connection: Connection, sql: String, data: Seq[Any])(function: PreparedStatement => R): R = {
    withStatement(connection.prepareStatement(sql)) {
      statement =>
        // Parameters are bound before the function runs, so the function receives a statement that
        // is ready to execute.
        autoPrepare(statement, sql, data)
        function(statement)
    }
  }

  def withPreparedStatementGeneratingKeys[R](connection: Connection, sql: String, data: Seq[Any])(function: PreparedStatement => R): R = {
    withStatement(connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
      statement =>
        autoPrepare(statement, sql, data)
        function(statement)
    }
  }

  def select[R](sql: String, data: Seq[Any] = Seq.empty)(callback: (ResultSet) => R): R = {
    withConnection {
      connection =>
        withPreparedStatement(connection, sql, data) {
          statement =>
            select(connection, statement)(callback)
        }
    }
  }

  /**
   * Run the statement and return a ResultSet in the callback function.
   *
   * @param connection Connection
   * @param statement PreparedStatement
   * @param callback ResultSet => R
   * @tparam R Anything
   */
  def select[R](connection: Connection, statement: PreparedStatement)(callback: (ResultSet) => R): R = {
    // Nothing is committed here, so a caller's pending changes stay theirs to commit or roll back.
    // The callback must read every row it needs before returning, because the enclosing
    // withStatement closes the statement, and under JDBC that also closes this ResultSet.
    callback(statement.executeQuery())
  }

  /**
   * Run the query and return a ResultSet in the callback function. This automatically generates a
   * PreparedStatement object and inserts the data into the query in a prepared fashion.
   *
   * @param connection Connection
   * @param query String
   * @param data Seq[Any]
   * @param callback ResultSet => R
   * @tparam R Anything
   */
  def select[R](connection: Connection, query: String, data: Seq[Any])(callback: (ResultSet) => R): R = {
    withPreparedStatement(connection, query, data) {
      statement =>
        select(connection, statement)(callback)
    }
  }

  def update(sql: String, data: Seq[Any] = Seq.empty): Int = {
    withConnection {
      connection =>
        withPreparedStatement(connection, sql, data) {
          statement =>
            // Always commits, since this connection is closed as soon as the call returns.
            update(connection, statement, true)
        }
    }
  }

  def update(connection: Connection, statement: PreparedStatement, commit: Boolean): Int = {
    val rowsAffected = statement.executeUpdate()
    // With commit false on a manual-commit connection, the caller owns the transaction and must
    // commit or roll back itself.
    if (! connection.getAutoCommit && commit) {
      connection.commit()
    }
    rowsAffected
  }

  def update(connection: Connection, query: String, data: Seq[Any], commit: Boolean): Int = {
    withPreparedStatement(connection, query, data) {
      statement =>
        update(connection, statement, commit)
    }
  }

  def updateOne(sql: String, data: Seq[Any] = Seq.empty): Boolean = {
    // Gives false for both zero rows and more than one row, but the change is already committed
    // and is not undone.
    update(sql, data) == 1
  }

  def updateOne(connection: Connection, statement: PreparedStatement, commit: Boolean): Boolean = {
    update(connection, statement, commit) == 1
  }

  def updateOne(connection: Connection, query: String, data: Seq[Any], commit: Boolean): Boolean = {
    withPreparedStatement(connection, query, data) {
      statement => updateOne(connection, statement, commit)
    }
  }

  def insertWithAutoId[R](sql: String, data: Seq[Any] = Seq.empty): Seq[Long] = {
    withConnection {
      connection =>
        withPreparedStatementGeneratingKeys(connection, sql, data) {
          statement =>
            insertWithAutoId(connection, statement, true)
        }
    }
  }

  def insertWithAutoId(connection: Connection, statement: PreparedStatement, commit: Boolean): Seq[Long] = {
    statement.executeUpdate()
    // Generated keys are read after executeUpdate and are collected only after the commit below.
    // Only the first column of each key row is taken, as a Long.
    val resultSet = statement.getGeneratedKeys
    if (! connection.getAutoCommit && commit) {
      connection.commit()
    }
    val autoIds = new ListBuffer[Long]
    while (resultSet.next()) {
      autoIds.append(resultSet.getLong(1))
    }
    autoIds.result()
  }

  def insertWithAutoId(connection: Connection, query: String, data: Seq[Any], commit: Boolean): Seq[Long] = {
    withPreparedStatementGeneratingKeys(connection, query, data) {
      statement => insertWithAutoId(connection, statement, commit)
    }
  }

  def insertOneWithAutoId(connection: Connection, statement: PreparedStatement, commit: Boolean): Option[Long] = {
    // Gives None if the driver returns no keys. Any keys after the first are dropped.
    insertWithAutoId(connection, statement, commit).headOption
  }

  def insertOneWithAutoId(connection: Connection, query: String, data: Seq[Any], commit: Boolean): Option[Long] = {
    withPreparedStatementGeneratingKeys(connection, query, data) {
      statement => insertOneWithAutoId(connection, statement, commit)
    }
  }

  def insertOneWithAutoId(sql: String, data: Seq[Any] = Seq.empty): Option[Long] = {
    insertWithAutoId(sql, data).headOption
  }

  /**
   * Same path as update: gives the affected row count, not generated keys.
   */
  def insert(sql: String, data: Seq[Any] = Seq.empty): Int = update(sql, data)

  def insert(connection: Connection, statement: PreparedStatement, commit: Boolean): Int = {
    update(connection, statement, commit)
  }

  def insert(connection: Connection, query: String, data: Seq[Any], commit: Boolean): Int = {
    withPreparedStatement(connection, query, data) {
      statement =>
        update(connection, statement, commit)
    }
  }

  def insertOne(sql: String, data: Seq[Any] = Seq.empty): Boolean = {
    insert(sql, data) == 1
  }

  def insertOne(connection: Connection, statement: PreparedStatement, commit: Boolean): Boolean = {
    insert(connection, statement, commit) == 1
  }

  def insertOne(connection: Connection, query: String, data: Seq[Any], commit: Boolean): Boolean = {
    withPreparedStatement(connection, query, data) {
      statement => insertOne(connection, statement, commit)
    }
  }

  /**
   * Run any SQL syntax with this method. It may be helpful for CREATE TABLE and similar DDL statements.
   *
   * @param sql SQL query
   * @param data values bound to the query's parameters
   */
  def execute(sql: String, data: Seq[Any] = Seq.empty): Boolean = {
    withConnection {
      connection =>
        withPreparedStatement(connection, sql, data) {
          statement =>
            // Under JDBC, execute returns true only when the first result is a ResultSet. DDL and
            // plain updates give false even when they succeed.
            val success = statement.execute()
            if (! connection.getAutoCommit) {
              connection.commit()
            }
            success
        }
    }
  }
}
