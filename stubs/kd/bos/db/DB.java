// Stand-in for the host platform's database access: an in-memory H2 database per route, made from the module's schema.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class DB {

    private static final Set<String> CREATED = ConcurrentHashMap.newKeySet();

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        String url = "jdbc:h2:mem:" + route.getName() + ";DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(url)) {
            // The schema is made when the route's database is first used.
            synchronized (CREATED) {
                if (CREATED.add(route.getName())) {
                    connection.createStatement().execute("RUNSCRIPT FROM 'classpath:schema.sql'");
                }
            }
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                return statement.execute();
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
