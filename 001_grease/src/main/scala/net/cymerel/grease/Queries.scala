package net.cymerel.grease

trait Queries[A] {

  protected def db: JdbcDatabase

  protected def mapSelectStar(resultSet: java.sql.ResultSet): Seq[A]

  /**
   * Execute a SELECT * query against the database and then pass the
   * ResultSet to mapSelectStar() to get the knockoffs back.
   *
   * @param sql Parameterized SQL ready to be passed into a PreparedStatement
   * @param params Ordered sequence of params for the parameterized SQL
   * @return Ordered sequence of A
   */
  protected def selectStar(sql: String, params: Seq[Any] = Seq.empty): Seq[A] =
    db.select(sql, params){resultSet=>
      mapSelectStar(resultSet)
    }

  /**
   * Execute a SELECT * query against the database and then pass the
   * ResultSet to mapSelectStar() to get the knockoffs back.  However, only return a single
   * instance of A.  If multiple A are returned from the the query, this method will
   * only return the first.
   *
   * @param sql Parameterized SQL ready to be passed into a PreparedStatement
   * @param params Ordered sequence of params for the parameterized SQL
   * @return Option[A] where A is the Knockoff we're trying to load
   */
  protected def selectOne(sql: String, params: Seq[Any] = Seq.empty): Option[A] =
    // Every row is mapped before the first is taken, so the SQL itself should limit the row count
    // when many rows can match.
    selectStar(sql, params).headOption

  /**
   * Insert into the database and return the automatically generated id.
   *
   * If the insert statement fails to generate an id, an InsertFailedException
   * is thrown.
   *
   * @param sql Parameterized SQL ready to be passed into a PreparedStatement
   * @param params Ordered sequence of params for the parameterized SQL
   * @return Long where Long is the automatically generated auto increment id
   */
  protected def insert(sql: String, params: Seq[Any]): Long =
    // When no auto id comes back, the exception keeps sql and params so the failing statement can
    // be traced.
    db.insertOneWithAutoId(sql, params)
      .getOrElse{throw InsertFailedException("Attempted to insert to DB and return auto id, but no auto ids were found", sql, params)}

  /**
   * We're expecting the sql passed in to be a SELECT COUNT() type operation.
   *
   * @param sql Parameterized SQL ready to be passed into a PreparedStatement
   * @param params Ordered sequence of params for the parameterized SQL
   * @return Long which is the number returned by the Resultset
   */
  protected def count(sql: String, params: Seq[Any] = Seq.empty): Long =
    // The count must be in the first column of the first row, since mapExactlyOneLong reads only
    // that.
    db.select(sql, params) {rs=>
      mapExactlyOneLong(rs)
    }

  /**
   * Perform a SQL UPDATE.
   *
   * @param sql Parameterized SQL ready to be passed into a PreparedStatement
   * @param params Ordered sequence of params for the parameterized SQL
   * @return Int with the number of affected rows
   */
  protected def update(sql: String, params: Seq[Any]): Int =
    db.update(sql, params)

  /**
   * Compares two sequences of Ids to see if all of the requested elements were returned
   * from the DB.
   *
   * For example, one might request a list of custom objects with ids 4, 6, 7.
   * DB returns a list of custom objects with ids 4, 7.
   * This function returns List(6) for the missing ids.
   *
   * It bears mentioning that the order of Ids is not checked.  Only that all requested Ids
   * are present.
   *
   * @param ensureAllFound Boolean.  Currently not used
   * @param originalIds Seq[B] the requested Ids
   * @param receivedIds Seq[B] the received Ids
   * @return Seq[B] The requested Ids not present in the received Ids
   */
  protected def missingIds[B](ensureAllFound: Boolean, originalIds: Seq[B], receivedIds: Seq[B]): Seq[B] = {
    val receivedIdsSet: Set[B] = receivedIds.toSet[B]
    val originalIdsSet: Set[B] = originalIds.toSet[B]

    // Duplicates collapse and the result follows Set order, not the request order. For example,
    // requesting 4, 6, 6, 7 and receiving 4, 7 gives 6 only once.
    originalIdsSet.diff(receivedIdsSet).toSeq
  }

  /**
   * Sometimes we just do a SQL query which has no other purpose than to return
   * a long which represents something that is not based on something we've stored.
   *
   * @param resultSet A ResultSet with at least one row
   * @return Long which is the first column of the first row
   */
  protected def mapExactlyOneLong(resultSet: java.sql.ResultSet): Long = {
    // The query must return at least one row; the result of next() is not checked. Only the first
    // column of that row is read, and any further rows or columns are ignored.
    resultSet.next()
    resultSet.getLong(1)
  }
}

case class InsertFailedException(message: String, sql: String, params: Seq[Any]) extends Exception(message)
