// Stand-in for the test stand's database access class, which is not to be had. It opens a real
// JDBC connection (MariaDB driver) to a MySQL-type server named by system properties:
//   fat.db.host (default localhost), fat.db.port (3306), fat.db.user (fat), fat.db.password (fat).
// The schema of the tables the program reads is domtune.sql beside this file.
package icecube.daq.db.domprodtest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class BasicDB {

    private String url;

    public BasicDB(String database) throws SQLException {
        url = "jdbc:mariadb://" + System.getProperty("fat.db.host", "localhost") + ":"
            + System.getProperty("fat.db.port", "3306") + "/" + database;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, System.getProperty("fat.db.user", "fat"),
            System.getProperty("fat.db.password", "fat"));
    }
}
