package net.cymerel.grease.eithert

import java.sql.{Connection, PreparedStatement}

import cats.data.EitherT
import cats.instances.future._

import net.cymerel.grease.eithert.Statements.NoQuery

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

object Transaction {

  /**
    * executes the passed in function as a single transaction.  If the connection has autocommit turned on, it is
    * turned off for the duration of the transaction and turned back on when finished.  The transaction is committed
    * at the end (or rolled back if errors are encountered), and the connection is closed afterwards.
    *
    * @param callback      the thing to execute
    * @tparam R           type of result
    * @tparam ErrorClass  should be an exception class, or root of an exception class hierarchy
    * @return either a failure (with error mapping provided by errorProducer) or the result of the callback
    */
  def apply[R, ErrorClass](db: JdbcDatabase[ErrorClass], errorProducer: ErrorProducer[ErrorClass])
    (callback: Connection => EitherT[Future, ErrorClass, R])
    (implicit ctx: ExecutionContext): EitherT[Future, ErrorClass, R] = {
    // Every statement in a Query chain runs on this one connection, so they are committed or
    // rolled back together.
    db.withConnection(errorProducer) { connection =>
      // If autocommit cannot even be read, the result is a Left built by errorProducer and the
      // callback never runs.
      Try(connection.getAutoCommit) match {
        case Failure(autoCommitException) =>
          EitherT(Future.successful(Left(errorProducer.onException(autoCommitException))))
        case Success(originalAutoCommit) =>
          (if(originalAutoCommit) {
            // Autocommit is only switched off when it was on, and originalAutoCommit records that
            // so it can be switched back on afterwards.
            Try(connection.setAutoCommit(false)) match {
              // If autocommit cannot be turned off, the flatMap below is skipped, so the callback
              // never runs.
              case Failure(autoCommitException) => EitherT[Future, ErrorClass, Unit](Future.successful(Left(errorProducer.onException(autoCommitException))))
              case Success(_) => EitherT[Future, ErrorClass, Unit](Future.successful(Right{}))
            }
          } else {
            // autocommit is already off, nothing to change
            EitherT[Future, ErrorClass, Unit](Future.successful(Right{}))
          }).flatMap { _ =>
            // Try only catches exceptions thrown while the callback is building its EitherT.
            // Errors that happen later arrive as a Left or a failed Future and are handled by
            // biflatMap.
            val f: EitherT[Future, ErrorClass, R] = Try(callback(connection)) match {
              case Failure(executionException) =>
                // try to roll back
                Try(connection.rollback()) match {
                  case Success(_) =>
                    EitherT(Future.successful(Left(errorProducer.onException(executionException))))
                  // If rollback also fails, only the rollback exception is reported and the
                  // callback's own exception is dropped.
                  case Failure(rollbackException) =>
                    EitherT(Future.successful(Left(errorProducer.onException(rollbackException))))
                }
              case Success(future) =>
                // A failed Future is first turned into a Left through errorProducer, so it is
                // rolled back like any other Left.
                EitherT(future.value.recover { case t: Throwable => Left(errorProducer.onException(t)) }).biflatMap(
                  error => {
                    // try to roll back
                    Try(connection.rollback()) match {
                      // On a clean rollback the callback's error is returned as is and is not
                      // passed through errorProducer.
                      case Success(_) =>
                        EitherT[Future, ErrorClass, R](Future.successful(Left(error)))
                      case Failure(rollbackFailureException) =>
                        // The Left carries both the original error and the exception that made
                        // rollback fail, so neither is lost.
                        EitherT[Future, ErrorClass, R](Future.successful(Left(errorProducer.onException(
                          new RollbackFailureException("Transaction encountered an error during preparation (before committing) and needed to be rolled back but rollback failed with exception. The underlying error was " + error.getClass.getName + " " + error + " and the exception failing rollback was " + rollbackFailureException.getClass.getName + " " + rollbackFailureException.getMessage, error, rollbackFailureException)
                        ))))
                    }
                  },
                  result => {
                    // A commit that throws is rolled back and becomes a Left, so restoring
                    // autocommit below cannot commit the work after all.
                    Try(connection.commit()) match {
                      case Success(_) =>
                        EitherT[Future, ErrorClass, R](Future.successful(Right(result)))
                      case Failure(commitException) =>
                        Try(connection.rollback())
                        EitherT[Future, ErrorClass, R](Future.successful(Left(errorProducer.onException(commitException))))
                    }
                  }
                )
            }

            // in either case, the transaction should be completely committed or rolled back at this point

            // try to give the connection back in the same (auto-commit) state we found it in
            // if autocommit was already off, originalAutoCommit is false and autocommit is left turned off for this connection
            val f2: EitherT[Future, ErrorClass, R] = if(originalAutoCommit) {
              // f2 wraps f and the close step wraps f2, so autocommit is restored before the
              // connection is closed. Restoring is skipped when autocommit was already off.
              EitherTHelpers.always(f, errorProducer) {
                // setAutoCommit on a closed connection would throw, so the restore is skipped once
                // the connection is closed.
                if(connection != null && !connection.isClosed) {
                  connection.setAutoCommit(originalAutoCommit)
                }
              }
            } else {
              // Autocommit was off on entry and was never changed, so there is nothing to restore.
              f
            }

            // the connection is closed once everything is done
            EitherTHelpers.always(f2, errorProducer) {
              // This runs last, after commit or rollback and after the autocommit restore.
              if(connection != null && !connection.isClosed) {
                connection.close()
              }
            }
          }
      }
    }
  }
}

// =======================================================================================================
// Statements

/**
  * Describes differnt statements we can run against the database.  Note that Query describes a sequence
  * of Statements, strung together so that the results flow through them.  This Statement trait only describes
  * a single query, while Query is used to sort out the order of operations for a sequence of Statements which
  * interpret the results of eachother.  QueryCallbackAction is the way the Statement/Query interact and is
  * the result of executing a single query, describing how to interpret/pass on that one result.
  *
  * There are a small number of possibilities represented in QueryCallbackAction, if you have a more complicated
  * situation, simply have the onSuccess produce a new Query (by returning DifferentQuery)
  *
  * WARNING: do not close over things which have a lifecycle outside of the Future -- the JDBC Connection for example
  * may be controlled by a connection pool, and referring to it outside of the Future that is handling your query
  * will result in undefined behavior
  *
  * @tparam Result the type of result (for example a Seq of case class instances)
  * @tparam ErrorClass the error type which should usually be an exception or the root of an exception hierarchy
  */
sealed trait Statement[Result, ErrorClass] {
  // sql, as used in PreparedStatement
  def sql: String

  // data, inserted into sql via PreparedStatement
  def data: Seq[Any]
}

/**
 * Each statement defaults onError to StopExecution, which ends the chain with that error.
 */
object Statements {
  /**
    * Describes a select query, whose result (as produced by mapper) is passed on, and onError, which defaults
    * to just halting execution and returning the error via an either projected future.
    *
    * @param sql statement to be run against the database
    * @param data bind parameters to be inserted into sql by the PreparedStatement
    * @param mapper describes how to map from a jdbc ResultSet (via jdbc's ResultSetMetaData) to a case class/other data structure,
    * @param onError converts an error (likely exception and/or sql state) and decides how to convert to a QueryCallbackAction
    * @tparam Result the type of result (for example a Seq of case class instances)
    * @tparam ErrorClass the error type which should usually be an exception or the root of an exception hierarchy
    */
  case class Select[Result, ErrorClass](sql: String, data: Seq[Any], mapper: Mapper[ErrorClass, Result], onError: ErrorClass => QueryCallbackAction[ErrorClass, Result] = {(error: ErrorClass) => StopExecution[ErrorClass, Result](error)}) extends Statement[Result, ErrorClass]

  /**
    * Describes a single insert into a table that has an auto increment column.  The onSuccess returns Some(id) if
    * an id was returned by the database, otherwise None, so that you can decide how to proceed
    *
    * @param sql statement to be run against the database
    * @param data bind parameters to be inserted into sql by the PreparedStatement
    * @param onSuccess decides what to do next, based on the result of the query
    * @param onError converts an error (likely exception and/or sql state) and decides how to convert to a QueryCallbackAction
    * @tparam Result the type of result (for example a Seq of case class instances)
    * @tparam ErrorClass the error type which should usually be an exception or the root of an exception hierarchy
    */
  case class InsertOneWithAutoIdSafe[Result, ErrorClass](sql: String, data: Seq[Any], onSuccess: Option[Long] => QueryCallbackAction[ErrorClass, Result], onError: ErrorClass => QueryCallbackAction[ErrorClass, Result] = {(error: ErrorClass) => StopExecution[ErrorClass, Result](error)}) extends Statement[Result, ErrorClass]

  /**
    * Describes a single insert into a table that has an auto increment column.  If the driver does not
    * return a single id, the missingIdError will be the error that is passed to onError
    *
    * @param sql statement to be run against the database
    * @param data bind parameters to be inserted into sql by the PreparedStatement
    * @param missingIdError the error that is passed to onError when the database does not return an id
    * @param onSuccess decides what to do next, based on the result of the query
    * @param onError converts an error (likely exception and/or sql state) and decides how to convert to a QueryCallbackAction
    * @tparam Result the type of result (for example a Seq of case class instances)
    * @tparam ErrorClass the error type which should usually be an exception or the root of an exception hierarchy
    */
  case class InsertOneWithAutoId[Result, ErrorClass](sql: String, data: Seq[Any], missingIdError: ErrorClass, onSuccess: Long => QueryCallbackAction[ErrorClass, Result], onError: ErrorClass => QueryCallbackAction[ErrorClass, Result] = {(error: ErrorClass) => StopExecution[ErrorClass, Result](error)}) extends Statement[Result, ErrorClass]

  /**
    * Describes an insert statement into a table with an auto increment column.  Any number of rows may be inserted.
    * onSuccess takes the sequence of ids returned by the database for the insertion
    *
    * @param sql statement to be run against the database
    * @param data bind parameters to be inserted into sql by the PreparedStatement
    * @param onSuccess decides what to do next, based on the result of the query
    * @param onError converts an error (likely exception and/or sql state) and decides how to convert to a QueryCallbackAction
    * @tparam Result the type of result (for example a Seq of case class instances)
    * @tparam ErrorClass the error type which should usually be an exception or the root of an exception hierarchy
    */
  case class InsertWithAutoId[Result, ErrorClass](sql: String, data: Seq[Any], onSuccess: Seq[Long] => QueryCallbackAction[ErrorClass, Result], onError: ErrorClass => QueryCallbackAction[ErrorClass, Result] = {(error: ErrorClass) => StopExecution[ErrorClass, Result](error)}) extends Statement[Result, ErrorClass]

  /**
    * Describes an update to an existing table.  onSuccess is given the number of rows affected by the update.
    *
    * @param sql statement to be run against the database
    * @param data bind parameters to be inserted into sql by the PreparedStatement
    * @param onSuccess decides what to do next, based on the result of the query
    * @param onError converts an error (likely exception and/or sql state) and decides how to convert to a QueryCallbackAction
    * @tparam Result the type of result (for example a Seq of case class instances)
    * @tparam ErrorClass the error type which should usually be an exception or the root of an exception hierarchy
    */
  case class Update[Result, ErrorClass](sql: String, data: Seq[Any], onSuccess: Int => QueryCallbackAction[ErrorClass, Result], onError: ErrorClass => QueryCallbackAction[ErrorClass, Result] = {(error: ErrorClass) => StopExecution[ErrorClass, Result](error)}) extends Statement[Result, ErrorClass]

  // used to describe inserting into a table, aliased from Update
  type Insert[Result, ErrorClass] = Update[Result, ErrorClass]
  // used to describe deleting data in a table, aliased from Update
  type Delete[Result, ErrorClass] = Update[Result, ErrorClass]

  // internal, used to represent a place where no additional query is desired
  case class NoQuery[Result, ErrorClass](qca: QueryCallbackAction[ErrorClass, Result]) extends Statement[Result, ErrorClass] {
    /**
     * Statement requires sql and data, but the shown execution paths match NoQuery before
     * preparing a statement, so this SQL is not executed by them.
     */
    override def sql: String = "select 1"
    override def data: Seq[Any] = Seq.empty
  }
}

// =======================================================================================================
// QueryCallbackAction

/**
  * There are a small number of possibilities represented in QueryCallbackAction, if you have a more complicated
  * situation, simply have the onSuccess produce a new Query (by returning DifferentQuery)
  */
sealed trait QueryCallbackAction[ErrorClass, Result]

/**
  * Stops execution and returns the passed in error.  Does not continue with any queued up statements even if using Begin/andThen
  *
  * @tparam Result the type of result (for example a Seq of case class instances)
  * @tparam ErrorClass the error type which should usually be an exception or the root of an exception hierarchy
  */
case class StopExecution[ErrorClass, Result](error: ErrorClass) extends QueryCallbackAction[ErrorClass, Result]

/**
  * Continues execution by passing the result on to the next statement in a Begin/andThen sequence
  *
  * @param result the result to be passsed on
  * @tparam Result the type of result (for example a Seq of case class instances)
  * @tparam ErrorClass the error type which should usually be an exception or the root of an exception hierarchy
  */
case class Continue[Result, ErrorClass](result: Result) extends QueryCallbackAction[ErrorClass, Result]

/**
  * Continues execution with the provided query, versus with the query specified by Begin/andThen, allowing for
  * query bifurcation based on a result, as well as more complicated things like queries that iterate (by referring
  * back to themselves recursively until some condition is met)
  *
  * @param query the query to execute next
  * @tparam Result the type of result (for example a Seq of case class instances)
  * @tparam ErrorClass the error type which should usually be an exception or the root of an exception hierarchy
  */
case class DifferentQuery[Result, ErrorClass](query: Query[Result, ErrorClass]) extends QueryCallbackAction[ErrorClass, Result]

// =======================================================================================================
// Query and related classes

/**
  * Query represents a query we will eventually execute, after we've given it a JdbcDatabase (which gives us a Connection)
  * You build Queries using either Begin[Result, ErrorClass](stmt:Statement[Result, ErrorClass]):Query[Result, ErrorClass]
  * or FirstQuery(stmt:Statement[Result, ErrorClass])
  * Queries are created via andThen and andThenEither on FirstQuery or SubsequentQuery
  * Queries are materialized/executed via commit
  *
  * @tparam Result the type of result (for example a Seq of case class instances)
  * @tparam ErrorClass the error type which should usually be an exception or the root of an exception hierarchy
  */
sealed abstract class Query[Result, ErrorClass](implicit ctx: ExecutionContext) {

  /**
   * Follows previous links down to the root FirstQuery, with recursion depth equal to the chain
   * length.
   */
  private def getFirst(subsequentQuery: SubsequentQuery[_, _, ErrorClass]): FirstQuery[_, ErrorClass] = {
    subsequentQuery.previous match {
      case x:FirstQuery[_, ErrorClass] =>
        x
      case x:SubsequentQuery[_, _, ErrorClass] =>
        getFirst(x)
    }
  }

  /**
    * Using the passed in JdbcDatabase, materializes a final Query with a Connection, and executes the query (including any previous
    * queries in the case of a sequence, ie including ones leading up to it but not including any that come after it).
    */
  def commit(db: JdbcDatabase[ErrorClass], errorProducer: ErrorProducer[ErrorClass]): EitherT[Future, ErrorClass, Result]

  /**
    * Internal method for executing a query with a connection.  Gives the result to the callback so you can act
    * on the result.  This sounds like the previous sentence fragment, by gets more dicey with
    * list(query(1,2,bleh),query(3,4,monkey),...) where the result of each query in the list needs to be handled
    * without running the statements inside another transaction
    */
  protected[eithert] def executeWithCallback[Next](db: JdbcDatabase[ErrorClass], errorProducer: ErrorProducer[ErrorClass], callback: (Result, Connection, Seq[Statement[_, ErrorClass]]) => EitherT[Future, ErrorClass, Next]): EitherT[Future, ErrorClass, Next]

  /**
    * Describes the next step in a Query. Prepare is passed the result from the previous step and must construct a new
    * Statement(query) with which Query will execute.
    *
    * @param prepare prepares a new statement with which to query
    * @tparam Next the type of result the next Statement (from prepare) produces
    * @return a new Query which, when executed, will execute the previous Query(ies), then run the newly prepared query
    */
  def andThen[Next](prepare: Result => Statement[Next, ErrorClass]): Query[Next, ErrorClass] = andThenEither((result: Result) => Right(prepare(result)))

  /**
    * Describes the next step in a Query. Prepare is passed the result from the previous step and must construct a new
    * Statement(query), wrapped in an Either projection, with which Query will execute. If the Either is a Left, the
    * error will be passed forward (ie it will stop the execution of the query, returning that error)
    *
    * @param prepare prepares a new statement with which to query
    * @tparam Next the type of result the next Statement (from prepare) produces
    * @return a new Query which, when executed, will execute the previous Query(ies), then run the newly prepared query
    */
  def andThenEither[Next](prepare: Result => Either[ErrorClass, Statement[Next, ErrorClass]]): Query[Next, ErrorClass] = SubsequentQuery(prepare, this)

  /**
    * Like andThen, except more than one query is generated from the result of the previous statement.  When each of
    * the queries prepared from prepares are done executing, that final result is discarded and the result of this call
    * to andThenAll is a Seq of the results for each of the statements in prepares.
    *
    * This can be used to run a bunch of update/delete/insert queries, for example to run a bunch of updates on a single
    * table, after having done a select which figures out what to change in that table.
    *
    * @param prepares generates the statements to run
    * @tparam Next type of result from a single one of the generated Statements
    * @return a new query which will generate a sequence of results where each individual result comes from one of the
    *         generated statements
    */
  def andThenAll[Next](prepares: Result => Seq[Statement[Next, ErrorClass]]): Query[Seq[Next], ErrorClass] = {
    // prepares must return at least one statement, because head throws NoSuchElementException on
    // an empty Seq. For [s1, s2, s3] the chain is s1, then (record r1, run s2), then (record r2,
    // run s3), then (record r3, Continue([r1, r2, r3])).
    andThenQuery{ myResult =>
      // A fresh builder is made on each run of this closure, so committing the same Query twice
      // does not mix results.
      val itemsCollected = Seq.newBuilder[Next]
      // The statements are generated only when the previous result is available, at execution
      // time.
      val nextQueries = prepares(myResult)
      val head = nextQueries.head
      val tail = nextQueries.tail
      // Begin(head) is reached through DifferentQuery, so it runs on the current connection, not
      // in a new transaction.
      var last:Query[Next, ErrorClass] = Begin(head)
      tail.foreach{ next =>
        // Each link records the previous statement's result before handing on the next statement,
        // which keeps the results in statement order.
        last = SubsequentQuery({ (item:Next) =>
          itemsCollected += item
          Right(next)
        }, last)
      }
      // The last result is added before result() is called, so the Seq holds one entry per
      // statement.
      SubsequentQuery({ (lastItem:Next) =>
        itemsCollected += lastItem
        Right(NoQuery(Continue(itemsCollected.result())))
      }, last)
    }
  }

  /**
    * Like andThenAll, except done in a way that returns an either instead, similar to how andThen relates to
    * andThenEither.
    * @param prepares generates the statements to run
    * @tparam Next type of result from a single one of the generated Statements
    * @return a new query which will generate a sequence of results where each individual result comes from one of the
    *         generated statements
    */
  def andThenAllEither[Next](prepares: Result => Either[ErrorClass, Seq[Statement[Next, ErrorClass]]]): Query[Seq[Next], ErrorClass] = {
    // A Left from prepares skips the chain building entirely and stops execution with that error.
    andThenEitherQuery{ myResult =>
      prepares(myResult).map { nextQueries =>
        // A fresh builder is made for every run, as in andThenAll.
        val itemsCollected = Seq.newBuilder[Next]
        // As in andThenAll, a Right with an empty Seq makes head throw.
        val head = nextQueries.head
        val tail = nextQueries.tail
        var last: Query[Next, ErrorClass] = Begin(head)
        tail.foreach { next =>
          last = SubsequentQuery({ (item: Next) =>
            itemsCollected += item
            Right(next)
          }, last)
        }
        SubsequentQuery({ (lastItem: Next) =>
          itemsCollected += lastItem
          Right(NoQuery(Continue(itemsCollected.result())))
        }, last)
      }
    }
  }

  /**
    * Like andThenAll, except the results of the generated statements are discarded and the result is the value
    * returned by prepares alongside the statements
    */
  def andThenAllReturning[R](prepares: Result => (R, Seq[Statement[Unit, ErrorClass]])): Query[R, ErrorClass] = {
    // The Unit results of the statements are discarded. Only finalResult, computed before any of
    // them runs, is returned.
    andThenQuery{ myResult =>
      val (finalResult, nextQueries) = prepares(myResult)
      // This requires at least one statement, just as andThenAll does.
      val head = nextQueries.head
      val tail = nextQueries.tail
      var last:Query[Unit, ErrorClass] = Begin(head)
      tail.foreach{ next =>
        // Each link ignores its Unit input and returns the next statement.
        last = SubsequentQuery({ (item:Unit) => Right(next) }, last)
      }
      // All statements have run before finalResult is returned.
      SubsequentQuery({ (lastItem:Unit) => Right(NoQuery(Continue(finalResult)))}, last)
    }
  }

  /**
    * Either variant of andThenAllReturning, a Left from prepares stops execution with that error.
    */
  def andThenAllReturningEither[R](prepares: Result => Either[ErrorClass, (R, Seq[Statement[Unit, ErrorClass]])]): Query[R, ErrorClass] = {
    andThenEitherQuery{ myResult =>
      prepares(myResult) match {
        case Right((finalResult, nextQueries)) =>
          val head = nextQueries.head
          val tail = nextQueries.tail
          var last:Query[Unit, ErrorClass] = Begin(head)
          tail.foreach{ next =>
            last = SubsequentQuery({ (item:Unit) => Right(next) }, last)
          }
          Right(SubsequentQuery({ (lastItem:Unit) => Right(NoQuery(Continue(finalResult)))}, last))
        // No statement from this step runs and the error stops the chain.
        case Left(error) =>
          Left(error)
      }
    }
  }

  /**
    * Similar to andThen, except instead of nesting the resulting Statement inside a new Query inside a sequence of Statements,
    * use this version to return a totally different query.  This can be useful for iterating over recursive calls by having
    * the final destination of the new query point back to the beginning of the first query, but be warned that the JVM will not
    * like it if you actually iterate lots of times using this method (because it is not optimizing the tail call, use a while
    * loop instead in that case)
    *
    * @param prepare a function to give you a previous result and expects a new query to execute next
    * @tparam Next the type of result the next Statement (from prepare) produces
    * @return a new Query which, when executed, will either return the query from prepare or stop and return an error
    */
  def andThenQuery[Next](prepare: Result => Query[Next, ErrorClass]): Query[Next, ErrorClass] = flatMap(prepare)

  // implementing flatmap allows using map, and using this in for comprehensions which is a particularly nice bit of sugar when you need it
  def flatMap[Next](prepare: Result => Query[Next, ErrorClass]): Query[Next, ErrorClass] = SubsequentQuery({ (previousResult:Result) => Right(NoQuery(DifferentQuery(prepare(previousResult)))) }, this)

  /**
    * Similar to andThenQuery, except with the option to return an error which will be passed forward (ie it will stop
    * the execution of the query, returning that the provided error)
    *
    * @param prepare like in andThenQuery, a function to produce the next query to execute
    * @tparam Next the type of result the next Statement (from prepare) produces
    * @return a new Query which, when executed, will either return the query from prepare or stop and return an error
    */
  def andThenEitherQuery[Next](prepare: Result => Either[ErrorClass, Query[Next, ErrorClass]]): Query[Next, ErrorClass] = SubsequentQuery({ (previousResult:Result) => prepare(previousResult) match {case Right(nextQuery) => Right(NoQuery(DifferentQuery(nextQuery))) case Left(error) => Left(error)} }, this)

  /**
    * Executes stmt using the passed in connection, preparedStatement, and runs any onSuccess or onError logic, returning
    * the proper QueryCallbackAction
    */
  protected def runQuery(db: JdbcDatabase[ErrorClass], errorProducer: ErrorProducer[ErrorClass], connection: Connection, statement: PreparedStatement, stmt: Statement[Result, ErrorClass]): EitherT[Future, ErrorClass, QueryCallbackAction[ErrorClass, Result]] = {
      // Every Left from the database call is turned into Right(onError(error)). The default
      // onError, StopExecution, becomes a Left again in the caller, while a custom onError can
      // recover by returning Continue or DifferentQuery.
      stmt match {
        // Select has no onSuccess, so a successful mapping always continues with the mapped value.
        case select: Statements.Select[Result, ErrorClass] =>
          db.select(connection, statement, errorProducer, select.mapper).transform{
            case Left(error) => Right(select.onError(error))
            case Right(mappedValue) => Right(Continue(mappedValue))
          }
        case insertOne: Statements.InsertOneWithAutoIdSafe[Result, ErrorClass] =>
          db.insertOneWithAutoIdSafe(connection, statement, errorProducer).transform{
            case Left(error) => Right(insertOne.onError(error))
            case Right(mappedValue) => Right(insertOne.onSuccess(mappedValue))
          }
        case insertOne: Statements.InsertOneWithAutoId[Result, ErrorClass] =>
          db.insertOneWithAutoId(connection, statement, errorProducer, insertOne.missingIdError).transform{
            case Left(error) => Right(insertOne.onError(error))
            case Right(mappedValue) => Right(insertOne.onSuccess(mappedValue))
          }
        case insert: Statements.InsertWithAutoId[Result, ErrorClass] =>
          db.insertWithAutoId(connection, statement, errorProducer).transform{
            case Left(error) => Right(insert.onError(error))
            case Right(mappedValue) => Right(insert.onSuccess(mappedValue))
          }
        case update: Statements.Update[Result, ErrorClass] =>
          db.update(connection, statement, errorProducer).transform{
            case Left(error) => Right(update.onError(error))
            case Right(mappedValue) => Right(update.onSuccess(mappedValue))
          }
        // NoQuery makes no database call and returns its stored action unchanged.
        case noQuery: Statements.NoQuery[Result, ErrorClass] =>
          EitherT(Future.successful(Right(noQuery.qca)))
      }
    }

  /**
    * Transforms the results of the query.  This is done in a way that the mapper does not have to worry about actually
    * running the query, simply on mapping results to a new set of results via mapper.
    *
    * This can be used for things like mapping from a Seq[db row case class] to a Seq[application specific case class]
    * or to convert from Seq[] to Option[] (taking the first element, and throwing away the rest)
    *
    * Example:
    *   Begin(select* from users where id=3).map(_.headOption)
    *
    * WARNING: map body is executed from within the future processing the query result, therefore try to consider
    * whether stuff within map needs to be executed within the transaction or not.
    */
  def map[Next](mapper: Result => Next): Query[Next, ErrorClass] = andThen{(next:Result) => NoQuery(Continue(mapper(next)))}
}

// always a part of every query chain (and sometimes the only part)
// this holds the first statement to run, everything else is wrapped in SubsequentQuery
protected[eithert] case class FirstQuery[Result, ErrorClass](stmt: Statement[Result, ErrorClass])(implicit ctx: ExecutionContext) extends Query[Result, ErrorClass] {

  /**
    * executes the query by running stmt inside a new transaction
    */
  protected def executeTopLevel[Next](db: JdbcDatabase[ErrorClass], errorProducer: ErrorProducer[ErrorClass], callback: (Result, Connection, Seq[Statement[_, ErrorClass]]) => EitherT[Future, ErrorClass, Next]): EitherT[Future, ErrorClass, Next] = {
    // This is the only place in Query where a Transaction is opened. Every other path, including
    // DifferentQuery, passes the existing connection on, so nested and follow-up queries join this
    // transaction.
    Transaction(db, errorProducer) { connection =>
      executeTopLevel(connection, db, errorProducer, callback)
    }
  }

  // used when more than one query must be executed in a single transaction
  protected[eithert] def executeTopLevel[Next](connection: Connection, db: JdbcDatabase[ErrorClass], errorProducer: ErrorProducer[ErrorClass], callback: (Result, Connection, Seq[Statement[_, ErrorClass]]) => EitherT[Future, ErrorClass, Next]): EitherT[Future, ErrorClass, Next] = {
    // NoQuery is matched before any PreparedStatement is created, so its placeholder sql is never
    // sent to the database from here.
    stmt match {
      case notActuallyAQuery: Statements.NoQuery[Result, ErrorClass] =>
        notActuallyAQuery.qca match {
          case StopExecution(error) =>
            EitherT(Future.successful(Left(error)))
          case Continue(result) =>
            // in this case nothing was executed, and it is up to the callback to run the query if it wants it ran
            callback(result, connection, Seq(stmt))
          case DifferentQuery(query) =>
            // nothing was executed for this statement, the different query runs in its place
            query match {
              case firstQuery: FirstQuery[Result, ErrorClass] =>
                // This statement produced no SQL of its own but is still prepended to the list
                // handed to the callback.
                firstQuery.executeTopLevel(connection, db, errorProducer, (result, connection, statements) => callback(result, connection, stmt +: statements))
              case subsequentQuery: SubsequentQuery[Result, _, ErrorClass] =>
                subsequentQuery.executePreviousFirstWithConnection(connection, db, errorProducer, subsequentQuery.previous, (result, connection, statements) => callback(result, connection, stmt +: statements))
            }
        }
      case _ =>
        // All statement kinds, selects included, are prepared with generated-key retrieval;
        // runQuery picks the matching db call.
        db.withPreparedStatementGeneratingKeys(connection, stmt.sql, stmt.data, errorProducer){ statement =>
          runQuery(db, errorProducer, connection, statement, stmt).flatMap[ErrorClass, Next]{
            // A Left from here reaches Transaction, which rolls back everything this connection
            // has run so far.
            case StopExecution(error) =>
              EitherT(Future.successful(Left(error)))
            case Continue(result) =>
              callback(result, connection, Seq(stmt))
            case DifferentQuery(query) =>
              query match {
                case firstQuery: FirstQuery[Result, ErrorClass] =>
                  firstQuery.executeTopLevel(connection, db, errorProducer, (result, connection, statements) => callback(result, connection, stmt +: statements))
                case subsequentQuery: SubsequentQuery[Result, _, ErrorClass] =>
                  subsequentQuery.executePreviousFirstWithConnection(connection, db, errorProducer, subsequentQuery.previous, (result, connection, statements) => callback(result, connection, stmt +: statements))
              }
          }
        }
    }
  }

  /**
   * Committing or chaining from a FirstQuery always opens a new Transaction.
   */
  override protected[eithert] def executeWithCallback[Next](db: JdbcDatabase[ErrorClass], errorProducer: ErrorProducer[ErrorClass], callback: (Result, Connection, Seq[Statement[_, ErrorClass]]) => EitherT[Future, ErrorClass, Next]): EitherT[Future, ErrorClass, Next] = {
    executeTopLevel(db, errorProducer, callback)
  }

  def commit(db: JdbcDatabase[ErrorClass], errorProducer: ErrorProducer[ErrorClass]): EitherT[Future, ErrorClass, Result] = {
    // This final callback ignores the connection and the statement list and returns the result.
    executeTopLevel(db, errorProducer, (r: Result, c: Connection, s: Seq[Statement[_, ErrorClass]]) => EitherT(Future.successful(Right(r))))
  }
}

// After the first query, all additional queries are held by this
protected[eithert] case class SubsequentQuery[Result, Previous, ErrorClass](prepare: Previous => Either[ErrorClass, Statement[Result, ErrorClass]], previous: Query[Previous, ErrorClass])(implicit ctx: ExecutionContext) extends Query[Result, ErrorClass] {

  /**
   * This walks down the previous links to the root FirstQuery on an already open connection,
   * without opening a new Transaction. Each level's step is wrapped as the callback of the level
   * below, so statements run root first. For example, with chain SQ(g, SQ(f, FQ(a))), a runs
   * first, then f's statement, then g's.
   */
  protected[eithert] def executePreviousFirstWithConnection[Next](connection: Connection, db: JdbcDatabase[ErrorClass], errorProducer: ErrorProducer[ErrorClass], previous: Query[Previous, ErrorClass], callback: (Result, Connection, Seq[Statement[_, ErrorClass]]) => EitherT[Future, ErrorClass, Next]): EitherT[Future, ErrorClass, Next] = {
    previous match {
      case firstQuery: FirstQuery[Previous, ErrorClass] =>
        firstQuery.executeTopLevel(connection, db, errorProducer, (previousResult, connection, previousStatements) =>
          executeThisQueryThenCallCallback(previousResult, connection, db, errorProducer, previous, previousStatements, callback)
        )
      case subsequentQuery: SubsequentQuery[Previous, _, ErrorClass] =>
        subsequentQuery.executePreviousFirstWithConnection(connection, db, errorProducer, subsequentQuery.previous, (previousResult, connection, previousStatements) =>
          executeThisQueryThenCallCallback(previousResult, connection, db, errorProducer, previous, previousStatements, callback)
        )
    }
  }

  /**
   * prepare is called only after the predecessor has finished, so it always sees that
   * predecessor's real result.
   */
  protected def executeThisQueryThenCallCallback[Next](previousResult: Previous, connection: Connection, db: JdbcDatabase[ErrorClass], errorProducer: ErrorProducer[ErrorClass], previous: Query[Previous, ErrorClass], previousStatements: Seq[Statement[_, ErrorClass]], callback: (Result, Connection, Seq[Statement[_, ErrorClass]]) => EitherT[Future, ErrorClass, Next]): EitherT[Future, ErrorClass, Next] = {
    prepare(previousResult) match {
      // Nothing runs for this step. Because the chain lives inside Transaction, the resulting Left
      // also rolls back the statements that earlier steps already ran.
      case Left(error) =>
        // in this case nothing was executed, and it is up to the error handler to do whatever 'undo' logic might be desired
        EitherT(Future.successful(Left(error)))
      case Right(stmt) =>

        stmt match {
          case notActuallyAQuery: Statements.NoQuery[Result, ErrorClass] =>
            notActuallyAQuery.qca match {
              case StopExecution(error) =>
                EitherT(Future.successful(Left(error)))
              case Continue(result) =>
                // The NoQuery is appended to the statement list even though no SQL was executed
                // for it.
                callback(result, connection, previousStatements :+ stmt)
              case DifferentQuery(query) =>
                query match {
                  case firstQuery: FirstQuery[Result, ErrorClass] =>
                    // we discard the previousStatements because we are sending it to a FirstQuery, so it only cares about itself and what follows that
                    firstQuery.executeTopLevel(connection, db, errorProducer, (result, connection, statements) => callback(result, connection, statements :+ stmt))
                  case subsequentQuery: SubsequentQuery[Result, _, ErrorClass] =>
                    subsequentQuery.executePreviousFirstWithConnection(connection, db, errorProducer, subsequentQuery.previous, (result, connection, statements) => callback(result, connection, statements :+ stmt))
                }
              }
          case _ =>
            db.withPreparedStatementGeneratingKeys(connection, stmt.sql, stmt.data, errorProducer){ statement =>
              runQuery(db, errorProducer, connection, statement, stmt).flatMap[ErrorClass, Next]{
                case StopExecution(error) =>
                  EitherT(Future.successful(Left(error)))
                case Continue(result) =>
                  // The statement that just ran is appended after those that ran before it.
                  callback(result, connection, previousStatements :+ stmt)
                case DifferentQuery(query) =>
                  query match {
                    case firstQuery: FirstQuery[Result, ErrorClass] =>
                      // we discard the previousStatements because we are sending it to a FirstQuery, so it only cares about itself and what follows that
                      firstQuery.executeTopLevel(connection, db, errorProducer, (result, connection, statements) => callback(result, connection, statements :+ stmt))
                    case subsequentQuery: SubsequentQuery[Result, _, ErrorClass] =>
                      subsequentQuery.executePreviousFirstWithConnection(connection, db, errorProducer, subsequentQuery.previous, (result, connection, statements) => callback(result, connection, statements :+ stmt))
                  }
              }
            }
          }
        }
      }

  /**
   * previous.executeWithCallback eventually reaches the root FirstQuery, which opens the single
   * Transaction for the whole chain.
   */
  protected def executePreviousFirst[Next](db: JdbcDatabase[ErrorClass], errorProducer: ErrorProducer[ErrorClass], previous: Query[Previous, ErrorClass], callback: (Result, Connection, Seq[Statement[_, ErrorClass]]) => EitherT[Future, ErrorClass, Next]): EitherT[Future, ErrorClass, Next] = {
    // The callback runs this step's statement once previous has produced its result.
    previous.executeWithCallback(db, errorProducer, (r, c, s) => executeThisQueryThenCallCallback(r, c, db, errorProducer, previous, s, callback))
  }

  /**
   * A SubsequentQuery never starts its own transaction; it always defers to previous.
   */
  override protected[eithert] def executeWithCallback[Next](db: JdbcDatabase[ErrorClass], errorProducer: ErrorProducer[ErrorClass], callback: (Result, Connection, Seq[Statement[_, ErrorClass]]) => EitherT[Future, ErrorClass, Next]): EitherT[Future, ErrorClass, Next] = {
    executePreviousFirst(db, errorProducer, previous, callback)
  }

  /**
   * The final callback ignores the connection and the statement list and returns only the result.
   */
  protected def executeBottomLevel(db: JdbcDatabase[ErrorClass], errorProducer: ErrorProducer[ErrorClass]): EitherT[Future, ErrorClass, Result] = {
    executePreviousFirst(db, errorProducer, previous, (r:Result, c:Connection, s:Seq[Statement[_, ErrorClass]]) => EitherT(Future.successful(Right(r))))
  }

  /**
   * For Begin(a).andThen(f).andThen(g).commit, a runs first, then f's statement, then g's, all in
   * one transaction, and the result is g's.
   */
  override def commit(db: JdbcDatabase[ErrorClass], errorProducer: ErrorProducer[ErrorClass]): EitherT[Future, ErrorClass, Result] = {
    executeBottomLevel(db, errorProducer)
  }
}

object Begin {
  def apply[Result, ErrorClass](stmt: Statement[Result, ErrorClass])(implicit ctx: ExecutionContext): Query[Result, ErrorClass] = {
    // A single statement forms a chain root that opens its own Transaction on commit.
    FirstQuery(stmt)
  }
  def apply[Result, ErrorClass](stmts: Seq[Statement[Result, ErrorClass]])(implicit ctx: ExecutionContext): Query[Seq[Result], ErrorClass] = {
    // The NoQuery seed runs no SQL, so the first real statement is stmts.head. An empty stmts
    // throws from head inside the transaction callback, and Transaction catches it, rolls back and
    // returns Left(errorProducer.onException(...)).
    FirstQuery[Unit, ErrorClass](Statements.NoQuery[Unit, ErrorClass](Continue(()))).andThenAll{ _ => stmts}
  }
}
