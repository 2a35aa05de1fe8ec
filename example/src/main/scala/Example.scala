/*
 * Builds one fruit table and writes to it through the blocking repository, the Future-based
 * repository and an eithert chain, in that order. All three share the h2 data source, so each read
 * shows every fruit stored so far. The blocking Database creates the table first, because the
 * other two paths assume it exists. Each asynchronous result is awaited before the next step, so
 * the inserts cannot interleave.
 */
import java.sql.ResultSet
import javax.sql.DataSource
import scala.collection.mutable.ListBuffer
import scala.concurrent.{Await, ExecutionContext}
import scala.concurrent.duration.*
import org.h2.jdbcx.JdbcDataSource
import net.cymerel.grease.{JdbcDatabase, JdbcDatabaseAsync, Queries, QueriesAsync}
import net.cymerel.grease.eithert
import net.cymerel.grease.eithert.{Begin, Continue, Statements}

case class Fruit(id: Long, name: String)

/**
 * Stores fruit in an in-memory H2 database through each of the library's three traits, reads the
 * rows back and prints them.
 */
object Example:
  given ExecutionContext = ExecutionContext.global

  /**
   * One DataSource for all three APIs; DB_CLOSE_DELAY=-1 keeps the in-memory table alive between
   * calls that each open and close a connection.
   */
  val h2: DataSource =
    val source = new JdbcDataSource()
    source.setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1")
    source

  /**
   * Consumes all rows of a result set selecting id and name, so callers must pass a fresh result
   * set.
   */
  def readFruit(resultSet: ResultSet): Seq[Fruit] =
    val fruit = ListBuffer[Fruit]()
    while resultSet.next() do fruit += Fruit(resultSet.getLong("id"), resultSet.getString("name"))
    fruit.result()

  val insertSql = "INSERT INTO fruit(name) VALUES (?)"
  val selectSql = "SELECT id, name FROM fruit ORDER BY id"

  object Database extends JdbcDatabase:
    def dataSource: DataSource = h2

  object FruitRepository extends Queries[Fruit]:
    protected def db: JdbcDatabase = Database
    protected def mapSelectStar(resultSet: ResultSet): Seq[Fruit] = readFruit(resultSet)
    /**
     * Returns the key generated for the new row, so the first call gives 1.
     */
    def add(name: String): Long = insert(insertSql, Seq(name))
    def all: Seq[Fruit] = selectStar(selectSql)

  object AsyncDatabase extends JdbcDatabaseAsync:
    def dataSource: DataSource = h2
    def dbCtx: ExecutionContext = ExecutionContext.global

  object AsyncFruitRepository extends QueriesAsync[Fruit]:
    protected def db: JdbcDatabaseAsync = AsyncDatabase
    protected def mapSelectStar(resultSet: ResultSet): Seq[Fruit] = readFruit(resultSet)
    def add(name: String) = insert(insertSql, Seq(name))
    def all = selectStar(selectSql)

  object EitherDatabase extends eithert.JdbcDatabase[Throwable]:
    protected def dataSource: DataSource = h2
    protected def dbCtx: ExecutionContext = ExecutionContext.global

  object Errors extends eithert.ErrorProducer[Throwable]:
    /**
     * Keeps the Throwable itself as the error, so a Left from the chain holds the exception that
     * occurred.
     */
    def onException(exception: Throwable): Throwable = exception

  object FruitMapper extends eithert.Mapper[Throwable, Seq[Fruit]]:
    def mapResult(resultSet: ResultSet): Either[Throwable, Seq[Fruit]] = Right(readFruit(resultSet))

  def main(args: Array[String]): Unit =
    Database.execute("CREATE TABLE fruit(id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50))")

    FruitRepository.add("apple")
    println(s"JdbcDatabase read: ${FruitRepository.all}")

    Await.result(AsyncFruitRepository.add("banana"), 10.seconds)
    println(s"JdbcDatabaseAsync read: ${Await.result(AsyncFruitRepository.all, 10.seconds)}")

    // The Update's row count goes into Continue and is ignored by the Select. commit then runs
    // both in one transaction and gives an EitherT, whose `value` Future is awaited below and
    // printed as a Right or a Left.
    val chain = Begin(Statements.Update[Int, Throwable](insertSql, Seq("cherry"), rows => Continue(rows)))
      .andThen(_ => Statements.Select(selectSql, Seq.empty, FruitMapper))
      .commit(EitherDatabase, Errors)
    println(s"eithert.JdbcDatabase read: ${Await.result(chain.value, 10.seconds)}")

    // exec:java would otherwise wait on the idle pool threads before it returns, so the program exits explicitly.
    sys.exit(0)
