/*
 * Tests the blocking JdbcDatabase API against an in-memory H2 database named "sync", and holds the
 * helpers the asynchronous test reuses. Those helpers are the H2 factory and row readers, Person,
 * and the Flag/Flags bitmask pair. Every test that touches rows creates its own table through
 * `table`, then checks one behaviour. The behaviours are DDL results, selects with and without a
 * caller's connection, row counts, generated ids, commit flags, how each supported kind of value
 * is bound and read back, bitmask arithmetic, placeholder strings and the Queries repository.
 */
package net.cymerel.grease

import java.io.ByteArrayInputStream
import java.sql.{ResultSet, SQLException}
import java.time.Instant
import javax.sql.DataSource
import scala.collection.mutable.ListBuffer
import org.h2.jdbcx.JdbcDataSource
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

object H2:
  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes. Without
   * it, tables created in one call would vanish before the next call, because each call opens and
   * closes its own connection.
   */
  def apply(name: String): DataSource =
    val source = new JdbcDataSource()
    source.setURL(s"jdbc:h2:mem:$name;DB_CLOSE_DELAY=-1")
    source

  /**
   * Consumes every remaining row of the result set and keeps the rows in the query's order. An
   * empty result gives an empty Seq.
   */
  def names(resultSet: ResultSet): Seq[String] =
    val names = ListBuffer[String]()
    while resultSet.next() do names += resultSet.getString("name")
    names.result()

  def people(resultSet: ResultSet): Seq[Person] =
    val people = ListBuffer[Person]()
    while resultSet.next() do people += Person(resultSet.getLong("id"), resultSet.getString("name"))
    people.result()

case class Person(id: Long, name: String)

/**
 * The bitmask test expects a flag's power to be 2 raised to its index, so Flag(3).power is 8.
 */
case class Flag(index: Int) extends BitmaskFlag
/**
 * Passing the constructor lets Bitmask build a new Flags for each enable, disable or set, instead
 * of returning the base type.
 */
class Flags(value: BigInt) extends Bitmask[Flag, Flags](value, Flags(_))

class JdbcDatabaseTest:
  /**
   * Nested in the test class, so each test instance gets its own Db object. All of them open the
   * same named H2 database, so tables persist across tests.
   */
  object Db extends JdbcDatabase:
    val dataSource: DataSource = H2("sync")

  object People extends Queries[Person]:
    protected def db: JdbcDatabase = Db
    protected def mapSelectStar(resultSet: ResultSet): Seq[Person] = H2.people(resultSet)
    def all(table: String) = selectStar(s"SELECT * FROM $table ORDER BY id")
    def byName(table: String, name: String) = selectOne(s"SELECT * FROM $table WHERE name = ?", Seq(name))
    def add(table: String, name: String) = insert(s"INSERT INTO $table(name) VALUES (?)", Seq(name))
    def total(table: String) = count(s"SELECT COUNT(*) FROM $table")
    def rename(table: String, from: String, to: String) = update(s"UPDATE $table SET name = ? WHERE name = ?", Seq(to, from))
    def missing[B](asked: Seq[B], received: Seq[B]) = missingIds(true, asked, received)

  def table(name: String): String =
    Db.execute(s"CREATE TABLE $name(id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20))")
    name

  @Test def executeRunsDdl(): Unit =
    // JDBC's execute returns false when the statement yields no result set, as DDL does.
    assertFalse(Db.execute("CREATE TABLE ddl(id INT)"))
    assertEquals(1, Db.update("INSERT INTO ddl VALUES (1)"))

  @Test def selectReadsRowsWithAndWithoutACallersConnection(): Unit =
    val t = table("sel")
    Db.update(s"INSERT INTO $t(name) VALUES (?), (?)", Seq("ann", "bob"))
    assertEquals(Seq("bob"), Db.select(s"SELECT name FROM $t WHERE name = ?", Seq("bob"))(H2.names))
    Db.withConnection { connection =>
      assertEquals(Seq("ann", "bob"), Db.select(connection, s"SELECT name FROM $t ORDER BY id", Seq.empty)(H2.names))
      // withStatement is given a statement the caller prepared, and select then reads through that
      // exact statement rather than preparing one from SQL text.
      Db.withStatement(connection.prepareStatement(s"SELECT name FROM $t WHERE id = 1")) { statement =>
        assertEquals(Seq("ann"), Db.select(connection, statement)(H2.names))
      }
    }

  @Test def updateAndInsertCountRowsAndOneMeansExactlyOne(): Unit =
    val t = table("upd")
    // Row count trace: a and b give 2, c gives 1, and the two-row insertOne returns false but
    // still stores d and e, so the update touches 5 rows. Then `id > 3` matches two rows, so
    // updateOne is false.
    assertEquals(2, Db.insert(s"INSERT INTO $t(name) VALUES (?), (?)", Seq("a", "b")))
    assertTrue(Db.insertOne(s"INSERT INTO $t(name) VALUES (?)", Seq("c")))
    assertFalse(Db.insertOne(s"INSERT INTO $t(name) VALUES (?), (?)", Seq("d", "e")))
    assertEquals(5, Db.update(s"UPDATE $t SET name = name"))
    assertTrue(Db.updateOne(s"UPDATE $t SET name = ? WHERE name = ?", Seq("z", "a")))
    assertFalse(Db.updateOne(s"UPDATE $t SET name = ? WHERE name = ?", Seq("z", "nobody")))
    assertFalse(Db.updateOne(s"UPDATE $t SET name = ? WHERE id > ?", Seq("y", 3)))

  @Test def insertWithAutoIdGivesGeneratedIds(): Unit =
    val t = table("ids")
    assertEquals(Seq(1L, 2L), Db.insertWithAutoId(s"INSERT INTO $t(name) VALUES (?), (?)", Seq("a", "b")))
    assertEquals(Some(3L), Db.insertOneWithAutoId(s"INSERT INTO $t(name) VALUES (?)", Seq("c")))

  /**
   * The rollback discards a, b and c but not the ids they used, so d gets 4 and e gets 5. The
   * select without a connection opens a separate one and sees only committed rows, hence the empty
   * Seq before d and e are committed.
   */
  @Test def callersConnectionCommitsOnlyWhenAsked(): Unit =
    val t = table("tx")
    val insert = s"INSERT INTO $t(name) VALUES (?)"
    Db.withConnection { connection =>
      connection.setAutoCommit(false)
      assertEquals(1, Db.insert(connection, insert, Seq("a"), false))
      assertTrue(Db.updateOne(connection, insert, Seq("b"), false))
      assertEquals(Seq(3L), Db.insertWithAutoId(connection, insert, Seq("c"), false))
      assertEquals(Seq("a", "b", "c"), Db.select(connection, s"SELECT name FROM $t ORDER BY id", Seq.empty)(H2.names))
      connection.rollback()
      assertEquals(Seq.empty, Db.select(s"SELECT name FROM $t")(H2.names))
      assertTrue(Db.insertOne(connection, insert, Seq("d"), true))
      assertEquals(Some(5L), Db.insertOneWithAutoId(connection, insert, Seq("e"), true))
      connection.rollback()
    }
    assertEquals(Seq("d", "e"), Db.select(s"SELECT name FROM $t ORDER BY id")(H2.names))

  @Test def badSqlThrows(): Unit =
    assertThrows(classOf[SQLException], () => Db.update("UPDATE no_such_table SET x = 1"))

  @Test def everySupportedKindBindsAndReadsBack(): Unit =
    Db.execute("CREATE TABLE kinds(s VARCHAR(5), i INT, l BIGINT, f REAL, d DOUBLE PRECISION, b BOOLEAN, bi BIGINT, " +
      "bd DECIMAL(6,2), m BIGINT, fl BIGINT, bin VARBINARY(4), ts TIMESTAMP, sm INT, n INT, nl INT)")
    val now = Instant.parse("2026-01-02T03:04:05Z")
    // Some(Some(9)) is unwrapped to 9, and None and null both become SQL NULL. Flags(5) is stored
    // as its value 5, Flag(3) as its power 8, the stream as its bytes and the Instant as a
    // timestamp.
    Db.update("INSERT INTO kinds VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", Seq("s", 1, 2L, 1.5f, 2.5, true, BigInt(3),
      BigDecimal("4.25"), Flags(5), Flag(3), new ByteArrayInputStream(Array[Byte](7, 8)), now, Some(Some(9)), None, null))
    Db.select("SELECT * FROM kinds") { rs =>
      rs.next()
      assertEquals(Seq("s", 1, 2L, 1.5f, 2.5, true, 3L, BigDecimal("4.25"), 5L, 8L, Seq[Byte](7, 8), now, 9, null, null),
        Seq(rs.getString(1), rs.getInt(2), rs.getLong(3), rs.getFloat(4), rs.getDouble(5), rs.getBoolean(6), rs.getLong(7),
          BigDecimal(rs.getBigDecimal(8)), rs.getLong(9), rs.getLong(10), rs.getBytes(11).toSeq, rs.getTimestamp(12).toInstant,
          rs.getInt(13), rs.getObject(14), rs.getObject(15)))
    }
    // A List is not a bindable value, so preparing the second parameter fails and the message
    // names variable 1.
    val error = assertThrows(classOf[PreparedStatementValueException], () => Db.select("SELECT ?, ?", Seq("ok", List(1)))(_.next()))
    assertTrue(error.getMessage.contains("at variable 1"), error.getMessage)

  @Test def bitmaskFlagsAndPowers(): Unit =
    // Trace: enabling flags 0 and 2 on zero gives 1 + 4 = 5. The later calls each start from that
    // same 5, which shows the operations return new masks and leave `mask` unchanged.
    val mask = Flags(0).enable(Flag(0)).enable(Flag(2))
    assertEquals(BigInt(5), mask.value)
    assertTrue(mask.isSet(Flag(2)))
    assertFalse(mask.isSet(Flag(1)))
    assertEquals(BigInt(1), mask.disable(Flag(2)).value)
    assertEquals(BigInt(7), mask.set(Flag(1), true).value)
    assertEquals(BigInt(4), mask.set(Flag(0), false).value)
    assertEquals(BigInt(8), Flag(3).power)

  @Test def qmarksWritePlaceholderLists(): Unit =
    // Qmarks(n) gives n comma-separated placeholders in parentheses, and zero gives "()".
    // groupList(rows, width) repeats a group of `width` placeholders `rows` times.
    assertEquals("(?,?,?)", Qmarks(3))
    assertEquals("()", Qmarks(0))
    assertEquals("(?,?),(?,?),(?,?)", Qmarks.groupList(3, 2))

  @Test def queriesRepository(): Unit =
    val t = table("repo")
    assertEquals(1L, People.add(t, "ann"))
    assertEquals(2L, People.add(t, "bob"))
    assertEquals(Seq(Person(1, "ann"), Person(2, "bob")), People.all(t))
    assertEquals(Some(Person(2, "bob")), People.byName(t, "bob"))
    assertEquals(None, People.byName(t, "cid"))
    assertEquals(1, People.rename(t, "bob", "cid"))
    assertEquals(2L, People.total(t))
    assertEquals(Seq(6), People.missing(Seq(4, 6, 6, 7), Seq(4, 7)))

  @Test def queriesInsertFailsWithoutGeneratedId(): Unit =
    Db.execute("CREATE TABLE noid(name VARCHAR(20))")
    val error = assertThrows(classOf[InsertFailedException], () => People.add("noid", "ann"))
    // The exception carries the bound parameters, letting a caller see which values failed to get
    // an id.
    assertEquals(Seq("ann"), error.params)
