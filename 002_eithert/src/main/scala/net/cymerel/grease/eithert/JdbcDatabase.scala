package net.cymerel.grease.eithert

import java.sql.{Connection, PreparedStatement, ResultSet, Statement}
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.{LinkedBlockingQueue, ThreadFactory, ThreadPoolExecutor, TimeUnit}

import cats.data.EitherT
import javax.sql.DataSource

import scala.collection.mutable.ListBuffer
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}
import cats.instances.future._

/**
 * Implement this trait to make the grease library available to use
 * @tparam ErrorClass the error type
 */
trait JdbcDatabase[ErrorClass] extends PreparedStatementGenerator[ErrorClass] {

  /**
   * A DataSource for all the connections, this may be a pool but the library does not require
   * a pool, nor does it assume DataSource is pooled.
   *
   * @return DataSource for JDBC conections
   */
  protected def dataSource: DataSource

  /**
   * This is the execution context where we will allow JDBC data fetching to take place.
   *
   * We will wrap any usage of this context in `Future()(dbCtx)` so you don't need to worry about using this
   * context for non-jdbc related logic.
   *
   * @return ExecutionContext used to fetch data
   */
  protected def dbCtx: ExecutionContext

  /**
   * If you need to add additional checks or globaly debug SQL queries for any reason you can do so by overriding
   * this method.
   */
  protected def queryFilter(sql: String): String = sql

  /**
   * An internal ExecutionContext that is used to close connections and statements.
   */
  protected val privateContext: ExecutionContext = ExecutionContext.fromExecutorService {
    // Fixed pool of 10 threads with an unbounded queue. Connection and statement closes run here,
    // not on dbCtx, so slow closes queue up instead of being rejected. The threads are daemons and
    // end after a minute idle, so an instance neither keeps the JVM running nor holds unused threads.
    val pool = new ThreadPoolExecutor(10, 10, 1L, TimeUnit.MINUTES, new LinkedBlockingQueue[Runnable](),
      new ThreadFactory {
        // Last 5 hex characters of a random UUID, so each instance gets its own thread names, in
        // the form greaseinternal-xxxxx-0.
        private val poolName = UUID.randomUUID().toString.replace("-", "").takeRight(5)
        private val counter = new AtomicLong(0L)
        override def newThread(r: Runnable): Thread = {
          val t = new Thread(r)
          t.setName(s"greaseinternal-${poolName}-${counter.getAndIncrement()}")
          t.setDaemon(true)
          t
        }
      })
    pool.allowCoreThreadTimeOut(true)
    pool
  }

  /**
   * getConnection is called synchronously, so a failure there is caught below and returned as a
   * Left. The connection is closed only after the returned EitherT completes.
   */
  def withConnection[R](errorProducer: ErrorProducer[ErrorClass])
                       (function: (Connection) => EitherT[Future, ErrorClass, R]):
  EitherT[Future, ErrorClass, R] = {
    try {
      val connection = dataSource.getConnection()
      EitherTHelpers.always(function(connection), errorProducer) {
        // Guards against a null connection and avoids closing one the function already closed.
        if (connection != null && !connection.isClosed) {
          connection.close()
        }
      }(privateContext)
    } catch {
      case t: Throwable =>
        EitherTHelpers.left(errorProducer.onException(t))
    }
  }

  def withStatement[R](statement: PreparedStatement,
                       errorProducer: ErrorProducer[ErrorClass])
                      (function: (PreparedStatement) => EitherT[Future, ErrorClass, R]):
  EitherT[Future, ErrorClass, R] = {
    try {
      EitherTHelpers.always(function(statement), errorProducer) {
        if (statement != null && !statement.isClosed) {
          statement.close()
        }
      }(privateContext)
    }
    catch {
      case t: Throwable =>
        EitherTHelpers.left(errorProducer.onException(t))
    }
  }

  def withPreparedStatement[R](connection: Connection,
                               sql: String,
                               data: Seq[Any],
                               errorProducer: ErrorProducer[ErrorClass])
                              (function: (PreparedStatement) => EitherT[Future, ErrorClass, R]):
  EitherT[Future, ErrorClass, R] = {
    try {
      // queryFilter is applied to the SQL that is prepared, while autoPrepare receives the
      // unfiltered sql.
      withStatement(connection.prepareStatement(queryFilter(sql)), errorProducer)(statement => {
        autoPrepare(statement, sql, data, errorProducer) match {
          case Right(good) =>
            function(statement)
          // When binding fails, function is never called, but withStatement still closes the
          // statement.
          case Left(error) =>
            EitherTHelpers.left(error)
        }
      })
    } catch {
      case t: Throwable =>
        EitherTHelpers.left(errorProducer.onException(t))
    }
  }

  def withPreparedStatementGeneratingKeys[R](connection: Connection,
                                             sql: String,
                                             data: Seq[Any],
                                             errorProducer: ErrorProducer[ErrorClass])
                                            (function: (PreparedStatement) => EitherT[Future, ErrorClass, R]):
  EitherT[Future, ErrorClass, R] = {
    try {
      // Same as withPreparedStatement, but asks the driver to return generated keys so
      // getGeneratedKeys can be read later.
      withStatement(connection.prepareStatement(queryFilter(sql), Statement.RETURN_GENERATED_KEYS), errorProducer)(statement => {
        autoPrepare(statement, sql, data, errorProducer) match {
          case Right(good) =>
            function(statement)
          case Left(error) =>
            EitherTHelpers.left(error)
        }
      })
    } catch {
      case t: Throwable =>
        EitherTHelpers.left(errorProducer.onException(t))
    }
  }

  def select[R](sql: String, data: Seq[Any] = Seq.empty[Any], errorProducer: ErrorProducer[ErrorClass],
                mapper: Mapper[ErrorClass, R])
               (implicit ctx: ExecutionContext): EitherT[Future, ErrorClass, R] = {
    withConnection(errorProducer)(connection => {
      select(connection, sql, data, errorProducer, mapper)
    })
  }

  /**
   * Runs executeQuery on dbCtx, but the mapper runs on the caller's implicit ctx. A Left returned
   * by the mapper passes through unchanged, and a thrown exception becomes a Left through
   * onException.
   */
  def select[R](connection: Connection, statement: PreparedStatement, errorProducer: ErrorProducer[ErrorClass],
                mapper: Mapper[ErrorClass, R])
               (implicit ctx: ExecutionContext): EitherT[Future, ErrorClass, R] = {
    EitherT(Future(statement.executeQuery())(dbCtx).map(resultSet => {
      val result = Try(mapper.mapResult(resultSet))
      // The ResultSet is closed before the mapped result is returned. A failed close turns even a
      // successful mapping into a Left, so a close error takes priority over the mapper's outcome.
      Try(resultSet.close()) match {

        case Success(good) =>
          result match {

            case Success(mappedResult) =>
              mappedResult

            case Failure(t) =>
              Left(errorProducer.onException(t))
          }

        case Failure(t) =>
          Left(errorProducer.onException(t))
      }
    }).recover {
      case t: Throwable =>
        Left(errorProducer.onException(t))
    })
  }

  def select[R](connection: Connection, query: String, data: Seq[Any], errorProducer: ErrorProducer[ErrorClass],
                mapper: Mapper[ErrorClass, R])
               (implicit ctx: ExecutionContext): EitherT[Future, ErrorClass, R] = {
    withPreparedStatement(connection, query, data, errorProducer)(statement => {
      select(connection, statement, errorProducer, mapper)
    })
  }

  def update(sql: String, data: Seq[Any] = Seq.empty[Any], errorProducer: ErrorProducer[ErrorClass])
            (implicit ctx: ExecutionContext):
  EitherT[Future, ErrorClass, Int] = {
    withConnection(errorProducer)(connection => {
      update(connection, sql, data, errorProducer)
    })
  }

  def update(connection: Connection, query: String, data: Seq[Any], errorProducer: ErrorProducer[ErrorClass])
            (implicit ctx: ExecutionContext):
  EitherT[Future, ErrorClass, Int] = {
    withPreparedStatement(connection, query, data, errorProducer)(statement => {
      update(connection, statement, errorProducer)
    })
  }

  def update(connection: Connection, statement: PreparedStatement, errorProducer: ErrorProducer[ErrorClass])
            (implicit ctx: ExecutionContext):
  EitherT[Future, ErrorClass, Int] = {
    // The type arguments make Right an Either of the same types, so that recover can produce a Left.
    EitherT(Future({
      Right[ErrorClass, Int](statement.executeUpdate())
    })(dbCtx).recover {
      case t: Throwable =>
        Left(errorProducer.onException(t))
    })
  }

  def insertWithAutoId(sql: String, data: Seq[Any] = Seq.empty[Any], errorProducer: ErrorProducer[ErrorClass]):
  EitherT[Future, ErrorClass, Seq[Long]] =
    withConnection(errorProducer)(connection => {
      insertWithAutoId(connection, sql, data, errorProducer)
    })

  def insertWithAutoId(connection: Connection, statement: PreparedStatement, errorProducer: ErrorProducer[ErrorClass]):
  EitherT[Future, ErrorClass, Seq[Long]] =
    // Runs on dbCtx. An exception thrown by executeUpdate or by reading keys becomes a Left, as in
    // update. This method has no implicit context, so recover is given dbCtx.
    EitherT(Future({
      statement.executeUpdate()
      val resultSet: ResultSet = statement.getGeneratedKeys

      val autoIds: ListBuffer[Long] = new ListBuffer[Long]
      while (resultSet.next()) {
        // Only the first column of each generated-key row is read. A multi-row insert yields one
        // id per row, for example three rows give Seq(id1, id2, id3).
        autoIds.append(resultSet.getLong(1))
      }

      Right[ErrorClass, Seq[Long]](autoIds.result())
    })(dbCtx).recover {
      case t: Throwable =>
        Left(errorProducer.onException(t))
    }(dbCtx))

  def insertWithAutoId(connection: Connection, query: String, data: Seq[Any], errorProducer: ErrorProducer[ErrorClass]):
  EitherT[Future, ErrorClass, Seq[Long]] = {
    withPreparedStatementGeneratingKeys(connection, query, data, errorProducer)(preparedStatement => {
      insertWithAutoId(connection, preparedStatement, errorProducer)
    })
  }

  @inline
  def insertOneWithAutoIdSafe(connection: Connection, statement: PreparedStatement,
                              errorProducer: ErrorProducer[ErrorClass])
                             (implicit ctx: ExecutionContext):
  EitherT[Future, ErrorClass, Option[Long]] = {
    // Gives None when the driver returned no key. If several keys come back, only the first is
    // kept.
    insertWithAutoId(connection, statement, errorProducer).map(_.headOption)
  }

  def insertOneWithAutoIdSafe(connection: Connection, query: String, data: Seq[Any],
                              errorProducer: ErrorProducer[ErrorClass])
                             (implicit ctx: ExecutionContext):
  EitherT[Future, ErrorClass, Option[Long]] = {
    withPreparedStatementGeneratingKeys(connection, query, data, errorProducer)(statement => {
      insertOneWithAutoIdSafe(connection, statement, errorProducer)
    })
  }

  @inline
  def insertOneWithAutoIdSafe(sql: String, data: Seq[Any] = Seq.empty[Any], errorProducer: ErrorProducer[ErrorClass])
                             (implicit ctx: ExecutionContext):
  EitherT[Future, ErrorClass, Option[Long]] = {
    insertWithAutoId(sql, data, errorProducer).map(_.headOption)
  }

  def insertOneWithAutoId(connection: Connection, statement: PreparedStatement,
                          errorProducer: ErrorProducer[ErrorClass], missingIdError: ErrorClass)
                         (implicit ctx: ExecutionContext):
  EitherT[Future, ErrorClass, Long] = {
    insertWithAutoId(connection, statement, errorProducer).flatMap { longs =>
      // No generated key gives the caller's missingIdError. Any key after the first is dropped.
      longs.isEmpty match {
        case true =>
          EitherTHelpers.left[ErrorClass, Long](missingIdError)
        case _ =>
          EitherTHelpers.right[ErrorClass, Long](longs.head)
      }
    }
  }

  def insertOneWithAutoId(connection: Connection, query: String, data: Seq[Any],
                          errorProducer: ErrorProducer[ErrorClass], missingIdError: ErrorClass)
                         (implicit ctx: ExecutionContext):
  EitherT[Future, ErrorClass, Long] = {
    withPreparedStatementGeneratingKeys(connection, query, data, errorProducer)(statement => {
      insertOneWithAutoId(connection, statement, errorProducer, missingIdError)
    })
  }

  def insertOneWithAutoId(sql: String, data: Seq[Any] = Seq.empty[Any], errorProducer: ErrorProducer[ErrorClass],
                          missingIdError: ErrorClass)
                         (implicit ctx: ExecutionContext):
  EitherT[Future, ErrorClass, Long] = {
    insertWithAutoId(sql, data, errorProducer).flatMap { longs =>
      longs.isEmpty match {
        case true =>
          EitherTHelpers.left[ErrorClass, Long](missingIdError)
        case _ =>
          EitherTHelpers.right[ErrorClass, Long](longs.head)
      }
    }
  }

  /**
   * Alias for update, so the result is the affected row count, not an id.
   */
  @inline
  def insert(sql: String, data: Seq[Any] = Seq.empty[Any], errorProducer: ErrorProducer[ErrorClass])
            (implicit ctx: ExecutionContext):
  EitherT[Future, ErrorClass, Int] = {
    update(sql, data, errorProducer)
  }

  @inline
  def insert(connection: Connection, statement: PreparedStatement, errorProducer: ErrorProducer[ErrorClass])
            (implicit ctx: ExecutionContext):
  EitherT[Future, ErrorClass, Int] = {
    update(connection, statement, errorProducer)
  }

  def insert(connection: Connection, query: String, data: Seq[Any], errorProducer: ErrorProducer[ErrorClass])
            (implicit ctx: ExecutionContext):
  EitherT[Future, ErrorClass, Int] = {
    withPreparedStatement(connection, query, data, errorProducer)(statement => {
      insert(connection, statement, errorProducer)
    })
  }

  def execute(sql: String, data: Seq[Any] = Seq.empty[Any], errorProducer: ErrorProducer[ErrorClass]):
  EitherT[Future, ErrorClass, Unit] = {
    withConnection(errorProducer)(connection => {
      withPreparedStatement(connection, sql, data, errorProducer)(statement => {
        // The boolean from execute() is discarded, and exceptions here are not recovered into a
        // Left.
        EitherT(Future({
          statement.execute()
          Right[ErrorClass, Unit](())
        })(dbCtx))
      })
    })
  }

}

/**
 * Implement this trait anywhere you need to take an exception and turn it into an ErrorClass that is
 * returned by the Either.
 *
 * @tparam ErrorClass the error type we're going to return
 */
trait ErrorProducer[ErrorClass] {
  /**
   * Every Throwable caught in JdbcDatabase goes through here, including errors from getConnection,
   * prepareStatement and closing a ResultSet.
   */
  def onException(exception: Throwable): ErrorClass
}

/**
 * Implement this trait anywhere you need to map a row in the database to your R class.
 *
 * @tparam ErrorClass the error type we're going to return
 * @tparam R the data type we're going to return
 */
trait Mapper[ErrorClass, R] {
  /**
   * Called once with the whole ResultSet, not once per row, so the mapper must advance it with
   * next() itself. The set is closed as soon as this returns, so it must not be kept.
   */
  def mapResult(resultSet: ResultSet): Either[ErrorClass, R]
}
