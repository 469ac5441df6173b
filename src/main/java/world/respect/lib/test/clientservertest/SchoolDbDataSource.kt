/*
 * Backs tests with a file-based H2 database of people and role grants. SchoolDbDataSourceContext
 * opens the connection and creates both tables, and SchoolDbDataSource writes through that shared
 * connection. withSchoolDbDataSource wraps the context in use, so the connection closes even on a
 * throw. Every write goes through merge, which binds values as parameters and upserts by primary
 * key.
 */
package world.respect.lib.test.clientservertest

import io.ktor.http.Url

import java.io.File
import java.sql.Connection
import java.sql.DriverManager

import world.respect.lib.xapi.auth.GetAuthenticatedXapiAgentsUseCase

/**
 * Stores the school's data in db.
 */
class SchoolDbDataSource(private val db: Connection) {

    /** Stores the person with the given role, replacing an earlier one. */
    fun storePerson(username: String, role: String) = db.merge("Person", username, role)
}

/**
 * The school database in dbDir, its tables created when missing.
 */
class SchoolDbDataSourceContext(
    dbDir: File,
    val schoolUrl: Url,
    val getAuthenticatedXapiAgentsUseCase: GetAuthenticatedXapiAgentsUseCase? = null,
) : AutoCloseable {

    /** H2 wants an absolute path. */
    val db: Connection = DriverManager.getConnection("jdbc:h2:${File(dbDir, "school").absolutePath}").also {
        // IF NOT EXISTS lets a second context on the same dbDir reuse the earlier tables and rows;
        // the primary keys are what merge keys on.
        it.createStatement().use { stmt ->
            stmt.execute("CREATE TABLE IF NOT EXISTS Person(username VARCHAR PRIMARY KEY, role VARCHAR);" +
                "CREATE TABLE IF NOT EXISTS PermissionGrant(role VARCHAR, permission VARCHAR, PRIMARY KEY(role, permission))")
        }
    }

    /** The datasource over db. */
    val datasource = SchoolDbDataSource(db)

    /** Closes db. */
    override fun close() = db.close()
}

/**
 * Runs block on the school database in dbDir, closing it even when block throws.
 */
suspend fun withSchoolDbDataSource(
    dbDir: File,
    schoolUrl: Url,
    getAuthenticatedXapiAgentsUseCase: GetAuthenticatedXapiAgentsUseCase?,
    block: suspend SchoolDbDataSourceContext.() -> Unit
) = SchoolDbDataSourceContext(dbDir, schoolUrl, getAuthenticatedXapiAgentsUseCase).use { it.block() }

/**
 * Stores the person admin with role ADMIN, and the default grant of ALL to ADMIN.
 */
fun insertAdminAndDefaultGrants(ds: SchoolDbDataSource, db: Connection) {
    ds.storePerson("admin", "ADMIN")
    // Keyed by (role, permission), so seeding twice leaves one ADMIN/ALL row.
    db.merge("PermissionGrant", "ADMIN", "ALL")
}

/**
 * Merges the row (first, second) into table, the values as parameters.
 */
private fun Connection.merge(table: String, first: String, second: String) =
    prepareStatement("MERGE INTO $table VALUES(?, ?)").use {
        // JDBC parameters are 1-based, and only table is spliced into the SQL text.
        it.setString(1, first)
        it.setString(2, second)
        // The update count becomes the result of merge, and so of storePerson.
        it.executeUpdate()
    }
