/*
 * Opens JDBC connections to one MySQL database over SSL. The read-only and read-write methods
 * differ only in the account they log in with.
 */
package net.cydelor.bestvpn.data_layer.providers.external

import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException

object MySqlConnection {
    @JvmStatic
    @Throws(ClassNotFoundException::class)
    fun mySqlRoConnection() : Connection? {
        return try {
            // Loads the MySQL driver class first. A missing driver raises ClassNotFoundException,
            // which is not caught here and reaches the caller.
            Class.forName("com.mysql.jdbc.Driver")

            DriverManager.getConnection(
                "jdbc:mysql://mysql-db.example:22785/defaultdb?sslmode=require&useSSL=true&requireSSL=true",
                "user_ro",
                "<RO_PASSWORD>"
            )
        } catch (e: SQLException) {
            // A failed login or unreachable server is turned into a null return, so callers must
            // check for null before using the connection.
            e.printStackTrace()
            null
        }
    }

    @JvmStatic
    @Throws(ClassNotFoundException::class)
    fun mySqlRwConnection() : Connection? {
        return try {
            Class.forName("com.mysql.jdbc.Driver")

            DriverManager.getConnection(
                "jdbc:mysql://mysql-db.example:22785/defaultdb?sslmode=require&useSSL=true&requireSSL=true",
                "user_rw",
                "<RW_PASSWORD>"
            )
        } catch (e: SQLException) {
            e.printStackTrace()
            null
        }
    }
}
